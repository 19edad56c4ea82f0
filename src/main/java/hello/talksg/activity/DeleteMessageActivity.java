/*
 * Shows a conversation thread's messages in a list where the user ticks messages to delete, or
 * deletes the whole thread after a confirmation. The thread id and type arrive as intent extras.
 * initViews resolves enterprise-thread details, creates the handlers and starts a background load
 * whose result map feeds updateMessageUI. deleteHandler is handed to the list adapter and moves
 * delCount by one for each message it receives, keeping the Delete button label current. Both
 * delete paths remove rows and refresh the thread preview off the UI thread, then post an event
 * and close the screen.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.task.MessageLoadingTask_;
import hello.talksg.activity.ui.MyFontEditText;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.MessageHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EActivity(R.layout.conversation_list_delete)
public class DeleteMessageActivity extends BaseSherlockActivity {

	/**
	 * Kept so dialog builders inside anonymous listeners can use the activity as their Context.
	 */
	private Context context = this;
	
	//Id of Thread
	@Extra("thread_id")
	String threadIdStr;
	
	/**
	 * Thread kind: 1 marks an enterprise thread, and any other value takes the regular-thread
	 * branches in the load and delete paths.
	 */
	@Extra("thread_type")
	int threadType;
	
	/**
	 * Read from the intent and only written to the log here.
	 */
	@Extra(INTENT_BUNDLE_KEY_LOAD_TIMES)
	int loadTimes;

	/**
	 * Both are passed to the list adapter; only deleteHandler changes state here, through the
	 * selection count.
	 */
	private Handler resendHandler, deleteHandler;
	
	@Bean ConversationHelper conversationHelper;
	@Bean
	EnConversationHelper enConvHelper;
	@Bean
	MessageHelper msgHelper;
	
	@DrawableRes(R.drawable.headingbar) Drawable subjectBg;
	
	@ViewById(R.id.et_conversation_list_delete_subject) 
	MyFontEditText etSubject;
	
	@ViewById(R.id.lv_conversation_list_delete) 
	ListView lv;
	/**
	 * Created on the first successful load and reused afterwards; it stays null until messages
	 * arrive, which is why onDestroy checks it.
	 */
	MessageListItemAdapter mAdapter;

	@ViewById(R.id.rl_conversation_list_delete_subject_layout) 
	RelativeLayout rlSubjectLayout;
	
	@ViewById(R.id.b_conversation_list_delete) 
	Button btnDelete;
	
	@ViewById(R.id.b_conversation_list_delete_all) 
	Button btnDelAll;
	
	/**
	 * Set only for enterprise threads (threadType 1); for other threads eid and myId stay null
	 * when handed to the adapter.
	 */
	private EnConversationThread enConvThread;
	private String eid, myId;
	/**
	 * Copy of threadIdStr; stays null when the extra is missing, and then no messages are loaded.
	 */
	String threadId;
	/**
	 * Number of messages currently ticked; changed only by deleteHandler, one step per message.
	 */
	private int delCount = 0;
	private List<ConversationMessage> listData;
	View menuActionView;
    private static final int MENU_GROUP_IMAGE = 200;
    private static final int MENU_ITEM_IMAGE_VIEW = 201;
    private static final int MENU_ITEM_IMAGE_DELETE = 202;
    
    public static final String INTENT_BUNDLE_KEY_LOAD_TIMES = "load_times";

	@AfterViews
	void initViews() {
		// Alpha 155 out of 255 makes the heading bar drawable partly see-through behind the
		// read-only subject field.
		subjectBg.setAlpha(155);
		rlSubjectLayout.setBackgroundDrawable(subjectBg);
		etSubject.setEnabled(false);
		if (threadIdStr != null) {
			threadId = threadIdStr;
			// For an enterprise thread, the namespace cached for the thread's eid supplies the
			// user's own id; without a namespace the method returns at once, before the handlers
			// are created or messages loaded.
			if (threadType == 1) { // enterprise thread
				enConvThread = enConvHelper.getThreadById(threadId);
				eid = enConvThread.getEid();
				EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
				if (ns == null) {
					return;
				}
				myId = ns.getMyId();
			}
		}
		TalkSGUtil.i("DeleteMessageActivity, threadId = " + threadId + ", threadType = " + threadType + ", loadTimes = " + loadTimes);
		initResendHandler();
		initDeleteHandler();
		// Loading needs a thread id; without one the list stays empty.
		if (threadId != null) {
			initMessages();
		}
	}

	private void initResendHandler() {
		this.resendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

			}
		};
	}

	/**
	 * Each message's data bundle carries is_checked: true adds one to delCount and false removes
	 * one, then the label is rebuilt. For example, two ticks then one untick gives "Delete (1)".
	 */
	private void initDeleteHandler() {
		this.deleteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean isChecked = msg.getData().getBoolean("is_checked");
				if (isChecked) {
					delCount++;
				} else {
					delCount--;
				}
				btnDelete.setText(getDeleteText(delCount));
			}
		};
	}

	/**
	 * The task loads the thread in the background and hands its result map to the callback on the
	 * UI thread; a null map leaves the screen unchanged.
	 */
	private void initMessages() {
		MessageLoadingTask_.getInstance_(this).setThreadId(threadId)
			.doInBackground(new UiCallBack<Map<String, Object>>() {
				@Override
				public void runOnUiThread(Map<String, Object> data) {
					if (data == null) {
						return;
					}
					updateMessageUI(data);
				}
			});
	}
	
	/**
	 * Every context menu opened in this activity gets the same View and Delete image items, and
	 * the pressed view is remembered in menuActionView.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {   
	    super.onCreateContextMenu(menu, view, menuInfo);   
	    menu.setHeaderTitle("Image Action");   
	    menu.add(MENU_GROUP_IMAGE, MENU_ITEM_IMAGE_VIEW, 0, "View Image");  
	    menu.add(MENU_GROUP_IMAGE, MENU_ITEM_IMAGE_DELETE, 0, "Delete Image");
	    this.menuActionView = view;
	}

	/**
	 * Reads the map keys msgData (message list), msgCount (Long), recipCount (Integer), recip and
	 * subject. The messages are copied into a new ArrayList, so listData is never the same list
	 * object as the loader's.
	 */
	@UiThread
	protected void updateMessageUI(Map<String, Object> data) {
		if (data == null) {
			return;
		}
		List<ConversationMessage> msgArr = (List<ConversationMessage>) data
				.get("msgData");
		Long msgCount = (Long)data.get("msgCount");
		listData = new ArrayList<ConversationMessage>();
		listData.addAll(msgArr);
		// The adapter is built once with the handlers and thread details; later loads only swap
		// its data.
		if (mAdapter == null) {
			mAdapter = new MessageListItemAdapter(this, threadId,
					listData, msgCount, resendHandler, deleteHandler, eid, myId, threadType);
			lv.setAdapter(mAdapter);
		} else {
			mAdapter.setData(listData);
		}
		mAdapter.notifyDataSetChanged();
		Integer recipCount = (Integer) data.get("recipCount");
		if (recipCount != null) {
			String recip = (String) data.get("recip");
			// Group threads show a count, e.g. recipCount 3 gives "Participants (3)"; with one
			// recipient the recip name is shown, and with no recipCount the title is left as it
			// was.
			if (recipCount > 1) {
				String sCount = String.valueOf(recipCount);
				getSupportActionBar().setTitle("Participants ("
						+ sCount + ")");
			} else {
				getSupportActionBar().setTitle(recip);
			}
		}
		// subject
		String subject = (String) data.get("subject");
		if (subject != null) {
			// setText runs only when the loaded subject differs from the text already shown.
			if (!subject.equals(etSubject.getText().toString())) {
				etSubject.setText(subject);
			}
		}
	}

	private String getDeleteText(int delCount) {
		return "Delete" + " (" + delCount + ")";
	}

	/**
	 * After confirmation, every message of the thread is deleted and the preview rebuilt on a
	 * background thread. onPostExecute then runs on the UI thread, posts a one-item list holding a
	 * CHAT UnackToken for this thread on the default EventBus, and closes the activity.
	 */
	@Click(R.id.b_conversation_list_delete_all)
	void clickOnDeleteAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Delete All")
		.setMessage("Are you sure you want to delete all messages in this conversation?")
		.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								conversationHelper.deleteMessagesByThreadId(threadId);
								// Regular and enterprise threads have separate preview updates, so
								// the refresh is chosen by threadType.
								if (threadType != 1) {
									msgHelper.updateThreadPreview(threadId);
								} else {
									msgHelper.updateEnThreadPreview(threadId);
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								UnackToken unackToken = new UnackToken();
								unackToken.setMain(UnackToken.CHAT);
								unackToken.setRefId(threadId);
								List<UnackToken> events = new ArrayList<UnackToken>();
								events.add(unackToken);
								EventBus.getDefault().post(events);
								finish();
							}
						}.execute();
					}
				})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * With nothing ticked, only a notice is shown. Otherwise, on OK, the adapter's delete set is
	 * taken and those ids are deleted in the background, followed by the same preview refresh,
	 * event and finish as Delete All.
	 */
	@Click(R.id.b_conversation_list_delete)
	void clickOnDelete() {
		if (delCount == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("No message selected.")
			.setMessage("Please select the messages to delete.")
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Delete")
			.setMessage("Are you sure you want to delete " + delCount
							+ " messages?")
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Read on the UI thread before the task starts and made final so the
							// background method can use it.
							final HashSet<String> msgIdSet = mAdapter.getDelSet();
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									conversationHelper
											.deleteMessagesByIdSet(msgIdSet);
									if (threadType != 1) {
										msgHelper.updateThreadPreview(threadId);
									} else {
										msgHelper.updateEnThreadPreview(threadId);
									}
									return null;
								}
								@Override
								protected void onPostExecute(Void result) {
									UnackToken unackToken = new UnackToken();
									unackToken.setMain(UnackToken.CHAT);
									unackToken.setRefId(threadId);
									List<UnackToken> events = new ArrayList<UnackToken>();
									events.add(unackToken);
									EventBus.getDefault().post(events);
									finish();
								}
							}.execute();
						}
					})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		TalkSGUtil.i("ConversationListDelete, onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		TalkSGUtil.i("ConversationListDelete, onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The adapter exists only after the first load, hence the null check before done().
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.done();
		}
	}
}
