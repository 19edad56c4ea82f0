/*
 * Shows the participants of one conversation, or of a parent item when a parent id is passed, and
 * lets the user open a contact, add participants, leave, browse media or email an export of the
 * messages. Extras are copied in afterInject; initViews then builds the footer and, when a thread
 * id exists, creates both result handlers and starts loadRecip. loadRecip works in the background
 * and hands a sorted contact list to updateUI on the UI thread, which stores it in contactList,
 * the list that item clicks and the add-participant picker read. Adding or leaving queues a
 * MessageProcessingTask carrying the matching handler; a successful add reloads the list, and a
 * successful leave opens the home screen.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.csvreader.CsvWriter;

import hello.talksg.R;
import hello.talksg.activity.adapter.ConversationInfoParticipantListItemAdapter;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.ExportHandler;
import hello.talksg.activity.task.LoadVoteRecipTask_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.ScrollDisabledListView;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.message.SendEmailMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.conversation_info)
public class ConversationInfoActivity extends BaseSherlockActivity
{

	/**
	 * Kept as a field so anonymous listeners and runnables below can reach the activity, where
	 * this would mean the inner object.
	 */
	Context context = this;

	/**
	 * Null until the first load or picker result arrives; clickOnContact indexes into it by list
	 * position and addParticipant passes it as the preselected contacts.
	 */
	private ArrayList<Contact> contactList;

	/**
	 * Both stay null when the matching extra is missing; a non-null parentId switches loading,
	 * adding and leaving to the parent path.
	 */
	private String threadId;
	private String parentId;

	/**
	 * Created only when threadId is non-null, so the add and leave tasks get a null handler
	 * otherwise.
	 */
	private AbstractHandler addRecipHandler;
	private AbstractHandler delRecipHandler;

	@Extra("thread_id")
	protected String threadIdStr;

	@Extra("parent_id")
	protected String parentIdStr;

	/**
	 * Stays 0 when the extra is absent; only the value 20 selects a branch in this class.
	 */
	@Extra("parent_type")
	protected int parentType;

	@Bean
	protected ConversationHelper conversationHelper;

	@Bean
	protected ContactHelper contactHelper;

	@ViewById(R.id.lv_con_info_participants)
	protected ScrollDisabledListView lvParticipants;

	@ViewById(R.id.b_con_info_leave_group)
	protected Button btnLeaveGroup;

	@ViewById(R.id.ll_chat_msg_info_footer_layout)
	protected LinearLayout llFooterLayout;

	@SystemService
	protected LayoutInflater inflater;

	// footer views
	protected RelativeLayout rlMediaLayout;
	protected TextView tvMediaCount;

	@Bean
	protected ConversationInfoParticipantListItemAdapter mAdapter;

	@Bean
	protected MessagingEngine engine;

	@Bean
	protected SingleHandlerThread shThread;

	/**
	 * Runs after the extras are injected, so threadIdStr and parentIdStr already hold their values
	 * here.
	 */
	@AfterInject
	void afterInject()
	{

		if (threadIdStr != null)
			threadId = threadIdStr;

		if (parentIdStr != null)
			parentId = parentIdStr;

		TalkSGUtil.i("ConversationInfo, threadId = " + threadId + ", parentId = "
				+ parentId);
	}

	@AfterViews
	void initViews()
	{
		initUIElements();

		// Without a thread id no handlers are made and nothing is loaded, so the participant list
		// stays empty.
		if (threadId != null)
		{
			initAddRecipHandler();
			initDelRecipHandler();
			loadRecip();
		}
	}

	private void initUIElements()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("Participants");

		View footerView = initFooterView();
		llFooterLayout.addView(footerView);
	}

	private View initFooterView()
	{
		// Inflated with attachToRoot false; initUIElements adds it to llFooterLayout itself.
		View en_conv_info_footer = inflater.inflate(R.layout.en_conversation_info_footer,
				llFooterLayout, false);
		TextView tvExportConv = (TextView) en_conv_info_footer.findViewById(R.id.tv_en_con_info_export);
		tvExportConv.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View view)
			{

				final EditText input = new EditText(ConversationInfoActivity.this);
				input.setSelectAllOnFocus(true);
				input.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

				// Prefills the address saved by the last successful export.
				input.setText(TokTokUtil_.getInstance_(context).getExportEmail());
				new AlertDialog.Builder(ConversationInfoActivity.this)
						.setTitle("Export Conversation")
						.setMessage(
								"Messages in this conversation will be exported to the following Email address")
						.setView(input)
						.setPositiveButton("Export", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// All export work is posted to the looper of the shared handler
								// thread, so the database reads, CSV and zip building stay off the
								// UI thread and such jobs run one after another.
								Handler handler = new Handler(shThread.getHandlerThread()
										.getLooper());

								handler.post(new Runnable()
								{

									@Override
									public void run()
									{
										// Trimmed and lower-cased with Locale.US, so the address
										// that is saved and used does not depend on the device
										// locale or stray spaces.
										String myEmail = input.getText().toString().trim()
												.toLowerCase(Locale.US);
										if (TalkSGUtil.validateEmail(myEmail))
										{

											// Saved only after validation, so the next prefill is
											// an address that passed the check.
											TokTokUtil_.getInstance_(context).setExportEmail(
													myEmail);

											List<ConversationMessage> msgList = conversationHelper.getMessagesByThreadId(
													threadId, 0L);

											ConversationThread conversation = conversationHelper.getThreadById(threadId);

											ByteArrayOutputStream csvOS = new ByteArrayOutputStream();
											String mobile = TsCacheHelper_.getInstance_(
													context).getUserMobile();

											try
											{
												// Each message becomes one comma-separated UTF-8
												// record of three columns: formatted timestamp,
												// sender label and text; a thread of 3 messages
												// gives 3 records.
												CsvWriter exportWriter = new CsvWriter(csvOS,
														',', Charset.forName("UTF-8"));

												for (ConversationMessage msg : msgList)
												{
													exportWriter.write(DateUtil.formatEventDate(msg.getTimestamp()));
													exportWriter.write(contactHelper.displayGroupAndRecipients(
															conversation.getGroupIds(),
															msg.getFrom(), mobile));
													exportWriter.write(msg.getText());

													exportWriter.endRecord();
												}
												// Closing the writer before csvOS.toByteArray makes
												// sure every written row has reached the byte
												// stream.
												exportWriter.close();

												ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

												ZipOutputStream zos = new ZipOutputStream(
														new BufferedOutputStream(
																byteArrayOutputStream));

												// The CSV inside the zip is named from the thread
												// id, e.g. thread 42 gives toktok_42.csv.
												String name = "toktok_"
														+ conversation.getId().toString()
														+ ".csv";

												byte[] data = csvOS.toByteArray();

												ZipEntry zEntry = new ZipEntry(name);

												zos.putNextEntry(zEntry);
												zos.write(data);
												zos.closeEntry();

												// Closing finishes the zip archive and flushes the
												// buffered stream; byteArrayOutputStream is read
												// only after this so the attachment is a complete
												// archive.
												zos.close();

												ConversationMessage earliestMessage = conversationHelper.getEarliestMessageForThreadId(threadId);

												HashMap<String, byte[]> atts = new HashMap<String, byte[]>();
												// The map key is the attachment file name seen by
												// the recipient.
												atts.put("conversation history.zip",
														byteArrayOutputStream.toByteArray());

												SendEmailMessage sendEmailMsg = new SendEmailMessage();
												sendEmailMsg.setSender(TsCacheHelper_.getInstance_(
														context).getUserMobile());
												sendEmailMsg.setRecip(conversation.getRecipients());
												// The email's timestamp is taken from the earliest
												// message of the thread.
												sendEmailMsg.setTimestamp(earliestMessage.getTimestamp());
												sendEmailMsg.setAttachments(atts);
												sendEmailMsg.setTo(myEmail);

												// This runnable is on the handler thread, so the
												// progress dialog has to be posted to the UI thread.
												runOnUiThread(new Runnable()
												{

													@Override
													public void run()
													{
														TalkSGUtil.showPd(context, null, "Exporting..",
																true, false);
													}
												});

												// The message goes to the messaging engine with an
												// ExportHandler that is given the export type and
												// the target address.
												engine.addMessage(
														sendEmailMsg,
														new ExportHandler(context,
																ExportHandler.EXPORT_TYPE.EXPORT_CONVERSATION,
																myEmail));

											}
											catch (IOException e)
											{
												TalkSGUtil.e("Unable to export conversation because of IOException",
														e);
											}

										}
										else
										{
											// An invalid address only shows a toast; nothing is
											// saved or sent.
											TalkSGUtil.postToastMessage(
													context,
													"Invalid email addresss! Please enter a valid email address.",
													Toast.LENGTH_SHORT);
										}

									}
								});

								// The dialog closes right after posting; the export carries on in
								// the background.
								dialog.dismiss();
							}
						}).setNegativeButton("Cancel", null).show();
			}
		});

		// disable mute layout
		RelativeLayout relLayout_mute = (RelativeLayout) en_conv_info_footer.findViewById(R.id.rl_en_msg_mute);
		// INVISIBLE hides the mute row but keeps its space in the footer layout.
		relLayout_mute.setVisibility(View.INVISIBLE);

		// initialize media layout
		rlMediaLayout = (RelativeLayout) en_conv_info_footer.findViewById(R.id.rl_en_conv_media);
		tvMediaCount = (TextView) en_conv_info_footer.findViewById(R.id.tv_en_conv_media_count);

		rlMediaLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View clickedView)
			{

				CharSequence mediaCount = tvMediaCount.getText();

				// Chooses from the count text that updateUI wrote into tvMediaCount.
				if ("0".equals(mediaCount))
				{
					TalkSGUtil.showMessageDialog(context, "No Media",
							"You can exchange media by tapping on the camera button in the chat.");

				}
				else
				{
					Intent intent = MediaGridActivity_.intent(context)
							.threadId(threadId).get();
					startActivity(intent);

				}
			}
		});

		return en_conv_info_footer;

	}

	/**
	 * The position matches contactList because updateUI gives the adapter the same list it stores.
	 */
	@ItemClick(R.id.lv_con_info_participants)
	void clickOnContact(int index)
	{

		ContactDetailActivity_.IntentBuilder_ builder = ContactDetailActivity_.intent(this);

		Contact contact = contactList.get(index);

		// Contacts of type 2 are opened by canonical phone number; all others by contact id.
		if (contact.getType() == 2)
		{
			builder.phone(contact.getCanonicalPhone());

		}
		else
		{
			builder.contactId(contact.getId());

		}

		Intent intent = builder.get();
		startActivity(intent);

	}

	private void initAddRecipHandler()
	{

		Map<String, Object> messageBundle = new HashMap<String, Object>();

		// Reloads the participants when the response data equals SUCCESS, ignoring case.
		addRecipHandler = new AbstractHandler(this, messageBundle)
		{

			@Override
			public void myHandleMessage(Message msg)
			{

				if (getResponseData().equalsIgnoreCase("SUCCESS"))
				{

					TalkSGUtil.i("addRecip result is success.");
					loadRecip();
				}
			}
		};
	}

	private void initDelRecipHandler()
	{

		Map<String, Object> messageBundle = new HashMap<String, Object>();

		delRecipHandler = new AbstractHandler(this, messageBundle)
		{

			@Override
			public void myHandleMessage(Message msg)
			{

				// Reads responseData from the message bundle itself and checks it for null before
				// comparing.
				String responseData = msg.getData().getString("responseData");

				if (responseData != null && responseData.equalsIgnoreCase("SUCCESS"))
				{

					TalkSGUtil.i("delRecip result is success.");

					// Passed to the home screen as a string: 0 for a plain thread, 1 when a parent
					// id is set.
					int conversationType = 0;

					if (parentId != null)
					{
						conversationType = 1;
					}

					TalkSGUtil.showHomeActivity(context,
							String.valueOf(conversationType), false);
				}

			}

		};
	}

	/**
	 * Asks for confirmation, then queues a leave task; without a parent it sends task type 5 with
	 * the thread id, and for parent type 20 it sends 155 with the parent id as voteId.
	 */
	@Click(R.id.b_con_info_leave_group)
	void clickLeaveGroup()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String msg = "Confirm to leave group?";

		builder.setTitle("Exit Confirmation").setMessage(msg)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

						dialog.dismiss();

						Map<String, Object> paramMap = new HashMap<String, Object>();

						if (parentId == null)
						{

							paramMap.put("task_type", 5);
							paramMap.put("threadId", threadId);

						}
						else if (parentType == 20)
						{
							paramMap.put("task_type", 155);
							paramMap.put("voteId", parentId);
						}

						// The leave handler is added in every branch, so the task can report back
						// to delRecipHandler.
						paramMap.put("delRecipHandler", delRecipHandler);

						// MessageProcessingTask.execute takes an array of parameter maps; a single
						// map is wrapped in a one-element array.
						Map<String, Object>[] arr = new Map[1];
						arr[0] = paramMap;
						new MessageProcessingTask(context).execute(arr);

					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.conversation_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		if (item.getItemId() == R.id.mi_con_info_menu_add)
		{

			addParticipant();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opens the contact picker in pick and add mode with the current participants preselected; the
	 * parent path also sets tsModeOnly. Request code 20001 is matched again in onActivityResult.
	 */
	private void addParticipant()
	{

		AddressBookNewActivity_.IntentBuilder_ intentBuilder;

		if (parentId == null)
		{

			intentBuilder = AddressBookNewActivity_.intent(this)
					.selectedContacts(contactList).pickerMode(true)
					.addMode(true).isCallingActivityConversationInfoActivity(true);

		}
		else
		{

			intentBuilder = AddressBookNewActivity_.intent(this)
					.selectedContacts(contactList).addMode(true).pickerMode(true)
					.isCallingActivityConversationInfoActivity(true).tsModeOnly(true);
		}

		Intent intent = intentBuilder.get();

		startActivityForResult(intent, 20001);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (resultCode == RESULT_OK
				&& requestCode == 20001)
		{

			// The stored list is replaced by the picker's selection at once, before the add task
			// reports back.
			contactList = data.getParcelableArrayListExtra("selected_contacts");

			ArrayList<Contact> addedRecip = data.getParcelableArrayListExtra("added_contacts");

			// A missing or empty added list sends nothing.
			if (addedRecip != null && addedRecip.size() != 0)
			{

				Map<String, Object> paramMap = new HashMap<String, Object>();

				if (parentId == null)
				{

					// Plain threads send task type 4 with the thread id; parent type 20 sends 154
					// with the parent id as voteId.
					paramMap.put("task_type", 4);
					paramMap.put("threadId", threadId);

				}
				else if (parentType == 20)
				{
					paramMap.put("task_type", 154);
					paramMap.put("voteId", parentId);
				}

				paramMap.put("addedRecip", addedRecip);
				paramMap.put("addRecipHandler", addRecipHandler);

				Map<String, Object>[] arr = new Map[1];
				arr[0] = paramMap;
				new MessageProcessingTask(context).execute(arr);
			}

		}
	}

	@UiThread
	void updateUI(List<Contact> contactList_)
	{
		// A null list is stored as null, but the adapter gets an empty list so the view still
		// clears.
		contactList = (ArrayList<Contact>) contactList_;

		if (contactList_ == null)
		{
			mAdapter.setData(new ArrayList<Contact>());

		}
		else
		{
			mAdapter.setData(contactList_);
			TalkSGUtil.i("ConversationInfo, contactList.size() = "
					+ contactList.size());
		}

		// update conversation media data
		long countMsgWithImage = conversationHelper.getCountAllMessageWithPicture(threadId);
		TalkSGUtil.i("countMsgWithImage size = " + countMsgWithImage);
		tvMediaCount.setText(String.valueOf(countMsgWithImage));

		// The adapter is set again on each update, then updateListViewHeight resizes the
		// non-scrolling list to fit its rows.
		lvParticipants.setAdapter(mAdapter);

		// it's important to call this to update UI
		mAdapter.notifyDataSetChanged();

		ScrollDisabledListView.updateListViewHeight(lvParticipants);

	}

	// reloads the participants when a token for this thread reports a participant change
	void onEvent(List<UnackToken> tokens)
	{

		if (tokens != null)
		{
			for (UnackToken token : tokens)
			{

				// Only tokens whose reference id equals this thread are checked.
				if (threadId.equals(token.getRefId()))
				{

					Set<Integer> sub = token.getSub();

					if (sub != null)
					{

						if (sub.contains(UnackToken.TALKSG_CHAT_PARTICIPANT))
						{

							TalkSGUtil.i("reload conversation info UI");
							loadRecip();
							// Stops after the first matching token, so several matching tokens
							// cause a single reload.
							break;
						}

					}
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		TalkSGUtil.i("ConversationInfo, onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		TalkSGUtil.i("ConversationInfo, onPause");

	}

	/**
	 * Runs in the background. Plain threads read the thread, expand its groups and recipients into
	 * contacts, sort them and pass them to updateUI; a missing thread returns with the list
	 * unchanged. With a parent, only type 20 loads anything, through LoadVoteRecipTask.
	 */
	@Background
	void loadRecip()
	{

		if (parentId == null)
		{

			ConversationThread conv = conversationHelper.getThreadById(threadId);

			if (conv == null)
				return;

			List<Contact> cl = contactHelper.shrinkGroupAndRecipientsKeepMyself(
					conv.getGroupIds(), conv.getRecipients());

			Collections.sort(cl, new ContactComparator());

			updateUI(cl);

		}
		else
		{
			if (parentType == 20)
			{
				LoadVoteRecipTask_ lvrt = LoadVoteRecipTask_.getInstance_(this);

				// doInBackground is called directly on this background thread; the callback passes
				// the loaded contacts to updateUI.
				lvrt.doInBackground(new UiCallBack<List<Contact>>()
				{

					@Override
					public void runOnUiThread(List<Contact> contacts)
					{
						updateUI(contacts);
					}

				}, new String[]
				{ parentId });

			}
		}

	}
}
