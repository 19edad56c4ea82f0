/*
 * Shows one vote: its question, creator, a live countdown, the options with a pie chart of their
 * counts, and actions to add options, end the vote, open its chat, view participants or leave.
 * Each onResume loads the vote through EnVoteDetailLoadingTask and then its options through
 * EnVoteDetailOptionLoadingTask, feeding updateVoteDetail, updateMessageCounts and
 * updateVoteOptions, which share bvThread, unreadCount and the adapter data. The mode, taken from
 * voteType, picks the branch: 21 casts to the EnVoteThread and EnVoteOption types and their En
 * helpers, any other value to VoteThread and VoteOption. User actions put a task_type, the voteId
 * and pdHandler into a request map and run it through MessageProcessingTask, whose handlers redraw
 * options or dismiss the progress dialog. A Timer posts countdown text once a second to a
 * main-thread Handler until the end time passes or onStop cancels it.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import hello.talksg.R;
import hello.talksg.activity.adapter.VoteOptionListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnPollInfoHandler;
import hello.talksg.activity.handler.EnVoteEndHandler;
import hello.talksg.activity.handler.EnVoteVoteHandler;
import hello.talksg.activity.handler.NewVoteOptionHandler;
import hello.talksg.activity.handler.PollInfoHandler;
import hello.talksg.activity.handler.VoteVoteHandler;
import hello.talksg.activity.task.EnVoteDetailLoadingTask;
import hello.talksg.activity.task.EnVoteDetailLoadingTask_;
import hello.talksg.activity.task.EnVoteDetailOptionLoadingTask;
import hello.talksg.activity.task.EnVoteDetailOptionLoadingTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.activity.ui.PieChartView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteOption;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseResponder;
import hello.talksg.entity.message.PollInfoMessage;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@EActivity(R.layout.vote_detail)
public class EnVoteDetailActivity extends BaseSherlockActivity implements
		PullToRefreshAttacher.OnRefreshListener {

	public static final String BUNDLE_KEY_POLL_TYPE = "vote_obj";
	public static final String BUNDLE_KEY_POLL_ID = "vote_id";

	/**
	 * Bundle keys shared by TimeLeftTimerTask, which fills them on the timer thread, and
	 * timeLeftUpdateHandler, which reads them on the main thread.
	 */
	private static final String HANDLER_TIMER_COUNTDOWN_ENDED = "timer_cancelled";
	private static final String HANDLER_TIME_LEFT_STRING = "time_left";
	/**
	 * pdHandler reads this key. true shows the "Updating..." dialog, while false or a missing key
	 * (Bundle.getBoolean then returns false) dismisses it.
	 */
	public static final String HANDLER_KEY_PROGRESS_DIALOG = "pd";

	/**
	 * Created in initView on the main thread and handed to request maps, handler params and the
	 * adapter, so background work can toggle the progress dialog through messages.
	 */
	private Handler pdHandler;

	/**
	 * Receives one message per timer tick, sets tvTimeLeft, and tears the timer down when the tick
	 * reports the end.
	 */
	private Handler timeLeftUpdateHandler;

	@ViewById(R.id.elv_vote_detail)
	protected ExpandableListView elv;

	@Bean
	protected SingleHandlerThread shThread;

	@Bean
	protected VoteOptionListItemAdapter mAdapter;

	protected ImageView ivHeaderBar;

	@Bean
	protected ContactHelper contactHelper;

	@Bean
	protected EnContactHelper enContactHelper;

	@Bean
	protected ConversationHelper conversationHelper;

	@Bean
	protected EnConversationHelper encHelper;

	@Bean
	protected VoteHelper voteHelper;

	@Bean
	protected EnVoteHelper enVoteHelper;

	@Bean
	protected MessagingEngine engine;

	@SystemService
	protected LayoutInflater inflater;

	private uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher mPullToRefreshAttacher;

	private Button btnAddOption;
	private Button btnVoteEnd;

	private MyFontTextView tvQuestion;
	private MyFontTextView tvStarter;
	private PieChartView pcvChart;
	private MyFontTextView tvHideResult;
	private MyFontTextView tvMaxSelection;
	private MyFontTextView tvMultipleGroupsMsg;
	private MyFontTextView tvVoteMode;

	protected MyFontTextView tvTimeLeft;

	protected MyFontTextView tvUnreadBanner;

	/**
	 * Null until updateVoteDetail stores the loaded vote. doRefreshPoll, refreshPoll,
	 * doNotiClickEvent and the tail of updateVoteOptions check for null. goChat, viewInfo,
	 * viewParticipant and endVote read it directly.
	 */
	private BaseVoteThread bvThread;

	@Extra
	protected String voteId;

	@Extra
	protected int voteType;

	/**
	 * When true, the first load opens the chat if unread messages exist. doNotiClickEvent clears
	 * it once the counts are known.
	 */
	@Extra
	protected boolean isNotiClick = false;

	private Menu menu;

	private Context context;

	/**
	 * Holds voteType after setMode; the value 21 selects the EnVoteThread branch throughout.
	 */
	private int mode;
	private int maxOptionSize = 20;

	/**
	 * Null means the message counts have not loaded yet, and doNotiClickEvent waits until
	 * updateMessageCounts fills it.
	 */
	private Long unreadCount = null;

	/**
	 * Non-null only while a countdown runs. onStop and the end-of-countdown message cancel it and
	 * set it to null, so the next updateVoteDetail starts a new one.
	 */
	private Timer timeLeftTimer;
	/**
	 * Bound to the main looper, so the retry loop in doRefreshPoll runs on the UI thread. onStop
	 * and a failed load remove its pending callbacks.
	 */
	private final Handler refreshPollHandler = new Handler(Looper.getMainLooper());
	/**
	 * Written on the main thread in updateVoteDetail and read by TimeLeftTimerTask on the timer
	 * thread each second.
	 */
	private long createdTimeMillis;
	private long endTimeMillis;

	/**
	 * The one popup this screen keeps a reference to. Callers dismiss it through
	 * TalkSGUtil.dismissAlertDialog before replacing it, so popups do not stack.
	 */
	private AlertDialog alertDialog;

	/**
	 * Created once per branch in loadVoteOptionDetail and handed to the adapter when it is first
	 * filled.
	 */
	private AbstractHandler voteVoteHandler;

	/**
	 * Set only in the mode 21 branch of updateVoteOptions, by comparing my namespace id with the
	 * creator's contact id. In the other branch it stays false, so endVote returns at once.
	 */
	boolean isOwner = false;

	@AfterViews
	protected void initView() {
		// The header views do not exist yet, so tvMultipleGroupsMsg is null and only the mode is
		// stored. initUI calls setMode again once the views are found.
		setMode(voteType);

		context = this;

		// A no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread, so handleMessage may touch views.
		pdHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Boolean showPd = msg.getData().getBoolean(HANDLER_KEY_PROGRESS_DIALOG);

				if (showPd != null) {

					if (showPd.booleanValue()) {

						popUpPd();

					} else {

						dismissPd();
					}

				}
			}
		};

		timeLeftUpdateHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The text is either a "Closes in ..." string or "Vote closed", both built by
				// TimeLeftTimerTask.
				String timeLeftText = msg.getData().getString(
						HANDLER_TIME_LEFT_STRING);
				tvTimeLeft.setText(timeLeftText);

				// the "results hidden" notice no longer applies once the vote is closed
				if ("Vote closed".equals(timeLeftText)
						&& tvHideResult.getVisibility() == View.VISIBLE) {
					tvHideResult.setVisibility(View.GONE);
				}

				Boolean cancelled = msg.getData().getBoolean(
						HANDLER_TIMER_COUNTDOWN_ENDED);

				if (cancelled != null) {

					if (cancelled.booleanValue()) {

						// Ticks already queued before the cancel also carry the end flag. Only the
						// first finds a timer to cancel; the rest find null and only set the text
						// again.
						if (timeLeftTimer != null) {

							timeLeftTimer.cancel();
							timeLeftTimer.purge();
							timeLeftTimer = null;

							// Redraws the option list once the countdown reaches the end time.
							if (mAdapter != null) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
									}
								});
							}

						}

					}
				}
			}
		};

		mPullToRefreshAttacher = uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshAttacher
				.get(this);
		// A pull gesture on elv calls onRefreshStarted, which then calls refreshPoll.
		mPullToRefreshAttacher.addRefreshableView(elv, this);

		initUI();
	}

	/**
	 * Inflates the header and footer around the option list, finds their views and wires the click
	 * listeners. It runs once, from initView.
	 */
	private void initUI() {

		View lvHeader = inflater.inflate(R.layout.vote_detail_header, elv, false);

		tvQuestion = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_question);
		tvVoteMode = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_vote_mode);
		tvStarter = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_starter);
		tvMaxSelection = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_max_selection);
		tvHideResult = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_hide_result);

		pcvChart = (PieChartView) lvHeader.findViewById(R.id.pcv_vote_detail);

		tvMultipleGroupsMsg = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_multiple_groups_msg);

		tvUnreadBanner = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_unread_banner);

		ivHeaderBar = (ImageView) lvHeader
				.findViewById(R.id.iv_vote_detail_header);

		tvTimeLeft = (MyFontTextView) lvHeader
				.findViewById(R.id.tv_vote_detail_time_left);

		// poll detail header bar
		Drawable headerDrawable = getResources()
				.getDrawable(R.drawable.headingbar);
		// Alpha runs from 0 to 255, so 191 leaves the header bar about three quarters opaque.
		headerDrawable.setAlpha(191);
		ivHeaderBar.setImageDrawable(headerDrawable);

		// The adapter is set later, in updateVoteOptions, so the header is in place before
		// setAdapter is first called.
		elv.addHeaderView(lvHeader);

		// Only in mode 21 can a responder row be opened, and the listener reads the mode at setup
		// time.
		if (getMode() == 21) {
			elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent,
						View v, int groupPosition, int childPosition, long id) {

					EnVoteThread evThread = (EnVoteThread) bvThread;
					String myId = evThread.getCreator().getContactDuo().getContactId();

					// The tap is handled only when my id in the vote's namespace equals the
					// creator's contact id. Otherwise false is returned and the list keeps its
					// default handling.
					EnNameSpace eNs = enContactHelper.getEnterpriseNameSpace(evThread.getEid());
					if (eNs == null) {
						return false;
					}

					if (!eNs.getMyId().equals(myId)) {
						return false;
					}

					EnterpriseResponder er = (EnterpriseResponder) mAdapter.getChild(groupPosition, childPosition);

					// Responders whose getCorg() is 0 are not opened.
					if (er.getCorg() == 0) {
						return false;
					}

					EnVoteOption eo = (EnVoteOption) mAdapter.getGroup(groupPosition);
					String groupString = enContactHelper.translateEnRecipToString(er);
					String groupName = er.getName();
					String optionName = eo.getText();
					Long idForOption = eo.getId();

					// Opens EnVoteBrowseRecipActivity_ with the responder's name, its string form
					// from translateEnRecipToString, the option text and the option id.
					Intent i = EnVoteBrowseRecipActivity_.intent(EnVoteDetailActivity.this)
						.groupName(groupName)
						.groupString(groupString)
						.optionText(optionName)
						.idForOption(idForOption).get();
					startActivity(i);

					return true;
				}
			});
		} else {
			elv.setOnChildClickListener(null);
		}

		View lvFooter = inflater.inflate(R.layout.vote_detail_footer, elv, false);

		btnAddOption = (Button) lvFooter.findViewById(R.id.btn_vote_detail_add);
		btnVoteEnd = (Button) lvFooter.findViewById(R.id.btn_vote_detail_end);

		elv.addFooterView(lvFooter);

		// The question, the countdown and the unread banner all open the vote's chat through
		// goChat.
		tvQuestion.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				goChat();
			}
		});

		tvTimeLeft.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				goChat();
			}
		});

		tvUnreadBanner.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				goChat();
			}
		});

		btnAddOption.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				addOption();
			}
		});

		btnVoteEnd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				endVote();
			}
		});

		// Runs setMode again now that tvMultipleGroupsMsg exists, so its visibility matches the
		// mode stored in initView.
		setMode(getMode()); // updating the view for mode change

	}

	/**
	 * Prompts for a new option text and sends it through MessageProcessingTask. The branch depends
	 * on bvThread's own vote type, not on the mode. The request map and handler differ per branch,
	 * but both carry the voteId, the created option, pdHandler and the vote.
	 */
	private void addOption() {

		// Counts the options currently in the adapter and compares them with maxOptionSize. Either
		// way a dialog follows: a text prompt or a "Maximum options reached" notice.
		if (mAdapter.getData().size() <= maxOptionSize) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Option Text");

			final EditText input = new EditText(this);
			// Input is capped at 160 characters, and TalkSGUtil.NoLinkBreakFilter is applied as
			// well.
			input.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(160),
					new TalkSGUtil.NoLinkBreakFilter() });
			input.setSelectAllOnFocus(true);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			builder.setView(input);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Whitespace is trimmed first, so input made only of spaces counts as empty
					// and shows the "Invalid Input Text" dialog.
					String optionText = input.getText().toString().trim();

					if (optionText.length() > 0) {

						final Map<String, Object> requestObj = new HashMap<String, Object>();

						if (bvThread.getVoteType() == 21) {

							// Duplicates are checked, ignoring case, against the options stored
							// through the helper rather than the adapter list.
							// duplicateOptionTextDisplayed shows its own error dialog and returns
							// true, and then nothing is sent.
							List<EnVoteOption> options = enVoteHelper.getVoteOptionsByVoteId(voteId);

							// no duplicated option text is allowed
							if (!duplicateOptionTextDisplayed(options, optionText)) {

								EnVoteOption option = enVoteHelper.createVoteOption(voteId, optionText);

								// On success the option list is redrawn from the handler's
								// options; on failure only the progress dialog is dismissed.
								EnVoteVoteHandler enVoteVoteHandler = new EnVoteVoteHandler(EnVoteDetailActivity.this, requestObj) {

									@Override
									public void onPostExecute() {

										updateVoteOptions(getOptions());

										dismissPd();
									}

									@Override
									public void myHandleFailMessage(Message msg, boolean isTimeout) {

										dismissPd();
									}
								};

								// MessageProcessingTask reads the request from these keys. voteId
								// and pdHandler also go into the handler's params, so the handler
								// can reach them when the reply comes.
								requestObj.put("task_type", 253);
								requestObj.put("voteId", voteId);
								requestObj.put("option", option);
								requestObj.put("pdHandler", pdHandler);

								enVoteVoteHandler.getParams().put("voteId", voteId);
								enVoteVoteHandler.getParams().put("pdHandler", pdHandler);

								requestObj.put("envoHandler", enVoteVoteHandler);

								requestObj.put("vote", bvThread);

								new MessageProcessingTask(EnVoteDetailActivity.this).execute(requestObj);

							}

						} else {

							List<VoteOption> options = voteHelper.getVoteOptionsByVoteId(voteId);

							// no duplicated option text is allowed
							if (!duplicateOptionTextDisplayed(options, optionText)) {

								final VoteOption option = voteHelper.createVoteOption(voteId, optionText);

								// Unlike the mode 21 branch, no overrides are given here, so
								// redrawing after success is left to NewVoteOptionHandler itself.
								NewVoteOptionHandler voteOptionHandler = new NewVoteOptionHandler(EnVoteDetailActivity.this, requestObj);

								requestObj.put("task_type", 156);
								requestObj.put("voteId", voteId);
								requestObj.put("option", option);
								requestObj.put("pdHandler", pdHandler);

								voteOptionHandler.getParams().put("voteId", voteId);
								voteOptionHandler.getParams().put("pdHandler", pdHandler);

								requestObj.put("nvoHandler", voteOptionHandler);

								requestObj.put("vote", bvThread);

								new MessageProcessingTask(EnVoteDetailActivity.this).execute(requestObj);

							}

						}

					} else {

						AlertDialog.Builder inputValidationDialogBuilder = new AlertDialog.Builder(EnVoteDetailActivity.this);
						inputValidationDialogBuilder.setTitle("Invalid Input Text");
						inputValidationDialogBuilder.setMessage("Option text cannot be empty");
						inputValidationDialogBuilder.setPositiveButton("OK", null);
						inputValidationDialogBuilder.show();

					}

					// The input dialog closes in every case, including after the empty-text and
					// duplicate dialogs have been shown.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Cancel", null);
			AlertDialog alert = builder.create();
			
			// Opens the soft keyboard together with the dialog so the user can type at once.
			alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			alert.show();

		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Max. options")
					.setMessage("Maximum options reached")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});
			AlertDialog alert = builder.create();
			TalkSGUtil.showDialog(context, alert);

		}

	}

	/**
	 * Asks for confirmation, then sends an end request for this vote. The end button stays
	 * disabled until a failure re-enables it.
	 */
	private void endVote() {

		// Non-owners and already closed votes get no dialog at all.
		if (!isOwner) {
			return;
		}

		if (bvThread.isClosed()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirm to end the vote now? You will not be able to re-open the closed vote.");
		builder.setPositiveButton("End Vote Now", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);

				// The button is disabled while the request runs to stop repeat taps. Only the
				// failure path turns it back on, so after success it stays disabled.
				btnVoteEnd.setEnabled(false);

				Map<String, Object> requestObj = new HashMap<String, Object>();

				EnVoteEndHandler enVoteEndHandler = new EnVoteEndHandler(EnVoteDetailActivity.this, requestObj, voteId) {

					@Override
					public void myHandleFailMessage(Message msg, boolean isTimeout) {
						// A timeout re-enables the button without a message; any other failure
						// also shows "Vote End Failed".
						dismissPd();

						if (!isTimeout) {
							alertDialog = TalkSGUtil.showMessageDialog(context, "Vote End Failed", "Vote end process was failed, please try again.");
						}

						btnVoteEnd.setEnabled(true);
					}
				};

				Map<String, Object> requestObj1 = new HashMap<String, Object>();

				// Passed to the end handler as piHandler, so the poll info can be fetched after
				// the vote ends. Its own completion only dismisses the progress dialog.
				AbstractHandler pollinfoHandler = new EnPollInfoHandler(EnVoteDetailActivity.this, requestObj1) {

					@Override
					public void onPostExecute() {
						dismissPd();
					}
				};

				requestObj.put("task_type", 256);
				requestObj.put("voteId", voteId);
				requestObj.put("pdHandler", pdHandler);

				enVoteEndHandler.getParams().put("voteId", voteId);
				enVoteEndHandler.getParams().put("pdHandler", pdHandler);
				enVoteEndHandler.getParams().put("piHandler", pollinfoHandler);

				requestObj.put("envoHandler", enVoteEndHandler);
				requestObj.put("vote", bvThread);

				new MessageProcessingTask(EnVoteDetailActivity.this).execute(requestObj);
			}
		});
		builder.setNegativeButton("Cancel", null);

		AlertDialog alert = builder.create();
		alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		alert.show();
	}

	@UiThread
	public void updateVoteDetail(Map<String, Object> result) {

		if (result == null) {
			return;
		}

		bvThread = (BaseVoteThread) result.get("bvThread");

		// On the first load unreadCount is usually still null, so doNotiClickEvent returns and is
		// retried from updateMessageCounts. Otherwise, if shared text or an image is pending, the
		// chat opens right away.
		if (isNotiClick) {

			doNotiClickEvent();

		} else if (TalkSGCommonConstants.sharedText != null
				|| TalkSGCommonConstants.sharedImage != null) {

			goChat();

		}

		if (getMode() == 21) {

			EnVoteThread evThread = (EnVoteThread) bvThread;

			// eVoteDetailQuestion
			tvQuestion.setText(evThread.getQuestion());

			// eVoteDetailStarter
			StringBuilder sb = new StringBuilder();
			sb.append("By ");
			if (evThread.isMyself()) {
				sb.append("You");
			} else {
				sb.append(evThread.getCreator().getContactDuo().getName());
			}
			tvStarter.setText(sb.toString());

			// title bar
			if (evThread.getRecipients().size() > 1) {
				int numOfVoters = evThread.getRecipients().size();
				getSupportActionBar().setTitle("Voters (" + numOfVoters + ")");
			} else if (evThread.isMyself()) {
				getSupportActionBar().setTitle("You");
			} else {
				getSupportActionBar().setTitle(((EnterpriseResponder) evThread.getRecipients().get(0)).getName());
			}

			// eVoteDetailMaxSelection...
			if (evThread.getMaxSelec() > 0) {

				tvMaxSelection.setText(evThread.getMaxSelec()
						+ " choice"
						+ (evThread.getMaxSelec() > 1 ? "s" : "")
						+ " allowed.");
				tvMaxSelection.setVisibility(View.VISIBLE);

			}

			// displaying message before the vote ends
			if (evThread.getHideResults() == 1) {

				tvHideResult
						.setText("Results are hidden until vote ends.");
				tvHideResult.setVisibility(View.VISIBLE);

			}

			// hide the buttons if the vote is already closed
			if (evThread.isClosed()) {
				btnAddOption.setVisibility(View.GONE);
				btnVoteEnd.setVisibility(View.GONE);
			}

			if (mAdapter != null) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}

		} else {

			VoteThread voteThread = (VoteThread) bvThread;

			// eVoteDetailQuestion
			tvQuestion.setText(bvThread.getQuestion());

			// eVoteDetailStarter
			String starterDisplayName = contactHelper.getFirstDisplayNameByPhone(voteThread.getStarter());
			// The starter is stored as a phone value and shown as the first matching contact name.
			tvStarter.setText("By " + starterDisplayName);

			// title bar
			int recipSize = TalkSGUtil.countTokens(voteThread.getRecipients());
			if (recipSize > 1) {
				getSupportActionBar().setTitle("Voters (" + recipSize + ")");
			} else {
				getSupportActionBar().setTitle("You");
			}

		}

		if (bvThread != null) {
			createdTimeMillis = bvThread.getCreatedDate().getTime();
			// The duration is in minutes. For example, a duration of 90 adds 90 × 60 × 1000 =
			// 5,400,000 ms to the creation time.
			endTimeMillis = createdTimeMillis + (bvThread.getDuration() * 60L * 1000L);
		}

		// A running timer is kept, so repeated loads never start a second one. The new end time is
		// picked up on the next tick.
		if (timeLeftTimer == null) {
			timeLeftTimer = new Timer();
			timeLeftTimer.scheduleAtFixedRate(new TimeLeftTimerTask(), 0, 1000);
		}
	}

	@UiThread
	public void updateMessageCounts(Map<String, Object> result) {

		unreadCount = (Long) result.get("unreadCount");

		if (unreadCount == null) {
			unreadCount = Long.valueOf(0);
		}

		if (unreadCount > 0) {

			updateMenuMessageCount(unreadCount);

			// Chooses singular or plural: 1 gives "1 unread message", 5 gives "5 unread messages".
			if (unreadCount == 1) {
				tvUnreadBanner.setText(String.format("%d unread message", unreadCount));
			} else {
				tvUnreadBanner.setText(String.format("%d unread messages", unreadCount));
			}

			tvUnreadBanner.setVisibility(View.VISIBLE);

			if (isNotiClick) {

				doNotiClickEvent();

			}

		} else { // unreadCount <= 0

			// With nothing unread, -1 tells updateMenuMessageCount to use the plain chat icon when
			// the thread has messages, and 0 to use the empty one.
			Long msgCount = (Long) result.get("msgCount");

			if (msgCount > 0) {

				updateMenuMessageCount(-1);

			} else {

				updateMenuMessageCount(0);

			}

			tvUnreadBanner.setVisibility(View.GONE);

		}

	}

	/**
	 * Opens the chat once for a notification tap, and only after both the vote and the unread
	 * count are known. With unread messages it opens the chat and clears the flag. With none it
	 * only clears the flag. While either is missing it waits for the next call.
	 */
	private void doNotiClickEvent() {

		if (unreadCount == null) {
			return;
		}

		if (bvThread != null && unreadCount > 0) {

			goChat();
			isNotiClick = false;

		} else if (bvThread != null && unreadCount == 0) {

			isNotiClick = false;

		}

	}

	@UiThread
	public <T extends BaseVoteOption> void updateVoteOptions(List<T> options) {

		List<T> sortedOptions = sortedVoteOptionsByOrder(options);

		// sortedVoteOptionsByOrder returns null only for a null list, and then nothing on screen
		// changes.
		if (sortedOptions == null) {
			return;
		}

		boolean isAddOptionFlag = false;

		// The first call attaches the adapter to the list, together with the handlers it needs.
		// Later calls only swap its data.
		if (mAdapter.getData() == null) {

			mAdapter.setData((List) sortedOptions);
			mAdapter.setPdHandler(pdHandler);
			mAdapter.setVvHandler(voteVoteHandler);

			elv.setAdapter(mAdapter);

		} else {

			List<BaseVoteOption> orgOptions = mAdapter.getData();

			// Only a size change for the same vote sets the scroll flag, for example when 3 shown
			// options become 4.
			if (orgOptions != null
					&& orgOptions.size() > 0
					&& orgOptions.get(0).getVoteId().equals(voteId)
					&& orgOptions.size() != sortedOptions.size()) {

				TalkSGUtil.d("New option added, scrolling to bottom..");
				isAddOptionFlag = true;

			}

			mAdapter.setData((List) sortedOptions);

		}

		mAdapter.notifyDataSetChanged();

		if (isAddOptionFlag) {

			// The scroll is posted so it runs after the list has laid out the new group.
			elv.post(new Runnable() {

				@Override
				public void run() {

					elv.setSelection(mAdapter.getGroupCount() - 1);
				}
			});
		}

		// Buttons and the chart depend on the vote, so an options update that comes before the
		// vote has loaded stops here.
		if (bvThread == null) {
			return;
		}

		if (bvThread.getVoteType() == 21) {

			EnVoteThread enVoteThread = (EnVoteThread) bvThread;

			// The namespace comes from TsCacheHelper_ rather than enContactHelper. If none is
			// found, isOwner keeps its previous value.
			EnNameSpace eNs = (EnNameSpace) TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false).get(enVoteThread.getEid());
			if (eNs != null) {
				isOwner = eNs.getMyId().equals(enVoteThread.getCreator().getContactDuo().getContactId());
			}

			// Adding is offered to the owner or when the vote allows it, only while the vote is
			// open and fewer than 20 options exist.
			if ((isOwner || enVoteThread.isAddOptionsAllowed())
					&& !bvThread.isClosed()
					&& (sortedOptions.size() < 20)) {

				btnAddOption.setVisibility(View.VISIBLE);
				btnAddOption.setText(getAddOptionBtnLabel(20, sortedOptions.size()));

			} else {
				btnAddOption.setVisibility(View.GONE);
			}

			setVoteEndBtnVisibility(isOwner);

		} else {

			if (!bvThread.isClosed() && sortedOptions.size() < 20) {

				btnAddOption.setVisibility(View.VISIBLE);
				btnAddOption.setText(getAddOptionBtnLabel(20, sortedOptions.size()));

			} else {

				btnAddOption.setVisibility(View.GONE);

			}

		}

		// Builds a list sorted by count, highest first, by insertion that skips zero counts. Each
		// option goes before the first entry with a lower count, so equal counts keep their stored
		// order. For example, counts 3, 5, 3 give [3a], then [5, 3a], then [5, 3a, 3b].
		List<BaseVoteOption> sortedOptionsByCount = new ArrayList<BaseVoteOption>();
		for (BaseVoteOption so : sortedOptions) {

			if (so.getCount() == 0) {
				continue;
			}

			int k = 0;
			boolean flag = true;

			for (BaseVoteOption opt : sortedOptionsByCount) {
				if (opt.getCount() < so.getCount()) {
					flag = false;
					break;
				}

				k++;
			}

			if (flag) {
				sortedOptionsByCount.add(so);
			} else {
				sortedOptionsByCount.add(k, so);
			}

		}

		// The chart shows at most 5 slices. With 7 counted options of 9, 7, 5, 4, 3, 2, 1, the
		// slices are 9, 7, 5, 4 and "6 - Others" (3 + 2 + 1). With exactly 5 options there is no
		// "Others" slice.
		float[] numbers = new float[Math.min(5, sortedOptionsByCount.size())];
		String[] descriptions = new String[numbers.length];

		for (int i = 0; i < numbers.length; i++) {

			BaseVoteOption opt = sortedOptionsByCount.get(i);

			// Reached only at the last slot when more options remain. The loop then sums counts
			// from that slot to the end and stops.
			if (i >= numbers.length - 1
					&& sortedOptionsByCount.size() > numbers.length) {
				int sum = 0;
				for (int j = numbers.length - 1; j < sortedOptionsByCount
						.size(); j++) {
					BaseVoteOption k = sortedOptionsByCount.get(j);
					sum += k.getCount();
				}

				numbers[i] = sum;
				descriptions[i] = String.format("%d - %s", sum, "Others");
				break;
			}

			numbers[i] = opt.getCount();
			descriptions[i] = String.format("%d - %s", opt.getCount(),
					opt.getText());
		}

		pcvChart.setNumbers(numbers);
		pcvChart.setDescriptions(descriptions);

	}

	/**
	 * For example, 4 current options with a limit of 20 gives "Add Option 5 (max 20)".
	 */
	private String getAddOptionBtnLabel(int optionLimit, int currentCount){
		return "Add Option " + (currentCount + 1) + " (max " + optionLimit + ")";
	}

	/**
	 * Sets the chat menu icon for a count. The menu is null until onCreateOptionsMenu runs, and
	 * calls made before then are dropped.
	 */
	private void updateMenuMessageCount(long unreadCount) {

		if (menu == null) {
			return;
		}

		MenuItem mi;

		if (getMode() == 21) {
			mi = menu.findItem(R.id.mi_en_vote_detail_chat);
		} else {
			mi = menu.findItem(R.id.mi_vote_detail_chat);
		}

		// -1 selects the plain chat icon, 0 to 9 have their own icons, and any other value falls
		// to btn_chatmore.
		switch ((int) unreadCount) {
		case -1:
			mi.setIcon(R.drawable.btn_chat);
			break;
		case 0:
			mi.setIcon(R.drawable.btn_chat0);
			break;
		case 1:
			mi.setIcon(R.drawable.btn_chat1);
			break;
		case 2:
			mi.setIcon(R.drawable.btn_chat2);
			break;
		case 3:
			mi.setIcon(R.drawable.btn_chat3);
			break;
		case 4:
			mi.setIcon(R.drawable.btn_chat4);
			break;
		case 5:
			mi.setIcon(R.drawable.btn_chat5);
			break;
		case 6:
			mi.setIcon(R.drawable.btn_chat6);
			break;
		case 7:
			mi.setIcon(R.drawable.btn_chat7);
			break;
		case 8:
			mi.setIcon(R.drawable.btn_chat8);
			break;
		case 9:
			mi.setIcon(R.drawable.btn_chat9);
			break;
		default:
			mi.setIcon(R.drawable.btn_chatmore);
			break;
		}

	}

	private void popUpPd() {

		// Skips the call while a progress dialog is already showing, so repeated show messages do
		// not stack dialogs.
		if (!CustomProgressDialog.isShowingPd()) {
			TalkSGUtil.showPd(context, null, "Updating...", true, false);
		}

	}

	private void dismissPd() {

		TalkSGUtil.dismissDialog();

	}

	@Override
	protected void onStart() {
		super.onStart();

		TalkSGUtil.i("enVoteDetail, onStart");

		// Starts the retry loop that refreshes the poll once the vote has loaded.
		doRefreshPoll();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the vote on every resume, so changes made on other screens show when the user
		// returns.
		loadVoteDetail();

	}

	protected void doRefreshPoll() {

		// Retries every 500 ms while bvThread is null and the screen is started. onStart runs before onResume
		// begins loading, so the first attempts usually find nothing. refreshPoll runs once, after
		// the detail has loaded.
		refreshPollHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (bvThread != null) {

					refreshPoll();

				} else {

					doRefreshPoll();

				}

			}
		}, 500);

	}

	/**
	 * Shows the label for a mode value and makes it open a popup that lists all modes with their
	 * descriptions.
	 */
	private void setVoteModeLabel(String voteModeNo) {

		final Context context = this;

		final String[] voteModeArr = context.getResources().getStringArray(R.array.en_vote_mode_array);
		final String[] voteModeDescripArr = context.getResources().getStringArray(R.array.en_vote_mode_descrip_array);

		String[] replyModeValueArr = context.getResources().getStringArray(R.array.en_vote_mode_array_value);
		List<String> replyModeValueList = Arrays.asList(replyModeValueArr);

		// The value is looked up in en_vote_mode_array_value, and its position indexes the label
		// array. The value array and en_vote_mode_array must therefore list modes in the same
		// order.
		int replyModeValue = replyModeValueList.indexOf(voteModeNo);

		String textLabel = voteModeArr[replyModeValue];

		tvVoteMode.setText(textLabel + " ");

		tvVoteMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);

				alertDialog = TalkSGUtil.createPopupDialogWithCustomView(alertDialog, context, TalkSGUtil.getVoteModeDialogView(context, voteModeArr, voteModeDescripArr), true, "Vote Privacy");

			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();

		TalkSGUtil.i("voteDetail, onStop");

		// Drops any pending retry from doRefreshPoll and stops the countdown. onStart and onResume
		// start both again.
		refreshPollHandler.removeCallbacksAndMessages(null);

		if (timeLeftTimer != null) {

			timeLeftTimer.cancel();
			timeLeftTimer.purge();
			timeLeftTimer = null;

		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Records the current time as the last read time of this vote each time the screen leaves
		// the foreground.
		if (getMode() == 21) {
			enVoteHelper.updateLastReadForVote(voteId,
					DateUtil.getCurrentDate());
		} else {
			voteHelper.updateLastReadForVote(voteId,
					DateUtil.getCurrentDate());
		}

	}

	private int getMode() {

		return mode;
	}

	/**
	 * Stores the mode and, once the header exists, shows tvMultipleGroupsMsg only in mode 21. Both
	 * branches set maxOptionSize to 20.
	 */
	private void setMode(int m) {

		if (tvMultipleGroupsMsg != null) {
			if (m == 21) {
				tvMultipleGroupsMsg.setVisibility(View.VISIBLE);
				maxOptionSize = 20;
			} else {
				tvMultipleGroupsMsg.setVisibility(View.GONE);
				maxOptionSize = 20;
			}
		}

		this.mode = m;
	}

	/**
	 * Puts each option in the slot its 1-based order gives, then drops empty slots. For example,
	 * orders 2, 1, 3 come out as the options with orders 1, 2, 3. An order above the list size is
	 * logged and dropped, so orders 1, 2, 5 leave two options. Two options with the same order
	 * keep only the later one.
	 */
	private <T extends BaseVoteOption> List<T> sortedVoteOptionsByOrder(
			List<T> options) {

		if (options == null) {
			return null;
		}

		List<T> newOptions = new ArrayList<T>(options.size());
		T[] sortedOptions = (T[]) new BaseVoteOption[options.size()];

		for (T option : options) {

			if (option.getOrder() > options.size()) {
				TalkSGUtil.e("EnVoteDetailActivity: Invalid order: "
						+ option.getOrder());
				continue; // drop item with invalid order
			}

			sortedOptions[option.getOrder() - 1] = option;

		}

		for (T so : sortedOptions) {

			if (so != null) {
				newOptions.add(so);
			}

		}

		return newOptions;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		if (getMode() == 21) {
			inflater.inflate(R.menu.en_vote_detail_menu, menu);
		} else {
			inflater.inflate(R.menu.vote_detail_menu, menu);
		}

		// Kept for updateMenuMessageCount, which changes the chat icon later.
		this.menu = menu;

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The two chat item ids share one branch, because the menu resource differs by mode.
		switch (item.getItemId()) {

		case R.id.mi_vote_detail_chat:
		case R.id.mi_en_vote_detail_chat:
			goChat();
			return true;

		case R.id.mi_en_vote_detail_info:
			viewInfo();
			return true;

		case R.id.mi_vote_detail_participant:
			viewParticipant();
			return true;

		case R.id.mi_vote_detail_leave:
			leaveConversation();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the vote's conversation, passing the thread id, the vote id, parent type 21 or 20, the
	 * creator and the current unread count. Results come back to onActivityResult under request
	 * code 10004.
	 */
	protected void goChat() {

		Intent chatIntent = null;

		if (getMode() == 21) {

			long enUc = encHelper.getUnreadCountForThreadId(bvThread.getCid());
			chatIntent = ConversationListActivity_.intent(this).threadIdStr(bvThread.getCid().toString()).parentIdStr(bvThread.getId().toString()).parentType(21).parentCreator(((EnVoteThread) bvThread).getCreator().getContactId()).unreadMsgCount(enUc).get();

		} else {

			long unreadCount = conversationHelper.getUnreadCountForThreadId(bvThread.getCid());
			chatIntent = ConversationListActivity_.intent(this).threadIdStr(bvThread.getCid().toString()).parentIdStr(bvThread.getId().toString()).parentType(20).parentCreator(((VoteThread) bvThread).getStarter()).unreadMsgCount(unreadCount).get();

		}

		startActivityForResult(chatIntent, 10004);

	}

	protected void viewInfo() {

		Intent i = null;

		// Both branches pass the thread id. Mode 21 opens EnConversationInfoActivity_ with
		// parent_type 21, and the other mode opens ConversationInfoActivity_.
		if (getMode() != 21) {
			i = new Intent(this, ConversationInfoActivity_.class);
			i.putExtra("thread_id", bvThread.getCid().toString());
		} else {
			i = new Intent(this, EnConversationInfoActivity_.class);
			i.putExtra("parent_type", 21);
			i.putExtra("thread_id", bvThread.getCid().toString());
		}

		startActivity(i);

	}

	protected void viewParticipant() {

		// Mode 21 passes only the thread id. The other mode also passes the vote id as parent_id
		// and parent_type 20.
		if (getMode() == 21) {

			startActivity(EnConversationInfoActivity_.intent(this).threadIdStr(bvThread.getCid().toString()).get());

		} else {

			Intent i = new Intent(this, ConversationInfoActivity_.class);
			i.putExtra("thread_id", bvThread.getCid().toString());
			i.putExtra("parent_id", bvThread.getId().toString());
			i.putExtra("parent_type", 20);
			startActivity(i);

		}

	}

	/**
	 * After confirmation, sends a request with task_type 155 for this vote. Only a "SUCCESS"
	 * reply, in any letter case, sends the user to the home screen; other replies leave the screen
	 * as it is.
	 */
	protected void leaveConversation() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle("Exit Confirmation")
			.setMessage("Confirm to leave group?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					Map<String, Object> requestObj = new HashMap<String, Object>();
					requestObj.put("task_type", 155);
					requestObj.put("voteId", voteId);

					AbstractHandler delRecipHandler = new AbstractHandler(EnVoteDetailActivity.this, new HashMap<String, Object>()) {

						@Override
						public void myHandleMessage(Message msg) {

							if (getResponseData().equalsIgnoreCase(
									"SUCCESS")) {

								TalkSGUtil.i("delRecip result is success.");
								TalkSGUtil.showHomeActivity(context,
										String.valueOf(1),
										false);

							}

						}

					};

					requestObj.put("delRecipHandler", delRecipHandler);

					new MessageProcessingTask(EnVoteDetailActivity.this).execute(requestObj);

					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();

				}
			});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onRefreshStarted(View view) {

		// Called by the pull-to-refresh attacher when the user pulls the list down.
		refreshPoll();

	}

	/**
	 * Asks the messaging engine for fresh poll info. Each path ends the pull-to-refresh indicator,
	 * either at once when nothing can be sent or from the reply handler's onPostExecute.
	 */
	protected void refreshPoll() {

		if (bvThread == null) {
			mPullToRefreshAttacher.setRefreshComplete();
			return;
		}

		if (bvThread.getVoteType() == 21) {

			EnVoteThread enVoteThread = (EnVoteThread) bvThread;
			EnNameSpace eNs = enContactHelper.getEnterpriseNameSpace(enVoteThread.getEid());
			// Without a namespace for the vote's eid there is no sender id, so the refresh ends
			// without sending.
			if (eNs == null) {
				mPullToRefreshAttacher.setRefreshComplete();
				return;
			}

			EnPollInfoMessage msg = new EnPollInfoMessage();
			msg.setRefId(enVoteThread.getId());
			msg.setCreator(enVoteThread.getCreator().getContactDuo().getContactId());
			msg.setType(0);
			msg.setEid(enVoteThread.getEid());
			msg.setSender(eNs.getMyId());

			EnPollInfoHandler pollInfoHandler = new EnPollInfoHandler(context, new HashMap<String, Object>()) {

				@Override
				public void onPostExecute() {

					mPullToRefreshAttacher.setRefreshComplete();

				}
			};

			engine.addMessage(msg, pollInfoHandler);

		} else {

			VoteThread vThread = (VoteThread) bvThread;

			PollInfoMessage msg = new PollInfoMessage();
			msg.setRefId(vThread.getId());
			msg.setCreator(vThread.getStarter());
			msg.setType(0);

			PollInfoHandler pollInfoHandler = new PollInfoHandler(context, new HashMap<String, Object>()) {

				@Override
				public void onPostExecute() {

					// The indicator is ended through runOnUiThread, because onPostExecute here may
					// run off the main thread.
					EnVoteDetailActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							mPullToRefreshAttacher.setRefreshComplete();

						}
					});

				}
			};

			engine.addMessage(msg, pollInfoHandler);

		}

	}

	/**
	 * Reacts to the first token that is a VOTE and names this vote, by id or by its conversation
	 * id. A token from EnVoteVoteHandler only refreshes the poll; any other reloads the whole
	 * vote. Later tokens in the list are ignored.
	 */
	public void onEventMainThread(List<UnackToken> messages) {

		for (UnackToken ut : messages) {

			if (UnackToken.VOTE == ut.getMain() && (voteId.equals(ut.getRefId()) || (bvThread != null && ut.getRefId().equals(bvThread.getCid())))) {

				if (EnVoteVoteHandler.class.getName().equals(ut.getUnackId())) {

					refreshPoll();

				} else {

					loadVoteDetail();

				}

				break;

			}
		}

	}

	/**
	 * Shows a loading dialog and runs the load task. On success it updates the header and then
	 * loads the options, so bvThread is set before updateVoteOptions needs it. A null result
	 * cancels the pending refresh retries. The dialog closes either way.
	 */
	private void loadVoteDetail() {

		TalkSGUtil.showPd(this, "Loading", "Loading vote information. Please wait.");

		EnVoteDetailLoadingTask enVoteDetailLoadingTask = EnVoteDetailLoadingTask_.getInstance_(this);
		enVoteDetailLoadingTask.setVoteId(voteId);
		enVoteDetailLoadingTask.setVoteType(voteType);
		enVoteDetailLoadingTask.setContext(this);
		enVoteDetailLoadingTask.doInBackground(new UiCallBack<Map<String,Object>>() {

			@Override
			public void runOnUiThread(Map<String, Object> result) {
				if (result != null) {
					updateVoteDetail(result);
					loadVoteOptionDetail();
				} else {
					refreshPollHandler.removeCallbacksAndMessages(null);
				}

				TalkSGUtil.dismissDialog();
			}
		});
	}

	/**
	 * Loads the options and message counts for the current mode, then sets up voteVoteHandler for
	 * that mode. Only the mode 21 result also sets the vote mode label from replyMode.
	 */
	private void loadVoteOptionDetail() {
		if (getMode() == 21) {

			EnVoteDetailOptionLoadingTask enVoteDetailOptionLoadingTask = EnVoteDetailOptionLoadingTask_.getInstance_(this);
			enVoteDetailOptionLoadingTask.setVoteId(voteId);
			enVoteDetailOptionLoadingTask.setVoteType(21);
			enVoteDetailOptionLoadingTask.doInBackground(new UiCallBack<Map<String,Object>>() {

				@Override
				public void runOnUiThread(Map<String, Object> result) {
					if (result != null) {
						TalkSGUtil.longInfo("VoteDetailActivity EnVoteDetailOptionLoadingTask end.");
						setVoteModeLabel(String.valueOf(result.get("replyMode")));
						updateMessageCounts(result);
						updateVoteOptions((List) result.get("optionList"));
					}
				}
			});

			// The existing handler is reused unless it is missing or of the other type, so
			// repeated resumes do not create new ones.
			if (voteVoteHandler == null || !(voteVoteHandler instanceof EnVoteVoteHandler)) {
				voteVoteHandler = new EnVoteVoteHandler(EnVoteDetailActivity.this, new HashMap<String, Object>()) {

					@Override
					public void onPostExecute() {

						updateVoteOptions(getOptions());

						dismissPd();
					}

					@Override
					public void myHandleFailMessage(Message msg, boolean isTimeout) {

						dismissPd();
					}
				};
			}
		} else {

			EnVoteDetailOptionLoadingTask enVoteDetailOptionLoadingTask = EnVoteDetailOptionLoadingTask_.getInstance_(this);
			enVoteDetailOptionLoadingTask.setVoteId(voteId);
			enVoteDetailOptionLoadingTask.setVoteType(20);
			enVoteDetailOptionLoadingTask.doInBackground(new UiCallBack<Map<String,Object>>() {

				@Override
				public void runOnUiThread(Map<String, Object> result) {
					if (result != null) {
						TalkSGUtil.i("loadVoteOptionDetail EnVoteDetailOptionLoadingTask end.");
						updateMessageCounts(result);
						updateVoteOptions((List) result.get("optionList"));
					}
				}
			});

			if (voteVoteHandler == null || !(voteVoteHandler instanceof VoteVoteHandler)) {
				voteVoteHandler = new VoteVoteHandler(this, new HashMap<String, Object>()) {

					@Override
					public void onPostExecute() {

						// A reply without options is logged and leaves the list unchanged, but the
						// progress dialog still closes.
						if (getOptions() != null) {
							updateVoteOptions(getOptions());
						} else {
							TalkSGUtil.w("EnVoteDetailActivity.onPostExecute(): this.getOptions() is null!");
						}

						dismissPd();
					}
				};
			}
		}
	}

	/**
	 * Shows the end button only to the owner of an open vote.
	 */
	private void setVoteEndBtnVisibility(boolean isOwner) {

		if (isOwner && !bvThread.isClosed()) {
			btnVoteEnd.setVisibility(View.VISIBLE);
		} else {
			btnVoteEnd.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns true and shows an "Invalid Options" dialog when any option's text equals newText,
	 * ignoring case.
	 */
	private <T extends BaseVoteOption> boolean duplicateOptionTextDisplayed(List<T> options, String newText) {

		for (T opt : options) {

			if (opt.getText().equalsIgnoreCase(newText)) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("Invalid Options")
					.setMessage("There should not be duplicate options")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				return true;
			}

		}

		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to the chat opened by goChat returning result code 90003. A non-empty
		// "message" extra is shown as a popup.
		if(requestCode == 10004
				&& resultCode == 90003){

			String message = data.getStringExtra("message");
			if(message != null && !message.isEmpty()){
				showSpinOffChatPopup(message);
			}

		}

	}

	/**
	 * The popup comes about a second later. The Handler is created here on the main thread, so its
	 * handleMessage, which shows the dialog, runs there.
	 */
	protected void showSpinOffChatPopup(final String message) {
		startBackgroundThread(new Handler(){
			@Override
			public void handleMessage(Message msg) {
				alertDialog = TalkSGUtil.showMessageDialog(context, "Follow Up Chat", message);
			}

		});
	}

	/**
	 * The annotation runs this on a background thread after a 1000 ms delay, and the message then
	 * goes back to the handler's thread.
	 */
	@Background(delay = 1000)
	protected void startBackgroundThread(Handler handler){
		handler.sendMessage(new Message());
	}

	/**
	 * Runs on the Timer's thread once a second. It works out the time left from endTimeMillis and
	 * sends the text, plus an end flag when no time is left, to timeLeftUpdateHandler instead of
	 * touching views.
	 */
	class TimeLeftTimerTask extends TimerTask {

		@Override
		public void run() {

			Calendar currentCalendar = Calendar.getInstance();
			// Clearing the milliseconds drops the current second's fraction before the
			// subtraction.
			currentCalendar.set(Calendar.MILLISECOND, 0);

			long timeRemainingMillis = endTimeMillis - currentCalendar.getTimeInMillis();

			Bundle bundle = new Bundle();

			if (timeRemainingMillis > 0) {

				// contains the remaining time in seconds
				int timeRemaining = (int) (timeRemainingMillis / 1000);

				int timeRemainingMin = timeRemaining / 60;
				int timeRemainingSec = timeRemaining % 60;

				int days = 0;
				int hours = 0;
				int minutes = 0;

				// Exactly 60 minutes left shows "60m" instead of "1h", and exactly 1440 shows
				// "24h" instead of "1d". Otherwise, for example, 93,784 s gives 1563 min and 4 s,
				// which is 26 h and 3 m, so "Closes in 1d 2h 3m 4s".
				if (timeRemainingMin == 60) {

					days = 0;
					hours = 0;
					minutes = 60;

				} else if (timeRemainingMin == (60 * 24)) {

					days = 0;
					hours = 24;
					minutes = 0;

				} else {

					minutes = timeRemainingMin % 60;

					int timeRemainingHr = timeRemainingMin / 60;
					days = timeRemainingHr / 24;
					hours = timeRemainingHr % 24;

				}

				StringBuilder timeLeftStringBuilder = new StringBuilder();

				timeLeftStringBuilder.append("Closes in");

				// Zero parts are left out, so 3,600 s that are not a special case would print
				// fewer units, and a remainder below one second prints only "Closes in".
				if (days > 0) {
					timeLeftStringBuilder.append(String.format(" %dd", days));
				}

				if (hours > 0) {
					timeLeftStringBuilder.append(String.format(" %dh", hours));
				}

				if (minutes > 0) {
					timeLeftStringBuilder.append(String.format(" %dm", minutes));
				}

				if (timeRemainingSec > 0) {
					timeLeftStringBuilder.append(String.format(" %ds", timeRemainingSec));
				}

				String timeLeftString = timeLeftStringBuilder.toString();

				bundle.putString(HANDLER_TIME_LEFT_STRING, timeLeftString);

			} else {

				// At or past the end time the text switches to "Vote closed" and the end flag is
				// set, which makes the handler cancel this timer.
				bundle.putString(HANDLER_TIME_LEFT_STRING, "Vote closed");
				bundle.putBoolean(HANDLER_TIMER_COUNTDOWN_ENDED, true);

			}

			Message msg = new Message();
			msg.setData(bundle);

			timeLeftUpdateHandler.sendMessage(msg);

		}

	}

}
