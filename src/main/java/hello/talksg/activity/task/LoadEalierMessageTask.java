/*
 * Loads older pages of one conversation's messages into a list adapter while keeping the user's
 * scroll position, and falls back to a server history request when the local store has run out.
 * The setters must supply the activity, adapter, parent ListView, current data, resend handler and
 * thread id before execute() is called. execute() starts loadEarlierMessages(), which runs
 * MessageLoadingTask_ on a new thread and handles its result map in a callback. That callback may
 * hand over to checkNeedToLoadFromServer(), which posts loadEarlierMessagesFromServer() to the UI
 * thread. The isRunning flag, the page counter and the button flag are shared by all these paths
 * and are reset by onMessageLoaded() and stop().
 */
package hello.talksg.activity.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.EnGetPersistHistoryMessageHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.enterprise.EnGetPersistHistoryMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class LoadEalierMessageTask {

	private Activity activity;
	private Handler resendHandler;
	private Button bLoadEarlier;
	private ProgressBar progressBar;
	private String threadId;
	/**
	 * Page counter, raised by one before each load. The server check compares the total against
	 * this value times 30.
	 */
	private int loadEarlierTimes;
	private MessageListItemAdapter mAdapter;
	private List<ConversationMessage> currentData;
	private ViewGroup parent;
	/**
	 * Unread count used to place a single divider row. It is reset to zero once the divider has
	 * been inserted.
	 */
	private long unreadMsgCount;
	private long ackedStatusCount;
	private boolean editMode;
	/**
	 * Total message count passed to the adapter. It grows by one when the unread divider row is
	 * added.
	 */
	private long msgCount;

	/**
	 * Set by execute() and cleared by onMessageLoaded() or stop(). It keeps a second load from
	 * starting while one is in progress.
	 */
	private boolean isRunning;
	/**
	 * Whether the adapter should offer the load-earlier button. checkNeedToLoadFromServer() also
	 * requires it to be true before it contacts the server.
	 */
	private boolean showLoadEarlierBtn = true;

	@Bean
	protected MessagingEngine engine;

	@Bean
	protected EnConversationHelper enConversationHelper;

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public List<ConversationMessage> getCurrentData() {
		return currentData;
	}

	public void setCurrentData(List<ConversationMessage> currentData) {
		this.currentData = currentData;
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public Handler getResendHandler() {
		return resendHandler;
	}

	public void setResendHandler(Handler resendHandler) {
		this.resendHandler = resendHandler;
	}

	public MessageListItemAdapter getmAdapter() {
		return mAdapter;
	}

	public void setmAdapter(MessageListItemAdapter mAdapter) {
		this.mAdapter = mAdapter;
	}

	public ViewGroup getParent() {
		return parent;
	}

	public void setParent(ViewGroup parent) {
		this.parent = parent;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public int getLoadEarlierTimes() {
		return loadEarlierTimes;
	}

	public void setLoadEarlierTimes(int loadEarlierTimes) {
		this.loadEarlierTimes = loadEarlierTimes;
	}

	public long getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(long unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public long getAckedStatusCount() {
		return ackedStatusCount;
	}

	public void setAckedStatusCount(long ackedStatusCount) {
		this.ackedStatusCount = ackedStatusCount;
	}

	public long getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(long msgCount) {
		this.msgCount = msgCount;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

    /**
     * Synchronized, so two callers cannot both pass the isRunning check. It resets the button flag
     * so that a "no more" state from an earlier run does not block the server check.
     */
    public synchronized void execute() {
    	TalkSGUtil.d("LoadEalierMessageTask Start !!!!!");
    	if(!isRunning) {
    		showLoadEarlierBtn = true;
    		isRunning = true;
    		loadEarlierMessages(false);
    	}
    }
    
	private void loadEarlierMessagesFromServer(long timestamp) {
		TalkSGUtil.d("LoadEalierMessageTask loadEarlierMessagesFromServer(). timestamp=" + timestamp);
		// Replaces the injected engine with the singleton instance for the current activity.
		engine = MessagingEngine_.getInstance_(activity);
		EnNameSpace ns = TsCacheHelper_.getInstance_(activity).getNs(TalkSGCommonConstants.enNsId);
		// Without a cached namespace, no sender id can be set, so no request is sent.
		if (ns == null) {
			return;
		}
		final EnGetPersistHistoryMessage phm = new EnGetPersistHistoryMessage();
		phm.setEid(TalkSGCommonConstants.enNsId);
		phm.setSender(ns.getMyId());
		phm.setTimestamp(timestamp);
		phm.setCid(threadId.toString());
		final EnConversationThread enThread = enConversationHelper.getThreadById(threadId);
		// Clears any earlier "NO_MORE" marker. The marker is only set again if this reply says
		// there is no more history; otherwise the next server check is allowed again.
		if(enThread != null) {
			enThread.setEarliestMsgCreateTime(null);
			enConversationHelper.createOrUpdateThread(enThread);
		}
		final EnGetPersistHistoryMessageHandler enLoadHistoryHandler = 
				new EnGetPersistHistoryMessageHandler(activity) {
					
					@Override
					public void showNoConnectivityError(int infoId) {
						TalkSGUtil.d("LoadEalierMessageTask showNoConnectivityError");
					}
					
					@Override
					public void myHandleFailMessage(Message message, boolean rogerThat) {
						super.myHandleFailMessage(message, rogerThat);
						TalkSGUtil.d("LoadEalierMessageTask myHandleFailMessage msg=" + message);
					}
					
					 @Override
					    public void onPostExecute(String result) {
						 // A reply of "NO_MORE" hides the button. The marker is stored on the
						 // thread so that checkNeedToLoadFromServer() stops asking the server.
						 showLoadEarlierBtn = !result.equals("NO_MORE");
						 if(!showLoadEarlierBtn) {
							 enThread.setEarliestMsgCreateTime("NO_MORE");
							 enConversationHelper.createOrUpdateThread(enThread);
							 // Adapter changes are posted with runOnUiThread because list adapters
							 // must be updated on the UI thread.
							 activity.runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
					                	mAdapter.setShowLoadEarlierBtn(showLoadEarlierBtn);
										mAdapter.notifyDataSetChanged();
					                }
					            });
						 }
						 TalkSGUtil.d("LoadEalierMessageTask(server) finished");
						 // Clears isRunning once the server reply has been handled, whatever the
						 // result.
						 onMessageLoaded();
					}
				};

		// Queues the request off the UI thread, since engine.addMessage is called from
		// doInBackground.
		final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				engine.addMessage(phm, enLoadHistoryHandler);
				return null;
			}
		};

		task.execute();
	}

	public void loadEarlierMessages(final boolean isMsgLoadFromServer) {
		TalkSGUtil.d("LoadEalierMessageTask loadEarlierMessages(). isMsgLoadFromServer="
				+ isMsgLoadFromServer);
		// Increments first and captures the new page number for the worker thread. For example, a
		// count of 1 becomes 2 and page 2 is requested.
		final int loadTimes = ++loadEarlierTimes;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MessageLoadingTask_.
					getInstance_(activity)
						.setThreadId(threadId)
						.setLoadEarlierTimes(loadTimes)
						.doInBackground(
							new UiCallBack<Map<String, Object>>() {
								@Override
								public void runOnUiThread(Map<String, Object> result) {
									// A null result ends the run with no adapter change.
									if (result == null) {
										onMessageLoaded();
										return;
									}
									// A finishing activity's views are left untouched.
									if(activity.isFinishing()) {
										 return;
									 }
									final List<ConversationMessage> msgList = 
											(List<ConversationMessage>) result.get("msgData");
									long msgCount = (Long) result.get("msgCount");
									// A missing expireTime becomes 0, which can never be later
									// than the current time, so the server path is skipped.
									long expireTime = result.containsKey("expireTime") ?
											(Long) result.get("expireTime") : 0;
									// An empty page, or a page handed over to the server path,
									// hides the button and ends this local run.
									if(msgList.size() == 0 
											|| checkNeedToLoadFromServer(expireTime, msgCount, msgList)) {
										mAdapter.setShowLoadEarlierBtn(false);
										mAdapter.notifyDataSetChanged();
										onMessageLoaded();
										return;
									}
									// For example, msgCount 75 with 60 loaded rows keeps the
									// button shown; 75 loaded rows hides it.
									showLoadEarlierBtn = msgCount > msgList.size();
									TalkSGUtil.i("loadEarlierMessages lm.size = "
											+ msgList.size() + " and msgCount = "
											+ msgCount + ", showLoadEarlierBtn=" + showLoadEarlierBtn);
									ListView lvParent = (ListView) parent;
									int lastVisiblePosition = lvParent
											.getLastVisiblePosition();
									// Starts one row before the first visible row because the loop
									// increments before it compares.
									int beforeIndex = lvParent.getFirstVisiblePosition() - 1;
									// afterIndex is the same row shifted by the number of newly
									// added rows. For example, 60 new rows against 30 old ones
									// with row 0 visible gives beforeIndex -1, afterIndex 29 and
									// aIndex 30, so the first comparison is old row 0 against new
									// row 30.
									int afterIndex  = msgList.size() - currentData.size() + beforeIndex;
									int aIndex = msgList.size() - currentData.size();
									TalkSGUtil.d("beforeIndex=" + beforeIndex + 
											", afterIndex=" + afterIndex + ", lastVisiblePosition=" + lastVisiblePosition);
									boolean matchDate = false;
									// Steps both indexes forward until the date-header decision
									// agrees in the old and new lists, or the last visible row is
									// reached. Any other view type stops only at the last row of
									// currentData.
									do {
										beforeIndex++;
										afterIndex++;
										int msgStyle = mAdapter.getItemViewType(beforeIndex);
										// message view types are compared by their date header
										if (msgStyle == 6
												|| msgStyle == 2
												|| msgStyle == 1
												|| msgStyle == 3
												|| msgStyle == 7
												|| msgStyle == 4
												|| msgStyle == 18
												|| msgStyle == 18
												|| msgStyle == 8) {
											matchDate = TalkSGUtil.needsSetDate(
															currentData, beforeIndex) == TalkSGUtil
															.needsSetDate(msgList, afterIndex)
															|| beforeIndex == lastVisiblePosition;
										} else {
											matchDate = (beforeIndex == currentData.size() - 1);
										}
									} while (!matchDate);
									TalkSGUtil.d("lvParent.getChildCount()="
											+ lvParent.getChildCount() + ", beforeIndex="
											+ beforeIndex);
									// calculate start index to add unread msg line
									if (!isMsgLoadFromServer && unreadMsgCount > 0) {
										// The divider is added only when the unread messages reach
										// past the earlier pages and this page holds all of them.
										// For example, page 1 with 12 unread and 30 loaded gives 0
										// < 12 and 30 >= 12, so the divider goes in at index 18,
										// just before the last 12 messages.
										if ((loadEarlierTimes-1) * 30L < unreadMsgCount
												&& msgList.size() >= unreadMsgCount) {
											LoadEalierMessageTask.this.msgCount++;
											ConversationMessage conversationMessage = 
													new ConversationMessage();
											conversationMessage
													.setType(901);
											conversationMessage.setText(unreadMsgCount
													- ackedStatusCount + " Unread Message");
											conversationMessage.setDeliveryStatus(0);
											conversationMessage.setTimestamp(DateUtil.getCurrentDate());
											msgList.add(
													(int) (msgList.size() - unreadMsgCount),
													conversationMessage);
											// Resetting both counts means the divider is inserted
											// at most once.
											unreadMsgCount = 0;
											ackedStatusCount = 0;
										}
									}
									TalkSGUtil.d("LoadEalierMessageTask(client) finished");
									onMessageLoaded();
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mAdapter.setData(msgList);
											mAdapter.setMsgCount(LoadEalierMessageTask.this.msgCount);
											mAdapter.setLoadEarlierTimes(loadEarlierTimes);
											mAdapter.setShowLoadEarlierBtn(showLoadEarlierBtn);
											mAdapter.notifyDataSetChanged();
											TalkSGUtil.d("LoadEalierMessageTask Refreshed mAdapter!!! aIndex=" + aIndex);
											// Scrolls to the row just before the first previously
											// loaded row, so the old content stays in view. If no
											// rows were added, it scrolls to 0.
											lvParent.setSelectionFromTop((aIndex > 0 ? aIndex - 1 : 0), 0);
										}
									});
								}
							});
			}
		}).start();
		// report the current load count to the resend handler
		if (!editMode) {
			// Sent from the calling thread right after the worker starts, so it carries the
			// already incremented count.
			Message msgLoadTimes = new Message();
			msgLoadTimes.getData().putInt("loadTimes", loadEarlierTimes);
			resendHandler.sendMessage(msgLoadTimes);
		}
	}

	/**
	 * Returns true only when the server path is taken. That needs thread type 1, an unexpired
	 * thread, the button still shown, and a total that fits within the pages loaded so far. For
	 * example, page 3 allows up to 90, so a total of 85 means the local store is exhausted. A
	 * missing thread or a stored "NO_MORE" marker returns false.
	 */
	private boolean checkNeedToLoadFromServer(long expireTime, long msgCount, final List<ConversationMessage> msgList) {
		if(TalkSGCommonConstants.threadType == 1 &&
				expireTime > System.currentTimeMillis() && showLoadEarlierBtn && 
				msgCount <= loadEarlierTimes * 30L) {
			EnConversationThread threadById = enConversationHelper.getThreadById(threadId);
			if(threadById == null) {
				return false;
			}
			String earliestMessageCreateTime = threadById.getEarliestMsgCreateTime();
			if(earliestMessageCreateTime != null) {
				try {
					if("NO_MORE".equals(earliestMessageCreateTime)) {
						return false;
					}
				} catch (Exception e) {
					TalkSGUtil.e("LoadEarlierMessageTask earliestMessageCreateTime is not correct.", e);
				}
			}
			// Undoes the page increment from loadEarlierMessages(), so a page served by the server
			// does not advance the local page count.
			loadEarlierTimes -- ; 
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.setData(msgList);
					mAdapter.notifyDataSetChanged();
					// The server is asked for history before the first row's timestamp. Calling
					// loadEarlierMessagesFromServer() here also starts its AsyncTask from the UI
					// thread.
					long latestMessageTimestamp = msgList.get(0).getTimestamp().getTime();
					loadEarlierMessagesFromServer(latestMessageTimestamp);
				}
			});
			
			return true;
		}
		return false;
	}
	
	/**
	 * Also called on paths that hand over to the server, so isRunning can be false while a server
	 * request is still pending.
	 */
	public void onMessageLoaded() {
		isRunning = false;
	}

	/**
	 * Resets only the flags; it does not interrupt a worker thread that has already started.
	 */
	public void stop() {
		TalkSGUtil.d("LoadEarlierMessageTask stop()");
		isRunning = false;
		showLoadEarlierBtn = true;
	}
}
