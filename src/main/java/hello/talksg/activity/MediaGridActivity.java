/*
 * Loads a thread's image messages with the shared loading task and fills a grid adapter with them.
 * An empty label is shown when the list is empty, and the list is loaded again on every restart.
 * The adapter reports taps through a Handler message carrying a cid, which becomes the pager's
 * starting item.
 */
package hello.talksg.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.adapter.MediaGridAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.task.ImageMessageLoadingTask;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.util.TalkSGCommonConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The photos and videos of one conversation as a grid; a tap opens them in the full-screen pager
 * at that item.
 */
@EActivity(R.layout.media_grid)
public class MediaGridActivity extends BaseSherlockActivity {

	/**
	 * The key must equal THREAD_ID_EXTRA in the subclass. The value is passed unchanged both to
	 * the loading task and to the pager.
	 */
	@Extra("thread_id")
	protected String threadId;

	@Bean
	protected ImageMessageLoadingTask imageMessageLoadingTask;

	@ViewById(R.id.gv_media_grid)
	protected GridView gvMedia;

	@ViewById(R.id.tv_media_grid_empty)
	protected TextView tvEmpty;

	private MediaGridAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Media");
	}

	@AfterViews
	void initViews() {
		// Read once from shared static state and captured. The adapter and any pager opened from
		// this grid use the value held at setup time.
		final int threadType = TalkSGCommonConstants.threadType;
		// Created during view setup on the main thread, so adapter messages are handled there.
		// Each message must carry a "cid" string in its data.
		Handler previewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String cid = msg.getData().getString("cid");
				startActivity(ImagePreviewPagerActivity_.intent(MediaGridActivity.this).cid(cid).threadId(threadId)
						.threadType(threadType).get());
			}
		};
		// Starts with an empty list; loadMedia replaces it once loading completes.
		mAdapter = new MediaGridAdapter(this, new ArrayList<ImageConversationMessageDto>(), previewHandler, threadType);
		gvMedia.setAdapter(mAdapter);
		loadMedia();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Loads again so the grid shows changes made while this screen was stopped.
		loadMedia();
	}

	private void loadMedia() {
		// The task is a shared bean, so its thread id and context are set before every run.
		imageMessageLoadingTask.setThreadId(threadId);
		imageMessageLoadingTask.setContext(this);
		imageMessageLoadingTask.doInBackground(new UiCallBack<Map<String, Object>>() {
			@SuppressWarnings("unchecked")
			@Override
			public void runOnUiThread(Map<String, Object> result) {
				// A null result or a missing "messages" entry becomes an empty list. So 0 items
				// shows tvEmpty, and 3 items hides it.
				List<ImageConversationMessageDto> messages = result == null ? null
						: (List<ImageConversationMessageDto>) result.get("messages");
				mAdapter.setData(messages == null ? new ArrayList<ImageConversationMessageDto>() : messages);
				mAdapter.notifyDataSetChanged();
				tvEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
