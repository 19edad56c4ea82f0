/*
 * Shows the user's conversations as two expandable groups and opens, clears, deletes or searches
 * them. Loading tasks return a list of two thread lists, which updateChatListUI feeds into one
 * StickyChatListItemAdapter and then uses to decide which groups to expand. Reloads are started by
 * onStart, by onResume when a notification's cid and tabIndex are pending, and by any EventBus
 * post of UnackToken lists whose main value is CHAT. Deletes and clears go through
 * MessageProcessingTask with a task_type key and finish by posting such a CHAT token, so every
 * visible copy of this list refreshes. While the list is loading, a Timer sends an
 * EnConversationInfoMessage every minute for each thread still pending info.
 */
package hello.talksg.activity.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.j256.ormlite.dao.Dao;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.CheckUserForAckActivity_;
import hello.talksg.activity.ConversationListActivity_;
import hello.talksg.activity.EnComposeNewMessageActivity_;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.adapter.ConversationSearchListAdapter;
import hello.talksg.activity.adapter.StickyChatListItemAdapter;
import hello.talksg.activity.adapter.TextMenuListItemAdapter;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.DelUnackHandler;
import hello.talksg.activity.handler.EnConversationInfoHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.ConversationLoadingTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.task.StickyConversationLoadingTask_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.ConversationSearchData;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.enterprise.EnConversationInfoMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Generated by AndroidAnnotations: views, beans, the pref and the system service are injected
 * before afterInject and initViews run. It also listens for pull-to-refresh, search text changes
 * and search close.
 */
@EFragment(R.layout.sticky_chat_thread_list_layout)
public class StickyChatListFragment extends BaseTabsPagerChildFragment implements PullToRefreshAttacher.OnRefreshListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	
	@ViewById(R.id.elv_chat_thread)
	public ExpandableListView elv;
	
	@SystemService
	protected LayoutInflater inflater;
	
	@Bean
	protected SingleHandlerThread shThread;	
	
	@Bean
	protected MessagingEngine messagingEngine;
	
	/**
	 * Built lazily by initMAdapter or updateChatListUI and then reused; setData swaps its content
	 * without replacing the instance.
	 */
	private StickyChatListItemAdapter mAdapter;
	/**
	 * Names of the groups the user expanded, kept across data reloads so updateChatListUI can
	 * re-expand the same groups by name rather than by position.
	 */
	private Set<String> expandedGroupNames = new HashSet<String>();
	/**
	 * Starts true and turns false in onResume, so onEventMainThread can tell updateChatListUI
	 * whether the fragment is in the foreground.
	 */
	private boolean onPause = true;
	private Handler deleteHandler;
	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode; deleteHandler writes its
	 * title.
	 */
	private ActionMode actionMode;
	/**
	 * Number of rows checked in edit mode; deleteHandler adds or subtracts one per message and
	 * onDestroyActionMode resets it to zero.
	 */
	private int delCount;
	// Private Handlers.
	private Dao<ConversationThread, String> threadDao;
	private DelUnackHandler delUnackHandler;
	private AbstractHandler delRecipHandler;
	private AbstractHandler enDelRecipHandler;
	
	@Bean
	protected ConversationHelper conversationHelper;

	@Bean
	protected EnConversationHelper encHelper;
	/**
	 * Created once by onStartJob and cancelled only in onDestroy; timerTask being non-null is what
	 * stops a second schedule.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private static final int URL_LOADER = 0;
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

	@ViewById(R.id.lv_chat_search_view)
	ExpandableListView chat_search_result_list;

	@Pref
	protected TalkSGPref_ mPref;
	/**
	 * Loaded once in afterInject; gotoChatListPage refuses threads whose eid has no entry here,
	 * while the timer task reloads the map on each run.
	 */
	private Map<String,EnNameSpace> enNsMap;	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        TalkSGUtil.d("Update UI Design ==> StickyChatListFragment onCreate()");
        // Required so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
        initInputMethodManager();
	}	

	@AfterInject
	void afterInject(){
		TalkSGUtil.d("Update UI Design ==> StickyChatListFragment afterInject()");
		enNsMap = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
		// Paired with the unregister in onDestroy; until then onEventMainThread receives
		// UnackToken list posts.
		EventBus.getDefault().register(this);		
	}
	
	@AfterViews
	void initViews(){
		TalkSGUtil.d("Update UI Design ==> StickyChatListFragment initViews()");	
		// The cast means this fragment must be hosted by HomeActivity, whose single attacher is
		// shared with the list.
		mPullToRefreshAttacher = ((HomeActivity) activity).getPullToRefreshAttacher();
		mPullToRefreshAttacher.addRefreshableView(elv, this);
		// initHandlers must run before any adapter is built, because it creates deleteHandler and
		// then calls initMAdapter, which hands that handler to the adapter.
		initHandlers();
		initElv();
		chat_search_result_list.setVisibility(View.GONE);

	}
		
	void initElv(){
		
		// The listeners read mAdapter at event time, so they work after updateChatListUI swaps in
		// new data.
		elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				expandedGroupNames.add((String) mAdapter.getGroup(groupPosition));				
			}
		});
		elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			@Override
			public void onGroupCollapse(int groupPosition) {
				// remove uses the group object itself, which is the same String stored by
				// onGroupExpand.
				expandedGroupNames.remove(mAdapter.getGroup(groupPosition));				
			}
		});
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                TalkSGUtil.d("Clicked on g = "+groupPosition+" and c = "+childPosition);
                // Child type 1 is a row that loads more entries; any other type is treated as a
                // conversation and opened.
                if(mAdapter.getChildType(groupPosition, childPosition) == 1){
                    mAdapter.loadMore();
                    mAdapter.notifyDataSetChanged();
                }else {
                    BaseConversationThread bct = (BaseConversationThread)mAdapter.getChild(groupPosition, childPosition);
                    if(!gotoChatListPage(bct, null, null)){
                    }
                }
				// Returning false leaves the click unconsumed, so the list's default child-click
				// handling still runs.
				return false;				
			}
		});		
		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flat list position is converted to a packed group/child position; long
				// presses on group headers fall through to return false.
				long pos = ((ExpandableListView)parent).getExpandableListPosition(position);
				if(ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
	                int g = ExpandableListView.getPackedPositionGroup(pos);
                    int c = ExpandableListView.getPackedPositionChild(pos);
                    // Only conversation rows (child type 0) get the menu; load-more rows are
                    // ignored.
                    if(mAdapter.getChildType(g, c) == 0){
    					TalkSGUtil.d("g = "+g+", c = "+c);
    					final BaseConversationThread bct = (BaseConversationThread)mAdapter.getChild(g, c);				
    					View alertView = inflater.inflate(R.layout.text_menu, (ViewGroup)elv.findViewById(R.id.rl_text_menu));
    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
    					builder.setView(alertView);		
    					AlertDialog alertDialog = builder.create();
    					ListView menuList = (ListView)alertView.findViewById(R.id.lv_text_menu);				
    					// The menu adapter receives 2, or 3 when the thread has threadType 1 and
    					// its creator's contact id equals the user's id in that thread's
    					// namespace.
    					int extra = 2;
    					if(bct.getThreadType() == 1){
    						EnConversationThread ect = (EnConversationThread) bct;
    						String creatorId = ect.getCreator().getContactId();
    						EnNameSpace ens = TsCacheHelper_.getInstance_(context).getNs(ect.getEid());
    						if(creatorId.equals(ens.getMyId())){
    							extra = 3;
    						}
    					}
    					// Item positions are handled below: 1 clears the thread, 2 deletes it, and
    					// every other position opens it.
    					menuList.setAdapter(new TextMenuListItemAdapter(context, "conversation",false, extra));
    					final AlertDialog alertDialogF = alertDialog;
    					menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    						@Override
    						public void onItemClick(AdapterView<?> parent1, View view1,
    								int position1, long id1) {
    							String cid = bct.getId();
    							// The dialog is dismissed before acting, so the confirmation
    							// dialogs that clear and delete show on their own.
    							alertDialogF.dismiss();	
    							switch(position1){
    								case 1:
    									clearMessageThread(bct.getThreadType(), cid);
    									break;
    								case 2:
    									deleteMessageThread(bct.getThreadType(), cid);
    									break;
    								default:
    									gotoChatListPage(bct, null, null);
    									break;
    							}							
    						}
    					});									
    					alertDialogF.show();
    					// Returning true consumes the long press so no normal click follows the
    					// dialog.
    					return true;
                    }
				}	
				return false;
			}

		});
	}
			
    /**
     * Asks for confirmation only while the warn preference is true (its default when unset);
     * otherwise the delete request is sent at once.
     */
    private void deleteMessageThread(int type, final String threadId){

        boolean warnPrompPrefValue = mPref.restoreWarnPrompPref().getOr(true);
		if(warnPrompPrefValue){
			AlertDialog.Builder bd = new AlertDialog.Builder(context).setTitle("Enterprise Message Deletion").setMessage(
	                "Confirm to delete the conversation?\n" +
	                "All recipients will NOT be able to send message in this conversation once it's deleted.\n");
			
			// Choosing this stores false in the preference and still deletes, so later deletes
			// skip the dialog.
			bd.setNeutralButton("Do not ask me again", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {					
					mPref.edit().restoreWarnPrompPref().put(false).apply();
					HashMap<String, Object> params = new HashMap<String, Object>();
					deleteMessageThread(params, threadId);
					dialog.dismiss();
				}
			});
			
			
			bd.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String, Object> params = new HashMap<String, Object>();
					deleteMessageThread(params, threadId);
					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog dialog = bd.create();
			dialog.show();
		}else{
			HashMap<String, Object> params = new HashMap<String, Object>();
			deleteMessageThread(params, threadId);
		}		
	}


    /**
     * Sends a task_type 56 request with del_chat "y" and a handler from getDeleteMessageHandler.
     * When the task result equals the string "SUCCESS", the same map is passed to the clearing
     * overload, which overwrites task_type with 55 and keeps the other entries.
     */
    private void deleteMessageThread(final HashMap<String, Object> param, final String threadId){

        param.put("task_type", 56);
        param.put("threadId", threadId);
        param.put("delRecipHandler", getDeleteMessageHandler());
        param.put("del_chat", "y");
        new MessageProcessingTask(context){
            @Override
            protected void onPostExecute(Object fresult) {
                // A null result or any value other than "SUCCESS" only logs; the list is not
                // changed.
                if((fresult!=null) && (fresult.equals("SUCCESS"))){
                    clearMessageThread(param, threadId);
                }else{
                    TalkSGUtil.d("Conversation deletion fail.");
                }
            }
        }.execute(param);
    }

    /**
     * Builds a new handler on each call and keeps it in enDelRecipHandler, replacing any earlier
     * one.
     */
    private Handler getDeleteMessageHandler(){
        enDelRecipHandler =  new AbstractHandler(activity, new HashMap<>()) {

            @Override
            public void myHandleMessage(Message msg) {
                // On a response of "SUCCESS" (any case) the thread id is read back from the
                // handler's params and the thread's messages are cleared through task_type 55.
                String responseData = getResponseData();
                if(responseData.equalsIgnoreCase("SUCCESS")){
                    Map<String, Object> params = getParams();
                    String threadId = (String)params.get("threadId");
                    TalkSGUtil.i("Conversation deletion is success.");
                    HashMap<String, Object> mymap = new HashMap<String, Object>();
                    clearMessageThread(mymap, threadId);
                }else{
                    TalkSGUtil.d("Conversation deletion is fail.");
                }
            }

            @Override
            public void myHandleFailMessage(Message msg, boolean isMySelf) {
                super.myHandleFailMessage(msg, isMySelf);
                TalkSGUtil.d("Failed to delete conversation.");
            }

        };
        return enDelRecipHandler;
    }
		
	/**
	 * For threadType 1 the confirmed action clears the thread's history; for any other type it
	 * sends a task_type 5 request whose reply goes to delRecipHandler, which reloads the list on
	 * success.
	 */
	private void clearMessageThread(final int type, final String threadId){
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        if(type == 1){
            ab.setMessage("Clear history of this conversation and all its content?");
        } else {
            ab.setMessage("Leave Conversation and delete all its content?");
        }
        ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> params = new HashMap<String, Object>();

                if (type == 1) {
                    clearMessageThread(params, threadId);
                } else {
                    params.put("task_type", 5);
                    params.put("threadId", threadId);
                    params.put("delRecipHandler", delRecipHandler);
                    new MessageProcessingTask(context).execute(params);
                }
                dialog.dismiss();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = ab.create();
        dialog.show();
	}

    /**
     * Sends a task_type 55 request and then reloads the list whatever the result.
     */
    private void clearMessageThread(HashMap<String, Object> params, final String threadId){

        params.put("task_type", 55);
        params.put("threadId", threadId);
        new MessageProcessingTask(context){
            @Override
            protected void onPostExecute(Object fresult) {
                Map<String, Object> resultMap = (Map<String, Object>)fresult;
                // isPersistent is true only when the result is a map holding a true "isPersistent"
                // entry; a missing key or a null result counts as false.
                boolean isPersistent = resultMap!=null && resultMap.containsKey("isPersistent") &&  (Boolean)resultMap.get("isPersistent");
                boolean fBool = resultMap!=null && isPersistent;
                if(fBool){
                    final String cid = resultMap.containsKey("threadId") ? (String)resultMap.get("threadId") : null;
                    final String eid = resultMap.containsKey("eid") ? (String)resultMap.get("eid") : null;
                    // A delete history record is written only when the result carries both
                    // threadId and eid.
                    if(cid != null && eid != null){
                        encHelper.createOrUpdateDeleteHistory(cid, eid);
                    }
                }

                ConversationLoadingTask_.getInstance_(context).doInBackground(new UiCallBack<List<BaseConversationThread>>(){

                    @Override
                    public void runOnUiThread(List<BaseConversationThread> list) {
                        // updateUI empties the list and starts a fresh load through onStartJob.
                        updateUI(list);

                        UnackToken token = new UnackToken();
                        token.setMain(UnackToken.CHAT);
                        List<UnackToken> tokens = new ArrayList<UnackToken>();
                        tokens.add(token);
                        // Posting a CHAT token makes every registered listener, this fragment
                        // included, reload its list.
                        EventBus.getDefault().post(tokens);
                    }
                });
            }
        }.execute(params);
    }

	/**
	 * Returns true when a conversation screen was started and false when it was not. That happens
	 * when an enterprise thread's namespace is unknown or when shared text or an image is pending,
	 * in which case a dialog is shown instead.
	 */
	public boolean gotoChatListPage(BaseConversationThread bct, String conversationMsgId, String searchedText) {
		String threadIdStr = bct.getId();
		TalkSGUtil.i("clicked on thread id "+threadIdStr.toString());
		
		// The unread count is read before the reset below, so the opened screen still learns how
		// many messages were unread.
		long unReadCount = (bct.getThreadType() == 1) ? encHelper.getUnreadCountForThreadId(threadIdStr) : conversationHelper.getUnreadCountForThreadId(threadIdStr);
		// These resets change only the in-memory thread object; the stored unread status is
		// updated later by showEnConvDetail or showConvDetail.
		bct.setLastRead(DateUtil.getCurrentDate());
		bct.setUnreadCount((long)0);
		bct.setPrevSubject(null);
		if(bct.getThreadType() == 1) {
			EnConversationThread enct = (EnConversationThread) bct;
			String eid = enct.getEid();
			// Looked up in the map cached at afterInject, so a namespace added after that returns
			// false here.
			EnNameSpace ens = enNsMap.get(eid);
			if(ens == null){
                return false;
            }

            // Pending shared content turns the open into a share confirmation; for reply mode 2
            // only the creator may share into the thread.
            if(TalkSGCommonConstants.sharedText != null ||
                    TalkSGCommonConstants.sharedImage != null){

                if(enct.getReplyMode() == 2 && !enct.getCreator().getContactId().equals(ens.getMyId())){
                    TalkSGUtil.showMessageDialog(context, "Share in message",
                            "You cannot share a content in this conversation because this is not allow to reply.");
                }else{
                    showShareConfirmDialog(bct, conversationMsgId, searchedText, unReadCount, ens.getMyId());
                }
                // false is returned even when the confirmation dialog was shown, because the
                // conversation opens only after OK.
                return false;
            }else{
                showEnConvDetail((EnConversationThread)bct, conversationMsgId, searchedText, ens.getMyId(),unReadCount);
            }
		} else {
            if(TalkSGCommonConstants.sharedText != null ||
                    TalkSGCommonConstants.sharedImage != null){

                showShareConfirmDialog(bct,conversationMsgId, searchedText, unReadCount, null);                
                return false;
            }else{
                showConvDetail(bct,conversationMsgId, searchedText, unReadCount);
            }

		}
		return true;
	}

    /**
     * Confirming opens the thread through the same path gotoChatListPage would take; Cancel leaves
     * the shared content pending.
     */
    private void showShareConfirmDialog(final BaseConversationThread bct, final String conversationMsgId, final String searchedText, final long unReadCount, final String myId) {
        // An empty or null subject shows as "(no subject)" in the prompt.
        String title = (bct.getSubject() == null || bct.getSubject().isEmpty()) ?  "(no subject)" : bct.getSubject();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Share in \""+title+"\" ?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if(bct.getThreadType() == 1){
                            showEnConvDetail((EnConversationThread)bct, conversationMsgId, searchedText, myId, unReadCount);
                        }else{
                            showConvDetail(bct, conversationMsgId, searchedText, unReadCount);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertD = builder.create();
        alertD.show();
    }

    /**
     * Picks which screen to open for a threadType 1 thread. A non-creator in a "force_ack" thread
     * with unacked messages goes to CheckUserForAckActivity_ and the unread status is left as is.
     * Everyone else has the thread marked read and goes to ConversationListActivity_, with the
     * search hit when one was given.
     */
    private void showEnConvDetail(EnConversationThread enct, String conversationMsgId, String searchedText, String myId, long unReadCount) {

        List<?> unackMsgList = new ArrayList<Object>();
        if(enct.getMsgMode().equals("force_ack")){
            unackMsgList = encHelper.getAllUnackedMessages(enct.getId(), enct.getCreator());
        }
        TalkSGUtil.i("unackMsgList.size() = "+unackMsgList.size());
        Intent intent = null;
        // Example: msgMode "force_ack", creator id differs from myId and two unacked messages come
        // back, so the ack check screen opens instead of the conversation.
        if(!myId.equals(enct.getCreator().getContactId()) && enct.getMsgMode() != null && enct.getMsgMode().equals("force_ack") && unackMsgList != null && !unackMsgList.isEmpty()){
            intent = CheckUserForAckActivity_.intent(context).threadIdStr(enct.getId().toString()).unreadMsgCount(unReadCount).myId(myId).get();
        }else{
            encHelper.updateUnreadStatus(enct.getId());
            // A non-empty message id comes from a search hit, so the conversation opens positioned
            // on it with the searched text.
            if(conversationMsgId !=null && !conversationMsgId.isEmpty()){
                intent = ConversationListActivity_.intent(context).threadIdStr(enct.getId().toString())
                        .searchedCovMsgId(conversationMsgId)
                        .searchedText(searchedText)
                        .unreadMsgCount(unReadCount).get();
            }else{
                intent = ConversationListActivity_.intent(context).threadIdStr(enct.getId().toString()).unreadMsgCount(unReadCount).get();
            }
        }
        // Started from the host activity with request code 10004, so the result goes to the
        // activity rather than to this fragment.
        activity.startActivityForResult(intent,10004);
    }

    /**
     * The path for threads of types other than 1: it always marks the thread read first and then
     * opens the conversation, carrying the search hit when present.
     */
    private void showConvDetail(BaseConversationThread bct, String conversationMsgId, String searchedText, long unReadCount) {
        conversationHelper.updateUnreadStatus(bct.getId());
        Intent intent;
        if(conversationMsgId !=null && !conversationMsgId.isEmpty()){
            intent = ConversationListActivity_.intent(context).threadIdStr(bct.getId().toString()).unreadMsgCount(unReadCount).searchedCovMsgId(conversationMsgId).searchedText(searchedText).get();
        }else{
        intent = ConversationListActivity_.intent(context).threadIdStr(bct.getId().toString()).unreadMsgCount(unReadCount).get();
        }
        activity.startActivityForResult(intent,10004);
    }

    /**
     * Creates the handlers the adapter and the delete requests need, then the empty adapter;
     * initMAdapter must stay last because it reads deleteHandler.
     */
    void initHandlers(){
		delUnackHandler = new DelUnackHandler(context);
		deleteHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// Each message from the adapter reports one checkbox change. Example: two checks
				// and one uncheck leave delCount at 1 and the title "(1) Delete Conversations(s)".
				boolean isChecked = b.getBoolean("is_checked");
				if(isChecked) delCount++;
				else delCount--;
				actionMode.setTitle(getDeleteText(delCount));
			}
		};

		// Bound to the main looper, so its callbacks run on the UI thread; it answers the
		// task_type 5 requests from clearMessageThread.
		delRecipHandler = new AbstractHandler(Looper.getMainLooper(), context){

			@Override
			public void myHandleMessage(Message msg) {
				Bundle bundle = msg.getData();
				String result = bundle.getString("responseData");
				if (result != null && result.equalsIgnoreCase("SUCCESS")) {
					TalkSGUtil.i("delRecip result is success.");
					// Only a "SUCCESS" response (any case) reloads the two thread lists; other
					// responses leave the list unchanged.
					StickyConversationLoadingTask_.getInstance_(context).doInBackground(new UiCallBack<List<List<BaseConversationThread>>>() {

						@Override
						public void runOnUiThread(final List<List<BaseConversationThread>> fresult) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									updateChatListUI(fresult, false);
								}
							});
						}
					});

				}

			}

			// Posts a CHAT token so other listeners refresh as well.
			@Override
			public void onPostExecute() {
				UnackToken token = new UnackToken();
				token.setMain(UnackToken.CHAT);
				List<UnackToken> tokens = new ArrayList<UnackToken>();
				tokens.add(token);
				EventBus.getDefault().post(tokens);
			}

		};

		initMAdapter();
	}
	
	/**
	 * Example: count 3 gives "(3) Delete Conversations(s)".
	 */
	private String getDeleteText(int count){
		return String.format("(%d) Delete Conversations(s)", count);
	}

	/**
	 * Runs on the UI thread via AndroidAnnotations, so loading tasks can call it from any thread.
	 * threads must hold at least two inner lists, index 0 and 1, which the expansion rules below
	 * read.
	 */
	@UiThread
	protected void updateChatListUI(List<List<BaseConversationThread>> threads, boolean fromNotification) {
		// A hidden fragment or a null result skips the update entirely, leaving the old rows and
		// the refresh animation as they were.
		if(!isVisible())
			return;
		if(threads == null)
			return;
		TalkSGUtil.d((elv ==null) ? "null":elv.toString());
		// The first load creates the adapter with this data; later loads reuse it.
		if(mAdapter==null){
			mAdapter = new StickyChatListItemAdapter(context,threads, deleteHandler);
			mAdapter.setFragment(this);
			elv.setAdapter(mAdapter);
		}else{
			// ExpandableListView hands back a wrapper around the adapter, so the wrapped adapter
			// is what gets compared with mAdapter before it is set again.
			if(elv.getAdapter() != null && (elv.getAdapter() instanceof WrapperListAdapter)){
				mAdapter.setData(threads);
				ListAdapter adapter = ((WrapperListAdapter)elv.getAdapter()).getWrappedAdapter();	
				if(adapter != mAdapter){
					elv.setAdapter(mAdapter);
				}
			}else{
				mAdapter.setData(threads);
				if(elv.getAdapter() == null)
					elv.setAdapter(mAdapter);
			}
		}
		// Adapter data and the refresh state are updated before groups are expanded so the
		// positions below refer to the new data.
		mAdapter.notifyDataSetChanged();
		// Clear down the pull-to-refresh animation(s)
		mPullToRefreshAttacher.setRefreshComplete();
		/*
		 * Note: Do not expand all groups because the list view recycles its views
		 * and a collapsed group may be shown expanded. So check in the set of
		 * expanded group names and expand only those, else leave it.
		 */
		if(TalkSGCommonConstants.threadType == 1 && expandedGroupNames.size() > 0){
			Iterator<String> iterator = expandedGroupNames.iterator();
			while(iterator.hasNext()){
				String name = iterator.next();
				int footerIndex = mAdapter.getIndexByGroupName(name);
				// Names that no longer resolve to a group are dropped from the set, so it only
				// keeps groups that still exist.
				if(footerIndex >= 0 && footerIndex < mAdapter.getGroupCount())
					elv.expandGroup(footerIndex);
				else
					iterator.remove();
			}
		}
		// With no remembered groups and a non-empty first list, group 0 opens if any of its
		// threads is unread. Group 1 opens when the second list has threads; otherwise group 0
		// opens anyway. Example: first list of 3 read threads and an empty second list, so only
		// group 0 is expanded.
		if(threads.get(0).size() > 0){
            if(expandedGroupNames.size() == 0) {
                boolean tDone = false;
                for(BaseConversationThread bct : threads.get(0)){
                    if(bct.getUnreadCount() > 0){
                        elv.expandGroup(0);
                        tDone = true;
                        break;
                    }
                }
                if(threads.get(1).size()>0){
                    elv.expandGroup(1);
                }else if(!tDone)
                    elv.expandGroup(0);
            }else{

                // With remembered groups present, only the groups not in the set are checked for
                // unread threads.
                expandGroupDependOnUnread(threads);

            }
		} else {
            // When the first list is empty but the second is not, group 0 is expanded.
            if(threads.get(1).size()>0){
                elv.expandGroup(0);
            }
		}
	}

    /**
     * Group 0 is checked against threads.get(0) and group 1 against threads.get(1); each group not
     * already remembered opens on its first thread with an unread count above zero.
     */
    public void expandGroupDependOnUnread(List<List<BaseConversationThread>> threads){

        if(!expandedGroupNames.contains(mAdapter.getGroup(0))){
            for(BaseConversationThread bct : threads.get(0)){
                if(bct.getUnreadCount() > 0){
                    elv.expandGroup(0);
                    break;
                }
            }
        }
        if(!expandedGroupNames.contains(mAdapter.getGroup(1))){
            for(BaseConversationThread bct : threads.get(1)){
                if(bct.getUnreadCount() > 0){
                    elv.expandGroup(1);
                    break;
                }
            }
        }

    }

    /**
     * Called by EventBus on the main thread for each posted List of UnackToken. A reload happens
     * only when at least one token's main value is CHAT.
     */
    public void onEventMainThread(List<UnackToken> tokens){
		TalkSGUtil.i("received eventBus event! StickyChatListFragment");
		boolean shouldRefresh = false;
		for(UnackToken token : tokens){
			int main = token.getMain();
			if(UnackToken.CHAT == main){
				shouldRefresh = true;
				break;
			}
		}

		if(shouldRefresh){
			StickyConversationLoadingTask_.getInstance_(context).doInBackground(new UiCallBack<List<List<BaseConversationThread>>>() {

				@Override
				public void runOnUiThread(List<List<BaseConversationThread>> fresult) {
					// The second argument is true only while the fragment is resumed.
					updateChatListUI(fresult, !onPause);
				}
			});
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		onPause = true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		// Switches the host HomeActivity to tab index 2 and reports the item as handled.
		case R.id.mi_call_audio:
			gotoAddressBook();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		
		}
	}

	private void gotoAddressBook() {
		((HomeActivity)getActivity()).changeTab(2);	
	}
	
	@Click(R.id.btn_new_chat)
	protected void launchCompose(){		
	    // Started from the host activity, not through the fragment.
	    Intent intent = EnComposeNewMessageActivity_.intent(context).get();
        activity.startActivity(intent);
	}
	
	@Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        super.onCreateOptionsMenu(menu, inflater);
	        inflater.inflate(R.menu.actionbar_menu, menu);
	        MenuItem searchItem = menu.findItem(R.id.menu_item_search);

            // The custom search view is installed only on API 11 and above; onPrepareOptionsMenu
            // hides the item below that.
            if(android.os.Build.VERSION.SDK_INT >= 11) {
                searchItem.setVisible(true);
                mSearchView = new MySearchView(getActivity());
                mSearchView.setOnQueryTextListener(this);
                mSearchView.setOnCloseListener(this);
                searchItem.setActionView(mSearchView);
            }
	 }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.menu_item_search);
        if(android.os.Build.VERSION.SDK_INT < 11) {
            searchItem.setVisible(false);
        }

        MenuItem miCall = menu.findItem(R.id.mi_call_audio);
        if(TalkSGCommonConstants.threadType == 1) {
            miCall.setVisible(true);
        }else{
            miCall.setVisible(false);
        }

        miCall.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ignores its argument: it empties the list first, then loads fresh data through onStartJob.
     */
    @Override
    public void updateUI(Object param){
        TalkSGUtil.d("Update UI Design ==> StickyChatListFragment updateUI()");
        clearChatListUI();
        onStartJob();
    }

    @Override
    public void onStart() {
    	super.onStart();    	
    	TalkSGUtil.d("StickyChatListFragment onStart()");
    	onStartJob();
    }

    /**
     * Loads the list and starts the info timer only when no notification target (cid and tabIndex)
     * is pending; onResume clears those values before calling this again.
     */
    private void onStartJob(){
        TalkSGUtil.d("Update UI Design ==> StickyChatListFragment onStart()");
        if(TalkSGCommonConstants.cid == null || TalkSGCommonConstants.tabIndex == null) {
            StickyConversationLoadingTask_.getInstance_(context).doInBackground(new UiCallBack<List<List<BaseConversationThread>>>() {

                @Override
                public void runOnUiThread(List<List<BaseConversationThread>> fresult) {
                    updateChatListUI(fresult, false);
                }
            });
            // The timer and its task are created once, and a task is scheduled only when it is
            // created, so repeated calls never schedule a second task.
            if (timer == null) {
                timer = new Timer("chatEnInfoCheckingTimer");
            }

            if (timerTask == null) {
                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        TalkSGUtil.i("TimerTask for stickyChatListFragment is running");
                        // Request conversation info for all threads still waiting for it
                        List<EnConversationThread> threads = encHelper.getAllPendingForInfoThreads();
                        if (threads == null || threads.size() == 0) {
                            return;
                        }
                        for (EnConversationThread thread : threads) {
                            final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                            String eid = thread.getEid();
                            encInfoMsg.setCid(thread.getId());
                            encInfoMsg.setEid(eid);
                            // Reloaded on each run so namespaces added after afterInject are
                            // found; threads whose eid has no namespace are skipped.
                            Map<String, EnNameSpace> enNsMap = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                            EnNameSpace ens = enNsMap.get(eid);
                            if (ens != null) {
                                encInfoMsg.setSender(ens.getMyId());
                                final HashMap<String, Object> handlerParams = new HashMap<String, Object>();
                                handlerParams.put("eid", eid);
                                handlerParams.put("cid", thread.getId());
                                // Each request is queued from its own AsyncTask, and its replies
                                // go to an EnConversationInfoHandler on the looper of shThread's
                                // handler thread.
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        EnConversationInfoHandler handler = new EnConversationInfoHandler(shThread.getHandlerThread().getLooper(), context, handlerParams);
                                        messagingEngine.addMessage(encInfoMsg, handler);
                                        return null;
                                    }
                                }.execute();
                            }
                        }
                    }
                };
                // First run 30 seconds after scheduling, then every 60 seconds measured from the
                // scheduled start times.
                timer.scheduleAtFixedRate(timerTask, 30 * 1000, 60 * 1000);
            } else {
                TalkSGUtil.i("TimerTask for stickyChat is already started");
            }
        }
    }

    /**
     * Pushes two empty lists through updateChatListUI, which keeps the two-list shape that method
     * expects.
     */
    public void clearChatListUI() {

        List<List<BaseConversationThread>> threads = new ArrayList<List<BaseConversationThread>>(2);
        threads.add(new ArrayList<BaseConversationThread>());
        threads.add(new ArrayList<BaseConversationThread>());
        updateChatListUI(threads, false);
    }


	@Override
	public void onResume() {
		super.onResume();
		// Marks the fragment as in the foreground for onEventMainThread.
		onPause = false;
		TalkSGUtil.d("StickyChatListFragment onResume().");
		// Handles a pending notification target; parseInt throws on a non-numeric tabIndex, and
		// only index 0 is handled, so other indexes leave both values set.
		if (TalkSGCommonConstants.cid != null && TalkSGCommonConstants.tabIndex != null) {
			String cid = TalkSGCommonConstants.cid;
			int index = Integer.parseInt(TalkSGCommonConstants.tabIndex);
			switch (index) {
			case 0:
				// chats
				BaseConversationThread bct = (TalkSGCommonConstants.threadType == 1) ? encHelper.getThreadById(cid) : conversationHelper.getThreadById(cid);
				// Missing threads, and threadType 1 threads with status -11, show a toast instead
				// of opening.
				if(bct == null || ((TalkSGCommonConstants.threadType == 1) && ((EnConversationThread)bct).getStatus() == -11)){
					TalkSGUtil.postToastMessage(context, "Conversation is not ready yet!!!", Toast.LENGTH_SHORT);
				}else{
					gotoChatListPage(bct, null, null);
					TalkSGUtil.d("notification clicked on cid="+cid);
				}
				// Both values are cleared before onStartJob, which would otherwise skip the reload
				// because they are still set.
				TalkSGCommonConstants.cid = null;
				TalkSGCommonConstants.tabIndex = null;
				TalkSGUtil.i("noti message is not found cid="+cid);
				onStartJob();
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops event delivery; the timer is cancelled below so no more info requests are queued.
		EventBus.getDefault().unregister(this);
		TalkSGUtil.i("unregistered eventBus for "+this);
		if (timerTask != null) {
			timerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		TalkSGUtil.i("timer and timerTask cancelled for stickyChatListsFragment");
	}


	/**
	 * Enters edit mode on the adapter, creating an empty one first if no data has arrived yet, and
	 * titles the mode with the current count.
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		this.actionMode = mode;
		actionMode.setTitle(getDeleteText(delCount));
		initMAdapter();
		mAdapter.setEditMode(true);
		mAdapter.loadMore();
		mAdapter.notifyDataSetChanged();
		
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Leaving edit mode drops every selection and resets the counter so the next action mode
		// starts at zero.
		mAdapter.getDelSet().clear();
		delCount=0;
		mAdapter.setEditMode(false);
		mAdapter.notifyDataSetChanged();
		actionMode = null;
	}

	
	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		int id = item.getItemId();
		Set<Pair<String, Integer>> delSet = mAdapter.getDelSet();
		Iterator<Pair<String, Integer>> iterator = delSet.iterator();
		final Set<Pair<String, Integer>> deletingSet = new HashSet<Pair<String,Integer>>();
		while(iterator.hasNext()){
			final Pair<String, Integer> pair = iterator.next();
			final String threadId = pair.first;
			final Integer convType = pair.second;
			HashMap<String, Object> params = new HashMap<String, Object>();
            // The progress dialog is shown once for the whole batch.
            if(!CustomProgressDialog.isShowingPd()){
                TalkSGUtil.showPd(context, null, "Delete Conversations..", true, false);
            }
			// The pair goes in here before its request starts, and cleanUp removes it when the
			// request finishes.
			deletingSet.add(pair);
			// Once every selected conversation is handled, close the progress dialog and refresh
			final Runnable cleanUp =  new Runnable() {

				@Override
				public void run() {
					// Runs once per finished request; when the set becomes empty the dialog
					// closes, a CHAT token triggers a reload and the mode finishes on the UI
					// thread.
					deletingSet.remove(pair);
					if(deletingSet.size() == 0){
                        CustomProgressDialog.getInstance(context).dismiss();
						UnackToken token = new UnackToken();
						token.setMain(UnackToken.CHAT);
						List<UnackToken> tokens = new ArrayList<UnackToken>();
						tokens.add(token);
						EventBus.getDefault().post(tokens);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mode.finish();								
							}
						});
					}
				}
			};
			// Conversation types other than 1 use a task_type 5 request that reports through its
			// handler; type 1 uses task_type 55 and reports in onPostExecute.
			if(convType.intValue() != 1){
				
				params.put("task_type", 5);
				params.put("threadId", threadId);
				params.put("delRecipHandler", new AbstractHandler(context, new HashMap<>()) {
					
					@Override
					public void myHandleMessage(Message msg) {
						cleanUp.run();						
					}
				});
				new MessageProcessingTask(context).execute(params);
			}else{
				params.put("task_type", 55);
				params.put("threadId", threadId);
				new MessageProcessingTask(context){

					@Override
					protected void onPostExecute(Object result) {
						cleanUp.run();
					}		
				}.execute(params);				
			}
		}
		// Every action item, whatever its id, starts the delete for the current selection.
		return true;
	}

	
	@Override
	public void onRefreshStarted(View view) {
		TalkSGUtil.i("Refreshing list....");
		// The animation stops on the first message the handler receives, with no check on its
		// content; with no activity attached the animation is left running.
		TokTokUtil_.getInstance_(context).getUnackWithPostProcess(context, new Handler(){

			@Override
			public void handleMessage(Message msg) {				
				Activity ac = activity;
				if(ac != null){
					ac.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mPullToRefreshAttacher.setRefreshComplete();
							
						}
					});
				}
			}
			
		});		
	}
	
	/**
	 * Builds an adapter over two empty lists only when none exists yet, so edit mode and later
	 * updates always have an adapter.
	 */
	private void initMAdapter(){
		if(mAdapter==null){
			List<List<BaseConversationThread>> threads = new ArrayList<List<BaseConversationThread>>(2);
			threads.add(new ArrayList<BaseConversationThread>());
			threads.add(new ArrayList<BaseConversationThread>());
			mAdapter = new StickyChatListItemAdapter(context,threads, deleteHandler);
			mAdapter.setFragment(this);
		}
	}

	public ExpandableListView getElv() {
		return elv;
	}

	public Set<String> getExpandedGroupNames() {
		return expandedGroupNames;
	}


	/**
	 * Holds the latest search result; the child click listener reads it to map a row back to its
	 * thread and message.
	 */
	public ConversationSearchData msgs=null;
	ConversationSearchListAdapter conversationSearchAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initialize the adapter
		msgs = new ConversationSearchData();
		// The search list gets its own adapter and stays hidden until a query is typed.
		conversationSearchAdapter = new ConversationSearchListAdapter(activity, msgs, encHelper, chat_search_result_list);
		chat_search_result_list.setAdapter(conversationSearchAdapter);
		chat_search_result_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The row's thread id is found through header name then child index; threadType
				// above zero looks the thread up with encHelper, otherwise with
				// conversationHelper.
				BaseConversationThread bct = (TalkSGCommonConstants.threadType > 0) ?encHelper.getThreadById(msgs.getListDataChild().get(msgs.getListDataHeader().get(groupPosition)).get(childPosition).getThreadId()) : conversationHelper.getThreadById(msgs.getListDataChild().get(msgs.getListDataHeader().get(groupPosition)).get(childPosition).getThreadId());
				// Passing the message id and the last searched text opens the conversation
				// positioned on that hit.
				gotoChatListPage(bct,msgs.getListDataChild().get(msgs.getListDataHeader().get(groupPosition)).get(childPosition).getId(),newSearchText);
				return false;
			}
		});
	}

	SearchView mSearchView;
	String mCurFilter;
	SimpleCursorAdapter mChatFilterdapter;

	/**
	 * Swaps between the conversation list and the search results and schedules the query one
	 * second later. Text made only of spaces shows the empty results list but starts no search.
	 */
	@Override
	public boolean onQueryTextChange(final String newText) {
		if (!isVisible()) {
			return true;
		}
		// Called when the action bar search text has changed.
		String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
		if(newFilter != null)
		{
			chat_search_result_list.setVisibility(View.VISIBLE);
		}
		else
		{
			chat_search_result_list.setVisibility(View.GONE);
		}
		if(newText == null || newText.isEmpty())
		{
			elv.setVisibility(View.VISIBLE);
		}
		else{
			elv.setVisibility(View.GONE);
		}
		// A new Handler is made on each call, on the thread this listener runs on.
		final Handler handler = new Handler();

		final Runnable searchRunnable = new Runnable() {
            public void run() {
                final Context myactivity = context;
                if (myactivity instanceof Activity) {
                    ((Activity) myactivity).runOnUiThread(new Runnable() {
                        public void run() {
                            //query
                            if (newText != null && (!newText.isEmpty()) && (!newText.trim().isEmpty())) {
                                msgs = getConversationSearchData(newText);
                                conversationSearchAdapter.setData(msgs,newText);
                                conversationSearchAdapter.notifyDataSetChanged();
                                // If the fragment became hidden while the query ran, the adapter
                                // already holds the new data but its groups are not expanded.
                                if (!isVisible()) {
                                    return;
                                }
                                // All result groups are expanded so every match is visible without
                                // tapping headers.
                                for (int i = 0; i < conversationSearchAdapter.getGroupCount(); i++)
                                    chat_search_result_list.expandGroup(i);
                            }
                        }
                    });
                }


            }
        };

		// newSearchText is set at once, so a row tapped before the delayed query runs carries the
		// newest text.
		if (newText != null && (!newText.isEmpty()) && (!newText.trim().isEmpty())) {
			newSearchText=newText;
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 1000);
		}
		return true;
	}

	/**
	 * threadType above zero searches the enterprise conversations within
	 * TalkSGCommonConstants.enNsId; otherwise the plain conversation search is used.
	 */
	public ConversationSearchData getConversationSearchData(String mSearchText)
	{
		if(TalkSGCommonConstants.threadType > 0) {
			return encHelper.searchEnConversation(mSearchText,TalkSGCommonConstants.enNsId);
		}
		else{
			return conversationHelper.searchConversation(mSearchText);
		}
	}

	@Override
	public boolean onClose() {
		chat_search_result_list.setVisibility(View.GONE);
		// Hides the results and clears any query; returning true tells the search view the close
		// was handled here.
		if (!TextUtils.isEmpty(mSearchView.getQuery())) {
			mSearchView.setQuery(null, true);
		}
		return true;
	}

	String newSearchText = null;
	/**
	 * A SearchView that empties its query when collapsed and swaps the two lists on focus changes.
	 */
	class MySearchView extends SearchView {
		View searchListView;

		public MySearchView(Context context)
		{
			super(context);
		}
		@Override
		public void onActionViewCollapsed() {
			// Do stuff when closed
			setQuery("", false);
			super.onActionViewCollapsed();
		}

		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			// Assigned on every focus change; it always refers to the fragment's search result
			// list.
			searchListView = chat_search_result_list;
			if (gainFocus) {
				// SearchView gained focus
				// So I hide my ListView
				elv.setVisibility(View.GONE);
				// And show the one that will contain the result of my search
				searchListView.setVisibility(View.VISIBLE);
			} else {
				// SearchView lost focus
				// So I show my ListView
				elv.setVisibility(View.VISIBLE);
				// And hide the one that will contain the result of my search
				searchListView.setVisibility(View.GONE);
			}
		}


	}
	/**
	 * Submitting does nothing: results come only from text changes, and returning true marks the
	 * submit as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String s) {
		return true;
	}
}
