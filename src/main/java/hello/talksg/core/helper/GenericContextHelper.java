/*
 * Gives helpers one Context to work with, chosen from whichever of the three root context fields
 * was filled.
 */
package hello.talksg.core.helper;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class GenericContextHelper {
	
	@RootContext
	public Context context;

	@RootContext
	public Activity activity;
	
	@RootContext
	public Service service;

	/**
	 * Prefers the Activity, then the Service, then the plain context.
	 */
	public Context getContext() {
		if (activity != null) {
			return activity;
		}
		else if (service != null) {
			return service;
		}
		else {
			return context;
		}
	}
}
