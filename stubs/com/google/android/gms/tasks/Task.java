/*
 * Stands in for com.google.android.gms.tasks.Task (Google Play services tasks, not to be had here): a task
 * already completed with its result. A completion listener is called on the main thread, after the
 * call that adds it has returned, as the library does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public TResult getResult() {
		return result;
	}

	/** A completed task has no failure to report. */
	public Exception getException() {
		return null;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
