/*
 * Lets the user compose a vote, either personal or enterprise, with a question, options,
 * recipients and a duration, and then either send it or keep it as a draft. The mode comes from
 * TalkSGCommonConstants.threadType, and it is read before the list header and footer are built,
 * because initUI only wires the enterprise-only views in Enterprise mode. The options live in the
 * adapter's list, and blank rows stand for empty slots. In Enterprise mode a handler keeps the
 * max-selection spinner as long as the option count. Sending and draft saving both build a
 * key/value map and hand it to MessageProcessingTask; sending uses task types 251/151 and drafts
 * use 302/301.
 */
package hello.talksg.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.adapter.ComposeNewVoteOptionsAdapter;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.handler.EnNewVoteHandler;
import hello.talksg.activity.handler.NewVoteHandler;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.MyFontEditText;
import hello.talksg.activity.ui.MyFontTextView;
import hello.talksg.activity.ui.SendToRecipientFragment;
import hello.talksg.activity.ui.SendToRecipientFragment_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.VoteOption;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnVoteOption;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.compose_new_vote)
public class EnComposeNewVoteActivity extends SampleBaseSherlockFragmentActivity
{

	/**
	 * Used both as the extra name sent to the duration picker and as the key its result is read
	 * back from in onActivityResult.
	 */
	private static final String KEY_DURATION_PICKER = "duration_picker";
	/**
	 * Limits the question counter and also caps the length of each option typed in the option
	 * dialog.
	 */
	public static final int MAX_ASK_LENGTH = 160;

	private AlertDialog alertDialog;

	private Context context;

	/**
	 * Set by updateMode and setMode from TalkSGCommonConstants.threadType; decides which recipient
	 * list, which task type and which extra fields are used.
	 */
	private Mode mode = Mode.Personal;
	/**
	 * Highest list position that may be clicked to edit or add an option; both modes set it to 20.
	 */
	private int maxOptionSize = 20;

	/**
	 * Number of options each participant may pick: spinner position plus one, so position 2 gives
	 * 3. It is 0 when nothing is selected, and validateInput lowers it to the count of filled
	 * options.
	 */
	private int maxSelec;
	/**
	 * Taken from en_vote_mode_array_value at the selected spinner position; it is 1 when nothing
	 * is selected.
	 */
	private int voteMode;
	private String[] maxSelectDefaultArr;
	private String[] voteModeArr;
	private String[] voteModeDescripArr;
	private String[] voteModeArrValues;
	private Handler optionChangedHandler;
	/**
	 * Backs the max-selection spinner; it starts with the resource defaults and
	 * changeMaxSelectCombo adds or removes entries so it follows the option count.
	 */
	private List<String> maxSelectList = new ArrayList<String>();
	private ArrayAdapter<String> maxSelecAdapter;
	private ArrayList<Contact> selectedContacts;
	private ArrayList<EnterpriseRecipient> selectedEnRecips;
	/**
	 * Non-null only when a draft was opened; doBack uses this to decide whether to ask before
	 * saving.
	 */
	private BaseVoteThread bvThread;
	@Bean
	protected VoteHelper voteHelper;
	@Bean
	protected EnVoteHelper enVoteHelper;
	@Bean
	protected ContactHelper contactHelper;
	@Bean
	protected EnConversationHelper enConvHelper;
	@Bean
	protected ComposeNewVoteOptionsAdapter mAdapter;
	@SystemService 
	protected LayoutInflater inflater;
	@ViewById(R.id.lv_compose_new_vote)
	protected ListView lvOptions;
	/**
	 * Id of a draft to reopen; when it is non-null, sendMessage also puts it in the map under
	 * "voteId".
	 */
	@Extra("vote_id")
	protected String voteId;
	@Extra("vote_type")
	protected int voteType;

	/**
	 * Defaults to one hour; it is replaced by a draft's positive duration or by the picker's
	 * result.
	 */
	private int durationInMinutes = 60;
	private MyFontEditText etAskQuestion;
    private MyFontTextView tvAskCount;
    private RelativeLayout rlDuration, rlMaxSelectInfo, rlPrivacySection,
    rlVoteModeInfo, rlMaxSelect, rlHideResultInfo;
    private View vMaxSelect;
    private Spinner spMaxSelection, spVoteMode;
    private CheckBox cbHideResult;
    private MyFontTextView tvDuration;
    private Button btnCreate;
    private SendToRecipientFragment sendToFragment;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The order matters: the views must exist before the init calls, and the spinners and their
	 * value arrays must be set up before a draft fills them. The send-to fragment comes last so
	 * that its arguments carry the recipients a draft loaded.
	 */
	@AfterViews
	protected void initAfterViews()
	{
		context = this;
		
		updateMode();
		initUI();
		
		initAsk();
		initOptions();
		initTime();
		initCreate();

		// Repeats the choice made in updateMode, but any threadType other than 1 falls to Personal
		// here; this also trims the options to maxOptionSize.
		setMode(TalkSGCommonConstants.threadType == 1 ? 
				Mode.Enterprise : Mode.Personal);
		if(mode == Mode.Enterprise)
		{
			initMaxSelection();
			initVoteMode();
		}
		
		if(voteId != null)
			initDraftVoteCompose();
		
		if(findViewById(R.id.send_to_frame) != null)
			initSendToFragment();
		
	}
	
	/**
	 * Fills the form from a stored vote. The question, a positive duration and the option texts
	 * are copied over; for personal votes the recipients come from the contact helper. For
	 * enterprise votes, max selection, hidden results and reply mode are restored from the vote
	 * and its conversation thread. If the conversation thread is missing, nothing after the
	 * question and duration is restored.
	 */
	private void initDraftVoteCompose()
	{
		String id = voteId;
		
		// 21: enterprise vote, 20: personal vote
		if(voteType == 21)
			bvThread = enVoteHelper.getVoteThreadById(id);
		else if(voteType == 20)
			bvThread = voteHelper.getVoteThreadById(id);
		
		if(bvThread.getQuestion() != null)
			etAskQuestion.setText(bvThread.getQuestion());

		if(bvThread.getDuration() > 0)
		{
			durationInMinutes = bvThread.getDuration();
			updateDuration();
		}
		
		final List<String> options = new ArrayList<String>();
		if(voteType == 20)
		{
			VoteThread vThread = (VoteThread)bvThread;
			List<VoteOption> optList = voteHelper.getVoteOptionsByVoteId(id);
			if(optList != null)
				for(VoteOption opt: optList)
					options.add(opt.getText());
			
			if(vThread.getGroupIds() != null && 
					vThread.getRecipients() != null)
			{
				selectedContacts = new ArrayList<>(
						contactHelper.shrinkGroupAndRecipientsKeepMyself(vThread.getGroupIds(),vThread.getRecipients()));
			}
		}
		else if(voteType == 21)
		{
			EnVoteThread envThread = (EnVoteThread)bvThread;
			EnConversationThread convThread = enConvHelper.getThreadById(envThread.getCid());
			if(envThread != null && convThread != null)
			{
				List<EnVoteOption> enOpts = enVoteHelper.getVoteOptionsByVoteId(id);
				if(enOpts != null)
					for(EnVoteOption enOpt: enOpts)
						options.add(enOpt.getText());
				
				// Grows the spinner before restoring maxSelec, so that a saved value above the
				// default entries has a row to select.
				if(options.size() > 3)
					changeMaxSelectCombo(options.size());
				
				if(convThread.getRecipients() != null)
					selectedEnRecips = convThread.getRecipients();
	
				maxSelec = envThread.getMaxSelec();
				if(maxSelec > 1)
				{
					final int savedMaxSelec = maxSelec;
					// Posted so it runs after the queued spinner growth.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							// Spinner row i holds the label for i+1 votes, so a saved maxSelec of
							// 5 selects row 4.
							spMaxSelection.setSelection(savedMaxSelec - 1);
						}
					});
				}
					
				if(envThread.getHideResults() == 1)
					cbHideResult.setChecked(true);
				
				// Finds the display row whose numeric value matches the conversation's reply mode;
				// if none matches, the spinner keeps its default.
				for(int i=0; i<voteModeArrValues.length; i++)
				{
					if(convThread.getReplyMode() == Integer.parseInt(voteModeArrValues[i]))
					{
						spVoteMode.setSelection(i);
						break;
					}
				}
			}
			else
			{
				return;
			}
		}

		// Drafts with no stored options keep the three blank rows from initOptions. Otherwise the
		// list is padded with blanks to at least three rows; for example, two saved options become
		// ["A", "B", ""].
		if(options.size() > 0)
		{
			while(options.size() < 3)
				options.add("");

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					mAdapter.setData(options);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		
		TalkSGUtil.d("initDraftVoteCompose()");
		
	}

	/**
	 * Puts the question field in a list header, so options start at list position 1. The duration
	 * row and the create button go in a footer below the options.
	 */
	private void initUI()
	{
		View headerView = inflater.inflate(R.layout.compose_new_vote_header, lvOptions, false);
		etAskQuestion = (MyFontEditText)headerView.findViewById(R.id.et_new_vote_ask);
		tvAskCount = (MyFontTextView)headerView.findViewById(R.id.tv_new_vote_ask_count);
		
		lvOptions.addHeaderView(headerView);
		
		View footerView;
		footerView =  inflater.inflate(R.layout.compose_new_vote_en_footer, lvOptions, false);
		rlDuration = (RelativeLayout)footerView.findViewById(R.id.rl_new_vote_duration);
		tvDuration = (MyFontTextView)footerView.findViewById(R.id.tv_new_vote_duration);
		btnCreate = (Button)footerView.findViewById(R.id.btn_new_vote_create);
		
		lvOptions.addFooterView(footerView);
		
		// setBackground needs API 16, so older devices use the older setBackgroundDrawable. Both
		// copy the list selector through its constant state, so the duration row gets its own
		// drawable instance.
		boolean versionBeforeJellyBean = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
		
		if(!versionBeforeJellyBean)
			setRlDurationBg();
		else
			rlDuration.setBackgroundDrawable(lvOptions.getSelector().getConstantState().newDrawable());
		
		// The enterprise-only views are only looked up and made visible in Enterprise mode; in
		// Personal mode those fields stay null.
		if(mode == Mode.Enterprise) 
		{
			rlMaxSelectInfo = (RelativeLayout)footerView.findViewById(R.id.rl_new_vote_max_selec_info);
			rlMaxSelect = (RelativeLayout)findViewById(R.id.rl_new_vote_max_selec);
			vMaxSelect = (View)findViewById(R.id.v_new_vote_sep_4);
			spMaxSelection = (Spinner)findViewById(R.id.sp_new_vote_max_selec);
			rlMaxSelectInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Any open info dialog is dismissed before a new one is shown, so only one
					// stays in alertDialog.
					alertDialog = (AlertDialog)TalkSGUtil.dismissAlertDialog(alertDialog);
					alertDialog = TalkSGUtil.showMessageDialog(context, "Max Selection Info", 
							"How many options can each participant vote?");
				}
			});
			rlPrivacySection = (RelativeLayout)findViewById(R.id.rl_new_vote_privacy_sec);
			rlVoteModeInfo = (RelativeLayout)footerView.findViewById(R.id.rl_new_vote_mode_info);
			spVoteMode = (Spinner)findViewById(R.id.sp_new_vote_mode);
			rlHideResultInfo = (RelativeLayout)footerView.findViewById(R.id.rl_new_vote_hide_result_info);
			cbHideResult = (CheckBox)findViewById(R.id.cb_new_vote_hide_result);
			
			rlVoteModeInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialog = (AlertDialog)TalkSGUtil.dismissAlertDialog(alertDialog);
					alertDialog = TalkSGUtil.createPopupDialogWithCustomView(alertDialog, context,
							TalkSGUtil.getVoteModeDialogView(context, voteModeArr, voteModeDescripArr),
							true, "Vote Privacy");
				}
			});
			
			rlHideResultInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					alertDialog = (AlertDialog)TalkSGUtil.dismissAlertDialog(alertDialog);
					alertDialog = TalkSGUtil.showMessageDialog(context, "Hide Vote Result Info", 
							"When this is on, vote results will be hidden from voters until the vote ends.");
				}
			});
			rlMaxSelect.setVisibility(View.VISIBLE);
			vMaxSelect.setVisibility(View.VISIBLE);
			rlPrivacySection.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hosts the recipient picker in send_to_frame and seeds it with whatever recipients a draft
	 * loaded. The fragment reports each change through the handler, which replaces both recipient
	 * lists.
	 */
	private void initSendToFragment()
	{
		sendToFragment = new SendToRecipientFragment_();
		sendToFragment = SendToRecipientFragment_.builder().build();
		FragmentManager fragmentMgr = getSupportFragmentManager();
		
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("selected_contact", selectedContacts);
		bundle.putParcelableArrayList("selected_en_contact", selectedEnRecips);
		bundle.putInt("next_activity", 3);
		sendToFragment.setArguments(bundle);
		
		Handler sendToChangedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle bundle = msg.getData();
				selectedContacts = bundle.getParcelableArrayList(
						"selected_contacts");
				selectedEnRecips = bundle.getParcelableArrayList(
						"selected_en_recips");
			}
		};
		sendToFragment.setSendToChangedHandler(sendToChangedHandler);
		try
		{
			fragmentMgr.beginTransaction().replace(R.id.send_to_frame, sendToFragment).commit();
		}
		catch(Exception e)
		{
			// If the fragment transaction throws, the error is logged and the app is restarted
			// instead of the exception being rethrown.
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(this);
		}
		
	}
	
	@TargetApi(16)
	private void setRlDurationBg()
	{
		rlDuration.setBackground(lvOptions.getSelector().getConstantState().newDrawable());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		// Handles the home button itself and returns false after starting the back flow.
		case android.R.id.home:
			doBack();
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void doBack()
	{
		/*
		 * Ask before saving only for a new vote.
		 * An opened draft is saved again without asking.
		 */
		if(bvThread == null && validForDraft())
		{
			// Yes saves and closes, and No closes without saving; both close the screen.
			new AlertDialog.Builder(context)
			.setTitle("Unsaved Changes")
			.setMessage("Save as draft?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					saveDraft();
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					finish();
				}
			})
			.create()
			.show();
		}
		else
		{
			if(bvThread != null)
				saveDraft();
			finish();
		}
	}
	
	/**
	 * Posts the save to the main looper, so it runs after the current callback returns; doBack
	 * calls finish right after this, and the posted code still reads the views then. The map
	 * matches the one sendMessage builds, but with the draft task types and without a result
	 * handler.
	 */
	private void saveDraft()
	{
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				TalkSGUtil.i("saveDraft!");
				
				String ask = etAskQuestion.getEditableText().toString();
				Map<String, Object> dataMap =  new HashMap<String, Object>();
				// Passing the id of the opened draft lets the task tell the new save apart from
				// the earlier one.
				if(bvThread != null)
					dataMap.put("voteId", bvThread.getId());
				if(mode == Mode.Enterprise)
				{
					dataMap.put("task_type", 302);
					dataMap.put("question", ask);
					dataMap.put("contacts", selectedEnRecips);
					dataMap.put("options", mAdapter.getData());
					dataMap.put("duration", durationInMinutes);
					dataMap.put("replyMode", voteMode);
					dataMap.put("maxSelection", maxSelec);
					dataMap.put("hideResults", 
							cbHideResult.isChecked() ? 1 : 0);
				}
				else
				{
					dataMap.put("task_type", 301);
					dataMap.put("question", ask);
					dataMap.put("contacts", selectedContacts);
					dataMap.put("options", mAdapter.getData());
					dataMap.put("duration", durationInMinutes);
				}
				
				MessageProcessingTask msgTask = new MessageProcessingTask(EnComposeNewVoteActivity.this)
				{
					protected void onPostExecute(Object result) 
					{
						// Once the task finishes, a VOTE token with the ENTERPRISE_VOTE sub-type
						// is posted on the default EventBus in both modes.
						UnackToken unackToken = new UnackToken();
					    unackToken.setMain(UnackToken.VOTE);
					    HashSet<Integer> unAckVoteSub = new HashSet<Integer>(1);
					    unAckVoteSub.add(UnackToken.ENTERPRISE_VOTE);
					    unackToken.setSub(unAckVoteSub);
					    
					    List<UnackToken> unAckList = new ArrayList<UnackToken>();
						unAckList.add(unackToken);
						EventBus.getDefault().post(unAckList);
					};
				};
				
				msgTask.execute(dataMap);
			}
		};
		
		handler.post(runnable);
	}

	/**
	 * Only threadType 0 or 1 changes the mode; any other value keeps the current one, which starts
	 * as Personal.
	 */
	private void updateMode()
	{
		switch(TalkSGCommonConstants.threadType) 
		{
		case 0:
			mode = Mode.Personal;
			break;
		case 1:
			mode = Mode.Enterprise;
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("unchecked")
	private void initAsk()
	{
		// The counter shows how many characters remain out of 160; for example, a 40-character
		// question shows 120.
		etAskQuestion.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{ }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) 
			{ }
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				String str = s.toString();
				tvAskCount.setText(String.valueOf(MAX_ASK_LENGTH - str.length()));
			}
		});
		// Copies the filters already on the field and adds NoLinkBreakFilter as the last one, so
		// filters set in the layout still apply.
		InputFilter [] oldFilters = etAskQuestion.getFilters();
        InputFilter [] newFilters = null;
        if(oldFilters != null)
        	newFilters = Arrays.copyOf(oldFilters, oldFilters.length + 1);
        else
        	newFilters = new InputFilter[1];
        newFilters[newFilters.length - 1] = new TalkSGUtil.NoLinkBreakFilter();
        etAskQuestion.setFilters(newFilters);
	}	

	@SuppressWarnings("unchecked")
	private void initOptions()
	{
		// Starts a new vote with three blank option rows; a reopened draft replaces them later.
		if(mAdapter.getData() == null)
		{
			List<String> mockOptions = new ArrayList<String>();
			mockOptions.add("");
			mockOptions.add("");
			mockOptions.add("");
			mAdapter.setData(mockOptions);
		}
		lvOptions.setItemsCanFocus(true);
		lvOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					final int position, long id) 
			{
				// Position 0 is the header, which holds no option.
				if(position < 1)
					return;
				// List position p edits data index p-1, and a position past the end of the data
				// appends a new option. With maxOptionSize 20, position 21 shows the limit dialog
				// instead.
				final List<String> currentData = mAdapter.getData();
				if(position > maxOptionSize)
				{
					 AlertDialog.Builder builder = new AlertDialog.Builder(EnComposeNewVoteActivity.this);
					 builder.setTitle("Max. options")
					 .setMessage("Maximum options reached")
					 .setPositiveButton("OK", new DialogInterface.OnClickListener()
					 {
						 @Override
						public void onClick(DialogInterface dialog, int which) 
						 {
							dialog.dismiss();
						 }
					 });
					 AlertDialog dialog = builder.create();
					 TalkSGUtil.showDialog(context, dialog);
					 return;
				}
				else
				{	
					AlertDialog.Builder builder = new AlertDialog.Builder(EnComposeNewVoteActivity.this);
					builder.setTitle("Option Text");
		            final EditText input = new EditText(EnComposeNewVoteActivity.this);
		            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_ASK_LENGTH),
		            new TalkSGUtil.NoLinkBreakFilter()});
		            input.setSelectAllOnFocus(true);
		            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		            if(position <= currentData.size())
		            	input.setText(currentData.get(position - 1));
		            builder.setView(input);
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		            {
		            	@Override
						public void onClick(DialogInterface dialog, int which) 
		            	{
		            		// The text is trimmed, so whitespace alone counts as empty and gets
		            		// the error dialog; the option is then left as it was.
		            		final String inputText = input.getText().toString().trim();
		            		if(inputText.length() > 0)
		            		{
		            			runOnUiThread(new Runnable()
		   					 	{
									@Override
									public void run()
									{
										
			            				// This click runs on the UI thread, so runOnUiThread runs
			            				// the update at once, before the handler message below is
			            				// sent.
			            				if(position <= currentData.size())
			            					currentData.set(position - 1, inputText);
			            				else
			            				{
			            					List<String> newList = new ArrayList<String>(currentData);
			            					newList.add(inputText);
			            					mAdapter.setData(newList);
			            				}
			            				mAdapter.notifyDataSetChanged();
									}
		   					 	});
		            			// The handler exists only in Enterprise mode; its message makes
		            			// the max-selection spinner match the new option count.
		            			if(optionChangedHandler != null)
		            				optionChangedHandler.sendMessage(new Message());
		            		}
		            		else
		            		{
		            			AlertDialog.Builder builder = new AlertDialog.Builder(EnComposeNewVoteActivity.this);
		            			builder.setTitle("Invalid Input Text");
		            			builder.setMessage("Option text cannot be empty");
		            			builder.setPositiveButton("OK", null);
		            			builder.show();
		            		}
						dialog.dismiss();
		            	}
		            });
		            builder.setNegativeButton("Cancel", null);
		            AlertDialog dialog = builder.create();
		            // Asks for the soft keyboard to show when the option dialog opens.
		            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		            dialog.show();
				}
			}
		});
		lvOptions.setAdapter(mAdapter);
	}
	
	private void initTime()
	{
		rlDuration.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The picker starts from the current duration and does not accept zero. Request
				// code 30003 is the one onActivityResult checks to read the result back.
				Intent durationPicker = DurationPickerActivity_.intent(EnComposeNewVoteActivity.this)
						.durationInMinutes(durationInMinutes)
						.zeroDurationAllowed(false)
						.allowYear(1)
						.activityResult(KEY_DURATION_PICKER)
						.get();
				startActivityForResult(durationPicker, 30003);
			}
		});
		updateDuration();
	}
	
	/**
	 * Fills the privacy spinner from en_vote_mode_array. The value, label and description arrays
	 * are indexed by the same position, and the label and description arrays also feed the info
	 * popup.
	 */
	private void initVoteMode()
	{
		ArrayAdapter<CharSequence> voteModeAdapter = 
				ArrayAdapter.createFromResource(this, 
						R.array.en_vote_mode_array,
						android.R.layout.simple_spinner_item);
		voteModeArrValues = getResources().getStringArray(R.array.en_vote_mode_array_value);
		voteModeArr = getResources().getStringArray(R.array.en_vote_mode_array);
		voteModeDescripArr = getResources().getStringArray(R.array.en_vote_mode_descrip_array);
		voteModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spVoteMode.setAdapter(voteModeAdapter);
		spVoteMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				TalkSGUtil.i("pos = " + position);
				voteMode = Integer.parseInt(voteModeArrValues[position]);
				// Mode value 2 turns off and locks the hide-results box; any other value unlocks
				// it but leaves it as it is.
				if(voteMode == 2)
				{
					cbHideResult.setChecked(false);
					cbHideResult.setEnabled(false);
				}
				else
					cbHideResult.setEnabled(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				voteMode = 1;
			}
		});
	}
	
	/**
	 * Seeds the max-selection spinner with the resource defaults and maps its position to
	 * maxSelec. It also creates the option-change handler and gives it to the adapter, so changes
	 * to the option count resize the spinner.
	 */
	private void initMaxSelection()
	{
		maxSelectDefaultArr = getResources().getStringArray(R.array.en_vote_max_selec);
		maxSelectList.addAll(Arrays.asList(maxSelectDefaultArr));
		maxSelecAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				maxSelectList);
		maxSelecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMaxSelection.setAdapter(maxSelecAdapter);
		spMaxSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				TalkSGUtil.i("pos = " + position);
				maxSelec = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				maxSelec = 0;
			}
		});
		optionChangedHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				int optionsCount = mAdapter.getData().size();
				changeMaxSelectCombo(optionsCount);
			}
		};
		mAdapter.setOptionChangedHandler(optionChangedHandler);
	}
	
	@UiThread
	protected void changeMaxSelectCombo(int optionsCount)
	{
		int currMaxSelecCount = maxSelectList.size();
		int defaultMaxSelecCount = maxSelectDefaultArr.length;
		
		if(optionsCount > currMaxSelecCount)
		{
			for(int i=currMaxSelecCount + 1; i<=optionsCount; i++)
			{
				String option = i + " vote" + (i > 1 ? "s" : ""); 
				maxSelectList.add(option);
			}
			maxSelecAdapter.notifyDataSetChanged();
		}
		else if(optionsCount < currMaxSelecCount && currMaxSelecCount > defaultMaxSelecCount)
		{
			for(int i=currMaxSelecCount; i>optionsCount; i--)
			{
				maxSelectList.remove(maxSelectList.get(i - 1));
			}
			maxSelecAdapter.notifyDataSetChanged();
		}
	}
			
	/**
	 * Disables the button after a valid tap so that repeated taps do not send twice; sendMessage's
	 * task enables it again when it finishes.
	 */
	private void initCreate()
	{
		btnCreate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(validateInput())
				{
					Button btnCreate = (Button)v;
					btnCreate.setEnabled(false);
					sendMessage();
				}
			}
		});
	}
	
	/**
	 * Builds the map for a send and runs it on MessageProcessingTask. Enterprise mode adds reply
	 * mode, max selection and the hidden-results flag, and each mode passes its own new-vote
	 * handler. When the task finishes, the activity closes.
	 */
	public void sendMessage()
	{
		TalkSGUtil.i("validated and sending vote!");
		
		String ask = etAskQuestion.getEditableText().toString();
		Map<String, Object> dataMap =  new HashMap<String, Object>();
		// Carries the draft id, so the sent vote is linked to the draft it came from.
		if(voteId != null)
			dataMap.put("voteId", voteId);
		if(mode == Mode.Enterprise)
		{
			dataMap.put("task_type", 251);
			dataMap.put("question", ask);
			dataMap.put("contacts", selectedEnRecips);
			dataMap.put("options", mAdapter.getData());
			dataMap.put("duration", durationInMinutes);
			dataMap.put("replyMode", voteMode);
			dataMap.put("maxSelection", maxSelec);
			dataMap.put("hideResults", 
					cbHideResult.isChecked() ? 1 : 0);
			dataMap.put("handler", new EnNewVoteHandler(this, 
					new HashMap<String, Object>()));
		}
		else
		{
			dataMap.put("task_type", 151);
			dataMap.put("question", ask);
			dataMap.put("contacts", selectedContacts);
			dataMap.put("options", mAdapter.getData());
			dataMap.put("duration", durationInMinutes);
			dataMap.put("handler", new NewVoteHandler(this, 
					new HashMap<String, Object>()));
		}
		
			
		MessageProcessingTask task = new MessageProcessingTask(EnComposeNewVoteActivity.this)
		{
			@Override
			protected void onPostExecute(Object result) 
			{
				btnCreate.setEnabled(true);
				moveToFragmentTab();
			}
		};
		
		task.execute(dataMap);
	}

	/**
	 * A null mode is treated as Personal. Options are trimmed to the new limit before the mode
	 * field changes.
	 */
	private void setMode(Mode newMode)
	{
		if(newMode == null)
			newMode = Mode.Personal;
		if(newMode == Mode.Enterprise)
			maxOptionSize = 20;
		else
			maxOptionSize = 20;
		trimVoteOptions();
		mode = newMode;
	}

	/**
	 * If the adapter holds more rows than maxOptionSize, only the first ones are kept; for
	 * example, 25 rows become 20, and a dialog reports the new size.
	 */
	private void trimVoteOptions()
	{
		final List<String> data = mAdapter.getData();
		if(data.size() > maxOptionSize)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					List<String> newList = new ArrayList<String>(
							data.subList(0, maxOptionSize));
					mAdapter.setData(newList);
					mAdapter.notifyDataSetChanged();
				}
			});
			
			int optionSize = maxOptionSize;
			
			new AlertDialog.Builder(this)
			.setTitle("Exceeded Max Option Size")
			.setMessage("Vote option size trimmed to " + optionSize + ".")
			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data)
	{
		// Only OK results are handled: 30003 is the duration picker, and 20001 is forwarded to the
		// send-to fragment.
		if(resultCode == RESULT_OK)
		{
			if(reqCode == 30003)
			{
				durationInMinutes = data.getIntExtra(KEY_DURATION_PICKER, 60);
				updateDuration();
			}
			else if(reqCode == 20001)
				sendToFragment.onActivityResult(reqCode, resultCode, data);
		}
		// The shared recipient collection is cleared after every result, including cancelled ones.
		EnRecipientCollectionSingleton.getInstance().clear();
	}

	/**
	 * A new vote counts as worth saving if it has a non-blank question, or else at least one
	 * recipient for the current mode or one non-blank option.
	 */
	private boolean validForDraft()
	{
		String question = etAskQuestion.getText().toString();
		
		if(question == null || question.trim().isEmpty())
		{
			/*
			 * Without a question, a recipient or a non-empty option
			 * is enough to keep a draft.
			 */
			if(mode == Mode.Enterprise)
			{
				if(selectedEnRecips != null && selectedEnRecips.size() > 0)
					return true;
			}
			else
			{
				if(selectedContacts != null && selectedContacts.size() > 0)
					return true;
			}
			
			for(String option: mAdapter.getData())
				if(option.trim().length() > 0)
					return true;
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Checks run in a fixed order: recipients, then question, then options. Only the first failure
	 * is shown, and it is kept in alertDialog.
	 */
	private boolean validateInput()
	{
		if(mode == Mode.Enterprise)
		{
			if(selectedEnRecips == null || selectedEnRecips.size() == 0)
			{
				alertDialog = TalkSGUtil.showMessageDialog(context,"Zero recipients","Select at least 1 person");
				return false;
			}
		}
		else
		{
			if(selectedContacts == null || selectedContacts.size() == 0)
			{
				alertDialog = TalkSGUtil.showMessageDialog(context,"Zero recipients","Select at least 1 person");
				return false;
			}
		}
		
		String question = etAskQuestion.getText().toString();
		if(question == null || question.trim().length() == 0)
		{
			alertDialog = TalkSGUtil.showMessageDialog(context,"Empty question","Question is required");
			return false;
		}
		
		List<String> options = new ArrayList<String>();
		List<String> allOptions = mAdapter.getData();
		// optionsCount starts at the row count and drops for each blank row, and the check fails
		// once it falls below 2. For example, ["A", "", ""] drops to 1 at the second blank.
		// Duplicates are compared trimmed and upper-cased, so "yes" and " YES" clash.
		boolean emptyOptionCheck = true, duplicationCheck = true;
		int optionsCount = allOptions.size();
		for(String option: allOptions)
		{
			String trimOption = option.trim().toUpperCase();
			if(trimOption.length() == 0)
			{
				optionsCount--;
				if(optionsCount < 2)
				{
					emptyOptionCheck = false;
					break;
				}
			}
			else if(options.contains(trimOption))
			{
				duplicationCheck = false;
				break;
			}
			else
				options.add(trimOption);
		}
		if(!emptyOptionCheck)
		{
			alertDialog = TalkSGUtil.showMessageDialog(context,"Invalid options","There must be at least 2 valid options");
			return false;
		}
		if(!duplicationCheck)
		{
			alertDialog = TalkSGUtil.showMessageDialog(context,"Invalid options","There should not be duplicate options");
			return false;
		}
		
		// If the loop finishes, optionsCount is the number of filled options, so a max selection
		// of 5 with 3 filled options becomes 3.
		if(maxSelec > optionsCount)
			maxSelec = optionsCount;
		
		return true;
	}


	private void moveToFragmentTab()
	{
		finish();
	}

	/**
	 * Shows the duration as text. 60 is shown as "60 minutes" and 1440 as "24 hours", not
	 * converted to the next unit. Other values split into days, hours and minutes; for example,
	 * 1500 gives "1 day 1 hour" and 90 gives "1 hour 30 minutes".
	 */
	private void updateDuration()
	{
		int hours = durationInMinutes / 60;
		int minutes = 0, days = 0;
		StringBuilder builder = new StringBuilder();
		if(durationInMinutes == 60)
		{
			minutes = 60;
			hours = 0;
		}
		else if(durationInMinutes == 1440)
		{
			hours = 24;
			minutes = 0;
		}
		else
		{
			minutes = durationInMinutes % 60;
			days = hours / 24;
			hours %= 24;
		}
		appendTimeComponent(builder, days, "day");
		appendTimeComponent(builder, hours, "hour");
		appendTimeComponent(builder, minutes, "minute");
		tvDuration.setText(builder.toString());
	}
	
	/**
	 * Zero parts are left out and other parts are joined with one space. A count of 1 keeps the
	 * unit singular, and any other count adds "s".
	 */
	private void appendTimeComponent(StringBuilder builder, int time, String unit)
	{
		if(time > 0)
		{
			if(builder.length() > 0)
				builder.append(" ");
			if(time == 1)
				builder.append(String.format("%d %s", time, unit));
			else
				builder.append(String.format("%d %ss", time, unit));
		}
	}
	
	/**
	 * Chosen from TalkSGCommonConstants.threadType: 0 gives Personal and 1 gives Enterprise.
	 */
	private enum Mode
	{
		Personal,
		Enterprise
	}
	
}
