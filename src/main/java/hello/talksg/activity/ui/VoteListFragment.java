/*
 * Shows the user's votes in a pull-to-refresh ListView backed by VoteThreadItemAdapter, with
 * search filtering, tap and long-press menus and a multi-select delete action mode. Every reload
 * goes through VoteLoadingTask_, whose callback hands the loaded threads to updateVoteListUI.
 * Deleting, the shared delete handler and pull-to-refresh lead to a List<UnackToken> with main
 * VOTE being posted on EventBus, which onEventMainThread turns into a reload. onStartJob loads the
 * list and starts a Timer that sends poll-info messages for pending threads every minute until
 * onDestroy. Static TalkSGCommonConstants fields carry notification targets (cid, tabIndex,
 * threadType) and pending share content (sharedText, sharedImage) between screens.
 */
package hello.talksg.activity.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.EnComposeNewVoteActivity_;
import hello.talksg.activity.EnVoteDetailActivity_;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.adapter.TextMenuListItemAdapter;
import hello.talksg.activity.adapter.VoteThreadItemAdapter;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnNewVoteHandler;
import hello.talksg.activity.handler.EnPollInfoHandler;
import hello.talksg.activity.handler.NewVoteHandler;
import hello.talksg.activity.handler.PollInfoHandler;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.task.VoteLoadingTask_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.message.PollInfoMessage;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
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

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EFragment(R.layout.vote_thread_layout)
public class VoteListFragment extends BaseTabsPagerChildFragment implements
		PullToRefreshAttacher.OnRefreshListener {

	/**
	 * voteHelper serves threads whose vote type is not 21 and enVoteHelper those of type 21; most
	 * methods below pick one of the two by getVoteType().
	 */
	@Bean
	protected VoteHelper voteHelper;
	@Bean
	protected EnVoteHelper enVoteHelper;

	@SystemService
	protected LayoutInflater inflater;

	@Bean
	protected ConversationHelper conversationHelper;

	@Bean
	protected EnConversationHelper enConversationHelper;

	/**
	 * One adapter instance is shared by the list, the search filter and the action mode's delete
	 * set, so setting new data here also changes what a running filter or selection works on.
	 */
	@Bean
	protected VoteThreadItemAdapter mAdapter;

	@Bean
	protected ContactHelper contactHelper;
	/**
	 * Poll-info messages are queued on messagingEngine with handlers built on shThread's looper,
	 * so their callbacks run on that handler thread rather than on the UI thread.
	 */
	@Bean
	protected MessagingEngine messagingEngine;
	@Bean
	protected SingleHandlerThread shThread;

	/**
	 * lv and pv are bound to the same view id and so refer to the same ListView; lv is registered
	 * with pull-to-refresh, while pv receives the adapter and click listeners.
	 */
	@ViewById(R.id.lv_vote_thread)
	protected ListView lv;
	/**
	 * Taken from the hosting HomeActivity in initViews; updateVoteListUI and onRefreshStarted call
	 * setRefreshComplete on it to stop the indicator.
	 */
	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Created lazily in onStartJob and cancelled in onDestroy; a non-null timerTask means the
	 * minute-by-minute poll is already scheduled.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Built once in initAfterInject and passed to every single-vote delete request that deleteVote
	 * sends for type 20 votes.
	 */
	private AbstractHandler delRecipHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TalkSGUtil.d("Update UI Design ==> VoteListFragment onCreate()");

		// Without setHasOptionsMenu the framework would not call onCreateOptionsMenu,
		// onPrepareOptionsMenu or onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
		initInputMethodManager();

	}

	@AfterInject
	protected void initAfterInject() {
		TalkSGUtil.d("Update UI Design ==> VoteListFragment @AfterInject()");

		// Registration makes onEventMainThread receive posted token lists; onDestroy unregisters,
		// so the pair spans the whole fragment lifetime.
		EventBus.getDefault().register(this);

		// The handler is built here rather than in a field initializer because it needs context,
		// which is ready once injection has finished.
		initDelRecipHandler();
	}

	@AfterViews
	protected void initViews() {
		TalkSGUtil.d("Update UI Design ==> VoteListFragment @AfterViews()");

		// The cast assumes the fragment is always hosted by HomeActivity, which owns the single
		// pull-to-refresh attacher.
		mPullToRefreshAttacher = ((HomeActivity) activity)
				.getPullToRefreshAttacher();
		mPullToRefreshAttacher.addRefreshableView(lv, this);

		initListView();
	}

	@Override
	protected void doSearch(String s) {
		// Filters the adapter's current data by the typed text; clearSearchFilter passes an empty
		// string to show every thread again.
		mAdapter.getFilter().filter(s);
	}

	@Override
	protected void clearSearchFilter() {
		// clear the text of search for default
		mAdapter.getFilter().filter("");
	}

	@ViewById(R.id.lv_vote_thread)
	protected ListView pv;

	private void initListView() {
		pv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The click position is used directly as the adapter index, so this relies on the
				// list having no header rows before the data.
				BaseVoteThread bvThread = (BaseVoteThread) mAdapter
						.getItem(position);
				gotoVoteDetailPage(bvThread, false);
			}

		});

		// longclick listener
		pv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int mPos, long id) {
				// Builds a small menu dialog for the pressed row; voteId and bvThread are captured
				// as finals for use inside the nested listeners.
				View layout = inflater.inflate(R.layout.text_menu,
						(ViewGroup) parent.findViewById(R.id.rl_text_menu));
				final String voteId = mAdapter.getDataId(mPos);
				final BaseVoteThread bvThread = (BaseVoteThread) mAdapter
						.getItem(mPos);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(layout);
				final AlertDialog alertDialog = builder.create();
				ListView lv = (ListView) layout.findViewById(R.id.lv_text_menu);
				// Threads with status -4 get the menu variant (true, 1) and all others (false, 2);
				// the row handler below treats row index 1 differently for the two cases.
				if (bvThread.getStatus() == -4) {
					lv.setAdapter(new TextMenuListItemAdapter(context,
							"vote", true, 1));
				} else {
					lv.setAdapter(new TextMenuListItemAdapter(context,
							"vote", false, 2));
				}
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int which, long id) {

						// Trace for a status -4 thread: any row except index 1 deletes it at once,
						// while row 1 only dismisses. For any other status, rows other than 1 open
						// the detail page and row 1 asks "Delete vote and all its content?" before
						// calling deleteVote.
						if (which != 1) {
							alertDialog.dismiss();
							if (bvThread.getStatus() == -4) {
								// delete vote and msg
								deleteVote(bvThread, voteId);
							} else {
								// go to vote detail page
								BaseVoteThread bvThread = (BaseVoteThread) mAdapter
										.getItem(mPos);
								gotoVoteDetailPage(bvThread, false);
							}
						} else {
							alertDialog.dismiss();
							// delete vote confirmation
							if (bvThread.getStatus() != -4) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setMessage(
										"Delete vote and all its content?")
										.setPositiveButton(
												"Yes",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														deleteVote(bvThread,
																voteId);
														dialog.dismiss();
													}
												})
										.setNegativeButton(
												"No",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}
				});
				alertDialog.show();
				return true;
			}
		});
	}

	/**
	 * Type 21 is removed on a background AsyncTask, type 20 with status -4 is removed locally on
	 * the calling thread, and other type 20 votes are sent as task_type 155 to
	 * MessageProcessingTask. Any other type is ignored. The local paths post a VOTE token
	 * themselves; the remote path relies on delRecipHandler.onPostExecute to do so.
	 */
	private void deleteVote(BaseVoteThread bvThread, String voteId) {
		int voteType = bvThread.getVoteType();
		switch (voteType) {
		// enterprise vote
		case 21:
			new AsyncTask<String, Void, Void>() {

				@Override
				protected Void doInBackground(String... params) {
					// Helper instances are fetched through getInstance_ inside the background task
					// instead of using the fragment's injected fields.
					EnConversationHelper enConversationHelper = EnConversationHelper_
							.getInstance_(getContext());
					EnVoteHelper enVoteHelper = EnVoteHelper_
							.getInstance_(getContext());

					// voteId
					String voteId = params[0];
					// remove messages first and then remove vote itself.
					// use cid to delete messages.
					EnVoteThread voteThread = enVoteHelper
							.getVoteThreadById(voteId);
					// The cid has to be read before removeVoteAndOptionsById runs, because it is
					// looked up through the stored vote thread found by voteId.
					String cid = voteThread.getCid();
					enConversationHelper.removeMessagesByThreadId(cid);

					enVoteHelper.removeVoteAndOptionsById(voteId);
					// update the vote list
					UnackToken unackToken4Vote = new UnackToken();
					unackToken4Vote.setMain(UnackToken.VOTE);
					List<UnackToken> unackTokens4Vote = new ArrayList<UnackToken>();
					unackTokens4Vote.add(unackToken4Vote);
					EventBus.getDefault().post(unackTokens4Vote);

					return null;
				}
			}.execute(voteId);// asynchronized

			break;
		case 20:
			if (bvThread.getStatus() == -4) {
				// use cid to delete messages.
				String cid = bvThread.getCid();
				conversationHelper.removeMessagesByThreadId(cid);
				// remove vote itself.
				voteHelper.removeVoteAndOptionsById(voteId);
				// update the vote list
				UnackToken unackToken4Vote = new UnackToken();
				unackToken4Vote.setMain(UnackToken.VOTE);
				List<UnackToken> unackTokens4Vote = new ArrayList<UnackToken>();
				unackTokens4Vote.add(unackToken4Vote);
				EventBus.getDefault().post(unackTokens4Vote);
			} else {
				// Only the vote id is sent here; delRecipHandler is passed under the key
				// "delRecipHandler" so its onPostExecute can trigger the list reload after the
				// task ends.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("task_type", 155);
				map.put("voteId", bvThread.getId());
				map.put("delRecipHandler", delRecipHandler);
				new MessageProcessingTask(context).execute(map);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * goto vote detail page.
	 * 
	 * @param bvThread
	 * @param isNotiClick
	 * @return
	 */
	private boolean gotoVoteDetailPage(final BaseVoteThread bvThread,
			final boolean isNotiClick) {

		// Returns true only when a status 0 vote opens its detail page straight away; sharing
		// dialogs, the resend for status -3 and the compose path for status -4 all return false.
		// isNotiClick is passed through to the detail activity.
		int voteType = bvThread.getVoteType();
		if (bvThread.getStatus() == 0) {
			if (voteType == 21) {

				// Only when there is pending share content does the reply-mode check run;
				// otherwise a status 0 type 21 vote falls through to showVoteDetail.
				if (TalkSGCommonConstants.sharedText != null
						|| TalkSGCommonConstants.sharedImage != null) {
					EnVoteThread enVoteThread = (EnVoteThread) bvThread;

					String cid = enVoteThread.getCid();

					EnConversationThread enThread = enConversationHelper
							.getThreadById(cid);
					Map<String, EnNameSpace> namespaces = TsCacheHelper_
							.getInstance_(context).getEnterpriseNamespaces(false);
					EnNameSpace enNameSpace = namespaces.get(enVoteThread
							.getEid());

					// Trace: with replyMode 2, sharing is refused unless the vote's eid has a
					// cached namespace whose myId equals the creator's contact id. So a missing
					// namespace or another creator shows the message; any other reply mode goes to
					// the confirmation dialog.
					if (enThread.getReplyMode() == 2
							&& (enNameSpace == null || !enVoteThread.getCreator().getContactId()
									.equals(enNameSpace.getMyId()))) {
						TalkSGUtil
								.showMessageDialog(
										context,
										"Share in message",
										"You cannot share a content in this conversation because this is not allow to reply.");
						return false;
					} else {
						showShareConfirmDialog(bvThread, isNotiClick);
						return false;
					}
				}
			} else {
				if (TalkSGCommonConstants.sharedText != null
						|| TalkSGCommonConstants.sharedImage != null) {
					showShareConfirmDialog(bvThread, isNotiClick);
					return false;
				}
			}
			showVoteDetail(bvThread, isNotiClick);

			return true;
		} else if (bvThread.getStatus() == -3) {

			// failed vote. resend vote request to server.

			resendFailVote(bvThread);
		} else if (bvThread.getStatus() == -4) {
			// With no share pending the compose screen opens with this vote's id and type.
			// Otherwise the user must confirm, and proceeding clears both static share fields
			// before the compose activity starts.
			if (TalkSGCommonConstants.sharedText == null
					&& TalkSGCommonConstants.sharedImage == null) {
				startActivity(EnComposeNewVoteActivity_.intent(context)
						.voteId(bvThread.getId().toString())
						.voteType(bvThread.getVoteType()).get());
			} else {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setMessage(
								"Compose new vote will clear the current share content. "
										+ "Would you like to proceed ?")
						.setPositiveButton("Proceed",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										TalkSGCommonConstants.sharedText = null;
										TalkSGCommonConstants.sharedImage = null;
										Intent compose = EnComposeNewVoteActivity_
												.intent(context)
												.voteId(
														bvThread.getId()
																.toString())
												.voteType(
														bvThread.getVoteType())
												.get();
										startActivity(compose);
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				TalkSGUtil.showDialog(context, dialog);
			}
		}
		return false;
	}

	/**
	 * Rebuilds the original create request from stored data and sends it again: task_type 251 with
	 * the thread's recipients, option texts and the conversation's reply mode for type 21,
	 * otherwise task_type 151 with Contact objects rebuilt from the recipient string. The existing
	 * voteId is included in both.
	 */
	private void resendFailVote(final BaseVoteThread bvThread) {

		Map<String, Object> map = new HashMap<String, Object>();
		if (bvThread.getVoteType() == 21) {
			EnVoteThread enVoteThread = (EnVoteThread) bvThread;

			String cid = enVoteThread.getCid();

			EnConversationThread enThread = enConversationHelper
					.getThreadById(cid);
			List<EnVoteOption> options = enVoteHelper
					.getVoteOptionsByVoteId(enVoteThread.getId());
			List<String> answers = new ArrayList<String>();
			for (EnVoteOption o : options) {
				answers.add(o.getText());
			}

			map.put("task_type", 251);
			map.put("question", bvThread.getQuestion());
			map.put("contacts", enVoteThread.getRecipients());
			map.put("options", answers);
			map.put("duration", bvThread.getDuration());
			map.put("replyMode", enThread.getReplyMode());
			map.put("voteId", bvThread.getId());
			map.put("maxSelection", enVoteThread.getMaxSelec());
			map.put("hideResults", enVoteThread.getHideResults());
			map.put("handler", new EnNewVoteHandler(context,
					new HashMap<String, Object>()));
		} else {
			List<Contact> recipients = new ArrayList<Contact>();
			VoteThread voteThread = (VoteThread) bvThread;
			// Recipients are stored as comma-separated canonical phones. For "a,b" each phone is
			// looked up, and the first matching contact is used; a phone with no match gets a new
			// Contact with phone, canonical phone and display name all set to it, marked
			// registered, with type 0.
			String[] cps = voteThread.getRecipients().split(",");
			for (String cp : cps) {
				List<Contact> contacts = contactHelper
						.getContactsByCanonicalPhone(cp);
				if (contacts != null && contacts.size() > 0) {
					recipients.add(contacts.get(0));
				} else {
					Contact c = new Contact();
					c.setCanonicalPhone(cp);
					c.setPhone(cp);
					c.setDisplayName(cp);
					c.setRegistered(true);
					c.setType(0);
					recipients.add(c);
				}
			}

			List<String> answers = new ArrayList<String>();
			List<VoteOption> options = voteHelper.getVoteOptionsByVoteId(voteThread.getId());
			for (VoteOption o : options) {
				answers.add(o.getText());
			}

			map.put("task_type", 151);
			map.put("question", bvThread.getQuestion());
			map.put("contacts", recipients);
			map.put("options", answers);
			map.put("duration", bvThread.getDuration());
			map.put("voteId", bvThread.getId());
			map.put("handler", new NewVoteHandler(context,
					new HashMap<String, Object>()));
		}

		new MessageProcessingTask(context) {
			@Override
			protected void onPostExecute(Object result) {
				// After the task ends, the list reloads only if the in-memory thread's status is
				// no longer -3.
				if (bvThread.getStatus() != -3) {
					VoteLoadingTask_.getInstance_(context).doInBackground(
							new UiCallBack<List<BaseVoteThread>>() {
								public void runOnUiThread(
										List<BaseVoteThread> data) {
									updateVoteListUI(data, false);
								}
							});
				}
			}
		}.execute(map);
	}

	private void showShareConfirmDialog(final BaseVoteThread bvThread,
			final boolean isNotiClick) {
		String question = null;
		// A null or empty question is shown as "(no question)" in the confirmation text, so the
		// dialog never reads Share in "null".
		if (bvThread.getQuestion() != null && !bvThread.getQuestion().isEmpty()) {
			question = bvThread.getQuestion();
		} else {
			question = "(no question)";
		}

		new AlertDialog.Builder(context)
				.setMessage("Share in \"" + question + "\" ?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showVoteDetail(bvThread, isNotiClick);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Marks the vote read through the matching helper before opening EnVoteDetailActivity_, which
	 * is used for both vote types.
	 */
	private void showVoteDetail(BaseVoteThread bvThread, boolean isNotiClick) {
		if (bvThread.getVoteType() == 21) {
			enVoteHelper.updateUnreadStatus(bvThread.getId());
		} else {
			voteHelper.updateUnreadStatus(bvThread.getId());
		}

		Intent voteDetail = EnVoteDetailActivity_.intent(context)
				.voteId(bvThread.getId())
				.voteType(bvThread.getVoteType()).isNotiClick(isNotiClick)
				.get();
		activity.startActivity(voteDetail);

		// Copying lastUpdated into lastRead updates only the in-memory thread, so the adapter can
		// redraw the row as read without reloading from storage.
		bvThread.setLastRead(bvThread.getLastUpdated());
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	private void initDelRecipHandler() {
		Map<String, Object> map = new HashMap<String, Object>();

		delRecipHandler = new AbstractHandler(context, map) {
			@Override
			public void myHandleMessage(Message msg) {
				// Only logs the outcome; the list refresh happens in onPostExecute whatever the
				// response data says.
				if (getResponseData().equalsIgnoreCase("SUCCESS")) {
					TalkSGUtil.i("delRecip result is success.");
				}
			}

			@Override
			public void onPostExecute() {
				// Posts the VOTE token after every delete request handled by this handler, so the
				// list reloads for both successful and unsuccessful responses.
				super.onPostExecute();
				// update the vote list
				UnackToken unackToken4Vote = new UnackToken();
				unackToken4Vote.setMain(UnackToken.VOTE);
				List<UnackToken> unackTokens4Vote = new ArrayList<UnackToken>();
				unackTokens4Vote.add(unackToken4Vote);
				EventBus.getDefault().post(unackTokens4Vote);
			}

		};
	}

	@UiThread
	protected void updateVoteListUI(List<BaseVoteThread> data, boolean reset) {
		if (!isVisible()) {
			return;
		}
		if (data != null) {
			// The first load installs the data, wires the selection listener and sets the adapter.
			// Later loads only swap the data, and re-set the adapter when the ListView holds a
			// wrapper around some other adapter, has no adapter, or reset is true.
			if (mAdapter.getData() == null) {
				mAdapter.setData(data);
				mAdapter.setOnSelectListener(new VoteThreadItemAdapter.OnSelectListener() {

					@Override
					public void onSelect(boolean selected) {
						if (selected) {
							// delCount counts the currently selected rows and feeds the title of
							// the running action mode, for example three selections give "(3)
							// Delete Vote(s)".
							delCount++;
						} else {
							delCount--;
						}
						actionMode.setTitle(getDeleteText(delCount));
					}
				});
				pv.setAdapter(mAdapter);
			} else {
				if (pv.getAdapter() instanceof WrapperListAdapter) {
					mAdapter.setData(data);
					ListAdapter adapter = ((WrapperListAdapter) pv.getAdapter())
							.getWrappedAdapter();
					if (adapter != mAdapter) {
						pv.setAdapter(mAdapter);
					}
				} else {
					mAdapter.setData(data);
					if (pv.getAdapter() == null || reset) {
						pv.setAdapter(mAdapter);
					}
				}
			}

			mAdapter.notifyDataSetChanged();

			// Stops the pull-to-refresh indicator after every non-null load, not only after loads
			// that onRefreshStarted began.
			mPullToRefreshAttacher.setRefreshComplete();
		}
	}

	@Override
	public void updateUI(Object arg) {
		TalkSGUtil.d("Update UI Design ==> VoteListFragment updateUI()");

		// External update requests reuse onStartJob, so they also skip loading while a
		// notification target is pending.
		onStartJob();
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart skips the reload while the search action view is expanded, so the filtered list
		// shown in search is not replaced.
		if (searchMenuItem == null || !searchMenuItem.isActionViewExpanded()) {
			onStartJob();
		}
	}

	private void onStartJob() {
		// Does nothing while a notification target (cid and tabIndex) is pending; onResume clears
		// those fields after handling them and then calls this method again.
		TalkSGUtil.d("Update UI Design ==> VoteListFragment onStart()");
		TalkSGUtil.i("onStart");
		if (TalkSGCommonConstants.cid == null
				|| TalkSGCommonConstants.tabIndex == null) {

			VoteLoadingTask_.getInstance_(context).doInBackground(
					new UiCallBack<List<BaseVoteThread>>() {
						public void runOnUiThread(List<BaseVoteThread> data) {
							updateVoteListUI(data, false);
						}
					});

			if (timer == null) {
				timer = new Timer("votePollInfoCheckingTimer");
			}

			if (timerTask == null) {
				// The task is created only once per fragment and runs on the Timer's own thread,
				// not the UI thread; each run returns early while the fragment is not visible.
				timerTask = new TimerTask() {
					@Override
					public void run() {
						if (!isVisible()) {
							return;
						}
						// do send the poll info msg...
						TalkSGUtil
								.i("TimerTask for voteListFragment is running");
						// Each pending thread that has a starter gets a PollInfoMessage of type 0
						// referring to the vote and naming the starter as creator. A thread
						// without a starter is deleted instead, so it is not retried on the next
						// run.
						List<VoteThread> pollInfoThreads = voteHelper
								.getAllPendingForInfoThreads();
						if (pollInfoThreads != null
								&& pollInfoThreads.size() > 0) {
							for (VoteThread vt : pollInfoThreads) {
								if (vt.getStarter() != null
										&& !vt.getStarter().isEmpty()) {

									PollInfoMessage pollInfoMsg = new PollInfoMessage();
									pollInfoMsg.setRefId(vt.getId());
									pollInfoMsg.setCreator(vt.getStarter());
									pollInfoMsg.setType(0);

									PollInfoHandler pollInfoHandler = new PollInfoHandler(
											shThread.getHandlerThread()
													.getLooper(),
											context,
											new HashMap<String, Object>());
									messagingEngine.addMessage(pollInfoMsg,
											pollInfoHandler);
								} else {
									voteHelper.removeVoteAndOptionsById(vt.getId());
								}
							}
						}

						// en poll info
						List<EnVoteThread> enPollInfoThreads = enVoteHelper
								.getAllPendingForInfoThreads();
						if (enPollInfoThreads != null
								&& enPollInfoThreads.size() > 0) {
							for (final EnVoteThread evt : enPollInfoThreads) {

								// A pending thread is deleted without sending when it has no
								// inviter or when its eid is missing from the cached namespaces;
								// otherwise the sender is the user's own id in that namespace.
								if (evt.getInviter() == null) {
									enVoteHelper.removeVoteAndOptionsById(evt.getId());
									continue;
								}
								final EnPollInfoMessage enPollInfoMsg = new EnPollInfoMessage();
								enPollInfoMsg.setRefId(evt.getId());
								enPollInfoMsg.setCreator(evt.getInviter()
										.getContactId());
								enPollInfoMsg.setType(0);
								enPollInfoMsg.setEid(evt.getEid());

								Map<String, EnNameSpace> namespaces = TsCacheHelper_
										.getInstance_(context)
										.getEnterpriseNamespaces(false);
								if (!namespaces.containsKey(evt.getEid())) {
									enVoteHelper.removeVoteAndOptionsById(evt
											.getId());
									continue;
								}
								enPollInfoMsg.setSender(namespaces.get(
										evt.getEid()).getMyId());

								Map<String, Object> enPollInfoMap = new HashMap<String, Object>();
								// The handler map carries the vote id as a string, using "" when
								// the id is null, together with the question text.
								enPollInfoMap.put(
										"id",
										evt.getId() == null ? "" : evt.getId()
												.toString());
								enPollInfoMap.put(
										"question",
										evt.getQuestion());

								TalkSGUtil.d("en_poll_info VoteListFragment id="
										+ evt.getId());

								EnPollInfoHandler enPollInfoHandler = new EnPollInfoHandler(
										shThread.getHandlerThread().getLooper(),
										context, enPollInfoMap) {
									@Override
									public void onPostExecute() {

										// Error code 3 on a vote where isMyself() is true sets
										// status -4, saves it and reloads the list; from then on
										// tapping the vote opens compose, and its long-press menu
										// deletes.
										if (this.getErrCode() == 3) {
											if (evt.isMyself()) {
												// update the vote's status to
												// -4
												// ask to re-new the vote
												evt.setStatus(-4);

												enVoteHelper
														.createOrUpdateVoteThread(evt);
												VoteLoadingTask_
														.getInstance_(context)
														.doInBackground(
																new UiCallBack<List<BaseVoteThread>>() {
																	public void runOnUiThread(
																			List<BaseVoteThread> data) {
																		updateVoteListUI(
																				data,
																				false);
																	}
																});
											}
										}
									}
								};

								messagingEngine.addMessage(enPollInfoMsg,
										enPollInfoHandler);
							}
						}
					}
				};
				// Fixed-rate scheduling runs the task about 2 seconds after the start and then
				// every 60000 ms (one minute); runs that start late are caught up rather than
				// skipped.
				timer.scheduleAtFixedRate(timerTask, 2000, 60000);
			}
			else {
				TalkSGUtil.i("TimerTask for event is already started");
			}
		}
	}

	@Override
	public void onResume() {
		// Handles a pending notification only for tab index 1; Integer.parseInt throws
		// NumberFormatException if tabIndex is not a decimal integer, and other indices leave cid
		// and tabIndex set.
		super.onResume();

		// after clicking notification, response to
		if (TalkSGCommonConstants.cid != null
				&& TalkSGCommonConstants.tabIndex != null) {
			String cid = TalkSGCommonConstants.cid;
			int tabIndex = Integer.parseInt(TalkSGCommonConstants.tabIndex);

			if (tabIndex == 1) {
				BaseVoteThread bvThread = null;

				// threadType 1 looks the thread up through enVoteHelper by cid; a type 1 thread
				// with status -2 is treated like a missing one and only shows the toast.
				if (TalkSGCommonConstants.threadType == 1) {
					bvThread = enVoteHelper.getVoteThreadByCid(cid);
				} else {
					bvThread = voteHelper.getVoteThreadByCid(cid);
				}

				if (bvThread != null
						&& !(TalkSGCommonConstants.threadType == 1 && ((EnVoteThread) bvThread)
								.getStatus() == -2)) {
					gotoVoteDetailPage(bvThread, true);
					TalkSGUtil.d("notification clicked on cid=" + cid);
				} else {
					TalkSGUtil
							.postToastMessage(context,
									"Vote information is still in loading, please tap on new vote manually.",
									Toast.LENGTH_SHORT);
				}

				// Both fields are cleared before onStartJob is called, otherwise that method would
				// return without loading the list or starting the timer.
				TalkSGCommonConstants.cid = null;
				TalkSGCommonConstants.tabIndex = null;

				TalkSGUtil.i("noti message is not found cid=" + cid);
				onStartJob();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task and the timer stops the poll and ends the timer thread; a cancelled
		// Timer cannot be scheduled again, which matches this point of the fragment lifecycle.
		EventBus.getDefault().unregister(this);
		if (timerTask != null) {
			timerTask.cancel();
		}

		if (timer != null) {
			timer.cancel();
		}

		TalkSGUtil.i("timer and timerTask cancelled for voteListsFragment");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.vote_menu, menu);

		final MenuItem searchMenuItem = menu.findItem(R.id.mi_vote_search);
		// The search item is wired only on API 11 and above; onPrepareOptionsMenu hides it on
		// older versions, where it would do nothing.
		if (Build.VERSION.SDK_INT >= 11) {
			attachSearch(searchMenuItem);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem miSearch = menu.findItem(R.id.mi_vote_search);
		if (Build.VERSION.SDK_INT < 11) {
			miSearch.setVisible(false);
		}

		MenuItem miCallAudio = menu.findItem(R.id.mi_call_audio);
		// The call item shows only when threadType is 1, and selecting it switches HomeActivity to
		// tab 2.
		if (TalkSGCommonConstants.threadType == 1) {
			miCallAudio.setVisible(true);
		} else {
			miCallAudio.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mi_call_audio:
			gotoAddressBook();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void gotoAddressBook() {
		((HomeActivity) getActivity()).changeTab(2);
	}

	@Click(R.id.iv_result_main_header_compose)
	protected void onOptionCompose() {
		if (TalkSGCommonConstants.sharedText == null
				&& TalkSGCommonConstants.sharedImage == null) {
			startActivity(EnComposeNewVoteActivity_.intent(context).get());
		} else {

			new AlertDialog.Builder(context)
					.setMessage(
							"Compose new vote will clear the current share content. "
									+ "Would you like to proceed ?")
					.setPositiveButton("Proceed",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									TalkSGCommonConstants.sharedText = null;
									TalkSGCommonConstants.sharedImage = null;
									Intent compose = EnComposeNewVoteActivity_
											.intent(context).get();
									startActivity(compose);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing clears the typed text, hides the keyboard and removes the filter, so the full
		// list shows again.
		fetSearch.getText().clear();
		imm.hideSoftInputFromWindow(fetSearch.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		clearSearchFilter();
		return true; // Return true to collapse action view
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// The focus request and keyboard toggle are posted to the search field's queue so they run
		// after the expansion, and they are skipped if the fragment has meanwhile become
		// invisible.
		fetSearch.post(new Runnable() {
			@Override
			public void run() {
				if (!isVisible()) {
					return;
				}
				fetSearch.requestFocus();
				imm.toggleSoftInputFromWindow(fetSearch.getWindowToken(),
						InputMethodManager.SHOW_IMPLICIT, 1);
			}
		});
		return true; // Return true to expand action view
	}

	// for handle action mode
	private ActionMode actionMode;
	private int delCount;

	private String getDeleteText(int selNum) {
		// For example selNum 2 gives "(2) Delete Vote(s)".
		return String.format("(%d) Delete Vote(s)", selNum);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Stores the mode so the adapter's selection listener can retitle it, and puts the adapter
		// into edit mode so rows can be selected.
		actionMode = mode;
		mode.setTitle(getDeleteText(delCount));
		// switch the list to edit mode
		mAdapter.setEditMode(true);
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// Ending the mode in any way drops all selections and resets the count, so the next action
		// mode starts empty.
		mAdapter.getDelSet().clear();
		delCount = 0;
		mAdapter.setEditMode(false);
		mAdapter.notifyDataSetChanged();
		actionMode = null;

	}

	@Override
	public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
		item.getItemId();
		Iterator<Pair<String, Integer>> it = mAdapter.getDelSet().iterator();
		final Set<Pair<String, Integer>> deletingSet = new HashSet<Pair<String, Integer>>();
		while (it.hasNext()) {
			final Pair<String, Integer> pair = it.next();
			final String voteId = pair.first;
			int voteType = pair.second;
			deletingSet.add(pair);

			// show progress dialog for deleting
			if (!CustomProgressDialog.isShowingPd()) {
				TalkSGUtil.showPd(context, null, "Deleting Votes..", true,
						false);
			}
			final Runnable cleanUp = new Runnable() {
				public void run() {
					deletingSet.remove(pair);
					if (deletingSet.size() == 0) {
						// cancel pd
						TalkSGUtil.dismissDialog();
						// update the vote list
						UnackToken unackToken4Vote = new UnackToken();
						unackToken4Vote.setMain(UnackToken.VOTE);
						List<UnackToken> unackTokens4Vote = new ArrayList<UnackToken>();
						unackTokens4Vote.add(unackToken4Vote);
						EventBus.getDefault().post(unackTokens4Vote);
						mode.finish();
					}
				}
			};
			// Non-21 votes are deleted through a task_type 155 request with a handler created for
			// each vote. Type 21 votes are removed locally on an AsyncTask, reading the cid before
			// removing messages and then the vote.
			if (voteType != 21) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("task_type", 155);
				map.put("voteId", voteId);

				map.put("delRecipHandler",
						new AbstractHandler(context,
								new HashMap<String, Object>()) {
							@Override
							public void myHandleMessage(Message msg) {
								activity.runOnUiThread(cleanUp);
							}
						});
				new MessageProcessingTask(context).execute(map);
			} else {
				// asynchronized
				new AsyncTask<String, Void, List<BaseVoteThread>>() {

					@Override
					protected List<BaseVoteThread> doInBackground(
							String... params) {

						// voteId
						String voteId = params[0];

						// delete messages needs cid first
						EnVoteThread voteThread = enVoteHelper
								.getVoteThreadById(voteId);
						String cid = voteThread.getCid();
						enConversationHelper.removeMessagesByThreadId(cid);
						// delete vote itself.
						enVoteHelper.removeVoteAndOptionsById(voteId);

						activity.runOnUiThread(cleanUp);
						return null;
					}
				}.execute(voteId);
			}

		}

		return true;
	}

	/**
	 * reload the vote list when a vote unack token is received
	 * 
	 * @param unackTokens
	 */
	public void onEventMainThread(List<UnackToken> unackTokens) {
		// EventBus calls this on the main thread. Several VOTE tokens in one list cause only one
		// reload, and reset true makes updateVoteListUI set the adapter on the list again.
		boolean needRefresh = false;
		// on main thread
		for (UnackToken unackToken : unackTokens) {
			if (UnackToken.VOTE == unackToken.getMain()) {
				if (needRefresh == true)
					continue;

				VoteLoadingTask_.getInstance_(context).doInBackground(
						new UiCallBack<List<BaseVoteThread>>() {
							public void runOnUiThread(
									List<BaseVoteThread> threads) {
								updateVoteListUI(threads, true);
							}
						});
				needRefresh = true;
			}
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		TalkSGUtil.i("Refreshing list....");
		// Fetches pending items through TokTokUtil_ and stops the indicator when the handler gets
		// a message; the null check covers a fragment that has been detached by then.
		TokTokUtil_.getInstance_(context).getUnackWithPostProcess(context,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									mPullToRefreshAttacher.setRefreshComplete();
								}
							});
						}
					}
				});
	}
}
