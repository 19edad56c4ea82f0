/*
 * Runs a compose screen where the user picks recipients, types a subject and body, attaches media,
 * and sends one new message. Recipients come in two lists: personal contacts, or enterprise
 * recipients used when no contact is picked. A send-to fragment reports changes through a Handler,
 * and an options fragment shows the reply mode. The send flow is clickOnSend, then an optional
 * storage permission, then sendMessage(), then for enterprise sends sendMessage(HashMap), then
 * showSummaryDialog, and finally sendMessage(String, Map), which runs the background task and
 * opens the new thread. Camera, gallery, preview and advanced-settings screens return through
 * onActivityResult, which updates the shared attachMedias list and the option fields.
 */
package hello.talksg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.adapter.ComposeMsgAttachmentAdapter;
import hello.talksg.activity.adapter.ComposeMsgAttachmentAdapter_;
import hello.talksg.activity.adapter.EnSelectOptionItemAdapter;
import hello.talksg.activity.adapter.PictureMenuListItemAdapter;
import hello.talksg.activity.base.SampleBaseSherlockFragmentActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.EnNewMessageHandler;
import hello.talksg.activity.handler.NewMessageHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.activity.ui.EnNewMessageOptionFragment;
import hello.talksg.activity.ui.EnNewMessageOptionFragment_;
import hello.talksg.activity.ui.MyFontContactTextView;
import hello.talksg.activity.ui.MyFontEnRecipTextView;
import hello.talksg.activity.ui.MyFontPictureEditText;
import hello.talksg.activity.ui.SendToRecipientFragment;
import hello.talksg.activity.ui.SendToRecipientFragment_;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.PhotoHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.Contact;
import hello.talksg.entity.MediaInfo;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.EnRecipientCollectionSingleton;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokPropMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.en_compose_new_message)
public class EnComposeNewMessageActivity extends SampleBaseSherlockFragmentActivity {
	private Context context = this;

	private Activity activity = this;

	private Map<String, Object> param;

	/**
	 * Set by setEnNewMsgOptions to the current zero-second time plus stickyDuration minutes, or 0
	 * when there is no sticky duration; it is sent unchanged as the stickyExpire parameter.
	 */
	private long stickyExpire = 0; // default no sticky expiry time

	/**
	 * Numeric id taken from the first field of a reply-mode info array; initOptionFragment and
	 * setReplyMode assign it. A value of 1 limits enterprise sends to 500 recipients.
	 */
	private int replyMode = 0; // default reply mode

	/**
	 * Label passed to the advanced-settings screen and replaced by the label it returns.
	 */
	String stickyDurationLabel = "Off";

	/**
	 * Duration in minutes, as setEnNewMsgOptions multiplies it by 60 * 1000; it is narrowed to int
	 * when passed to the advanced-settings screen.
	 */
	private long stickyDuration = 0; // default no sticky expiry time

	@Pref
	protected TalkSGPref_ mPref;

	@SystemService
	LayoutInflater inflater;

	@Extra
	MediaInfo forwardMedia;

	@Bean
	PhotoHelper photoHelper;

	@Bean
	protected ConversationHelper conversationHelper;

	@Bean
	protected EnConversationHelper encHelper;

	@ViewById(R.id.ib_conversation_list_camera_roll)
	ImageButton ibTakePicture;

	@ViewById(R.id.rl_conv_list_attach_panel)
	RelativeLayout rlAttachPanel;

	@ViewById(R.id.et_conversation_list_msg)
	MyFontPictureEditText etMessageInput;

	@ViewById(R.id.sv_new_msg_top_layout)
	ScrollView svNewMsgLayout;

	@ViewById(R.id.et_new_msg_subject)
	EditText etSubject;

	@ViewById(R.id.ib_new_msg_clear_subject)
	ImageButton ibClearSubject;

	@ViewById(R.id.tv_new_msg_subject_count)
	TextView tvSubjectCount;

	@ViewById(R.id.b_conversation_list_send)
	Button bSend;

	@ViewById(R.id.v_conversation_list_dummy)
	View dummyView;

	@ViewById(R.id.gv_conv_list_attach_images)
	GridView gvAttachImages;

	/**
	 * Set from the advanced-settings result; when true, the enterprise send adds smsReminder =
	 * "y".
	 */
	private boolean smsReminderOn;

	private String fullPhotoPath = null;

	private QuickAction quickAction;

	/**
	 * Trimmed body captured in clickOnSend; it becomes the message parameter and the text handed
	 * to the summary dialog and to the SMS fallback.
	 */
	private String text;

	/**
	 * Action ids for the two quick-action entries built in initViews.
	 */
	private static final int ID_SEND = 1;
	private static final int ID_SEND_WITH_SMS = 2;
	/**
	 * Context-menu items in this group are handed to sendToFragment, and items in MENU_GROUP_IMAGE
	 * are handled here.
	 */
	private static final int MENU_GROUP_CONTACT = 100;
	private static final int MENU_GROUP_IMAGE = 200;
	private static final int MENU_ITEM_IMAGE_VIEW = 201;
	private static final int MENU_ITEM_IMAGE_DELETE = 202;
	private SendToRecipientFragment sendToFragment;
	private EnNewMessageOptionFragment optionsFragment;
	private View menuActionView;
	/**
	 * Position of the last tapped attachment; the view and remove context items read it.
	 */
	private int selectedIndex;
	private ComposeMsgAttachmentAdapter mAdapter;
	private AlertDialog alertDialog;
	private Map<String, EnNameSpace> enNsMap;

	@Extra("msg_type")
	int mMsgType;

	/**
	 * Either "force_ack" or null; it is set only by setEnNewMsgOptions and added to the parameters
	 * when non-null.
	 */
	private String msgMode = null; // Message Mode for message ack.

	@Extra("message_body")
	String messageBody = "";

	/**
	 * Current attachment list, shared with the gallery and preview screens and replaced wholesale
	 * by some of their results.
	 */
	private ArrayList<MediaInfo> attachMedias = new ArrayList<MediaInfo>();

	private List<AbstractHandler> imageHandlers;

	@Bean
	protected EnSelectOptionItemAdapter replyModeAdapter;
	private AlertDialog replyModeDialog;

	/**
	 * Set from the advanced-settings result and consumed once in onResume.
	 */
	private boolean shouldUpdateReplyMode = false;

	/**
	 * Reset on each sendMessage() call and filled only on the personal path when a contact is
	 * unregistered; sendMessage(String, Map) passes it to the SMS fallback.
	 */
	private List<String> unRegNumberList = new ArrayList<String>();

	/**
	 * Remembers why storage permission was requested: 1 resumes a send, 2 attaches a shared or
	 * forwarded image once request 9006 is answered.
	 */
	private int action = 0;

	/*
	 * SubList with the selected values will be getting here
	 */
	@Extra("selected_contact")
	ArrayList<Contact> selectedContacts;

	@Extra("selected_en_contact")
	ArrayList<EnterpriseRecipient> selectedEnRecips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle("Compose Message");
	}

	/**
	 * Elapsed time is measured only for the log line near the end.
	 */
	@AfterViews
	void initViews() {
		long startTime = System.currentTimeMillis();

		// The clear button is hidden at start when the subject is empty; afterSubjectTextChange
		// keeps it in sync after that.
		if (etSubject.getText().length() == 0) {
			ibClearSubject.setVisibility(View.GONE);
		}

		ibClearSubject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etSubject.setText("");
			}
		});

		// create quick action
		ActionItem sendAction = new ActionItem(ID_SEND, "Send With Tok-Tok!", getResources().getDrawable(R.drawable.picture_menu_camera));
		ActionItem sendWithSmsAction = new ActionItem(ID_SEND_WITH_SMS, "Send With Tok-Tok! or SMS", getResources().getDrawable(R.drawable.picture_menu_gallery));

		// The quick action is built with two items, and its listeners only post toasts.
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.addActionItem(sendAction);
		quickAction.addActionItem(sendWithSmsAction);

		// setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem actionItem = quickAction.getActionItem(pos);
				String actionName = actionItem.getTitle() + " selected";
				TalkSGUtil.postToastMessage(context, actionName, Toast.LENGTH_SHORT);
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				TalkSGUtil.postToastMessage(context, "Dismissed", Toast.LENGTH_SHORT);
			}
		});

		initImageAttachView();
		initEditTextWithPicture();

		// Send starts enabled only if at least one list has an entry; for example, an empty
		// selectedContacts and a null selectedEnRecips leave it disabled.
		boolean isRecipSelected = (selectedEnRecips != null && selectedEnRecips.size() > 0) || (selectedContacts != null && selectedContacts.size() > 0);

		setEnabledToMsgComponents(isRecipSelected);

		// The fragment is attached only when the inflated layout contains its container.
		if (findViewById(R.id.send_to_frame) != null) {
			initSendToFragment();
		}

		// The options fragment, and with it the reply mode, is used only when
		// TalkSGCommonConstants.threadType is 1; otherwise its frame is hidden.
		if (TalkSGCommonConstants.threadType == 1) {
			if (findViewById(R.id.options_frame) != null) {
				initOptionFragment();
			}
		} else {
			findViewById(R.id.options_frame).setVisibility(View.GONE);
		}

		long stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;
		TalkSGUtil.i("time elapsed by EnComposeNewMessageActivity's initViews initViews ==> " + elapsedTime);

		// Called last, after the options fragment has been created.
		showDefaultReplyModeDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When advanced settings asked for a reply-mode update, the options fragment is rebuilt so
		// it reads the saved default again. executePendingTransactions applies the replacement
		// before the placeholder flag is set on the new fragment.
		if (shouldUpdateReplyMode) {
			initOptionFragment();
			getSupportFragmentManager().executePendingTransactions();
			optionsFragment.setTvAdvanceSettingPlaceholder(stickyDuration > 0 || smsReminderOn || msgMode != null);
			shouldUpdateReplyMode = false;
		}
	}

	/**
	 * Shows the reply mode dialog when no default reply mode is saved yet.
	 */
	private void showDefaultReplyModeDialog() {
		// The prompt appears only for threadType 1 and only when the saved default is missing or
		// empty. The dialog is kept in replyModeDialog so setReplyMode can dismiss it.
		if (TalkSGCommonConstants.threadType == 1) {
			String savedReplyMode = mPref.defaultReplyMode().get();
			if (savedReplyMode == null || savedReplyMode.length() == 0) {
				replyModeDialog = TalkSGUtil.showDefaultReplyModeDialog(context, this, replyModeDialog, replyModeAdapter);
			}
		}
	}

	/*
	 * This fragment manages the display of the To <EnRecip List> which will show the recipient for Enterprise message
	 * activity..
	 */
	private void initSendToFragment() {
		// The arguments hand over both current recipient lists; next_activity is passed as 1.
		sendToFragment = new SendToRecipientFragment_();
		sendToFragment = SendToRecipientFragment_.builder().build();
		FragmentManager fragmentManager = getSupportFragmentManager();

		Bundle args = new Bundle();
		args.putParcelableArrayList("selected_contact", selectedContacts);
		args.putParcelableArrayList("selected_en_contact", selectedEnRecips);

		args.putInt("next_activity", 1);

		sendToFragment.setArguments(args);

		// This Handler is created from initViews on the main thread. The fragment reports changes
		// under the keys selected_contacts and selected_en_recips, which differ from the argument
		// keys. Both lists are replaced, and the send button's state is recomputed from them.
		Handler sendToChangedHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				selectedContacts = data.getParcelableArrayList("selected_contacts");
				selectedEnRecips = data.getParcelableArrayList("selected_en_recips");

				setEnabledToMsgComponents(isRecipientsSelected());
			}
		};

		sendToFragment.setSendToChangedHandler(sendToChangedHandler);

		// If the commit throws, the error is logged and the app is restarted through
		// TalkSGUtil.restart instead of running without the fragment.
		try {
			fragmentManager.beginTransaction().replace(R.id.send_to_frame, sendToFragment).commit();
		} catch (Exception e) {
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(this);
		}
	}

	/**
	 * The first field of the default reply-mode array must parse as an int; it sets replyMode
	 * before the whole array goes to the fragment.
	 */
	private void initOptionFragment() {
		optionsFragment = new EnNewMessageOptionFragment_();
		optionsFragment = EnNewMessageOptionFragment_.builder().build();
		FragmentManager fragmentManager = getSupportFragmentManager();

		Bundle args = new Bundle();
		String[] replyModeInfo = getDefaultReplyMode();
		replyMode = Integer.parseInt(replyModeInfo[0]);

		args.putStringArray("default_reply_mode", replyModeInfo);

		optionsFragment.setArguments(args);

		try {
			fragmentManager.beginTransaction().replace(R.id.options_frame, optionsFragment).commit();
		} catch (Exception e) {
			TalkSGUtil.e("Fragment commit exception", e);
			TalkSGUtil.restart(this);
		}
	}

	/**
	 * A saved id is resolved through getReplyModeInfoById; if that returns null, the stale
	 * preference is removed so later calls go straight to the built-in default.
	 */
	private String[] getDefaultReplyMode() {
		String[] modeInfo = null;
		String savedReplyMode = mPref.defaultReplyMode().get();

		if (savedReplyMode != null && savedReplyMode.length() > 0) {
			modeInfo = TalkSGUtil.getReplyModeInfoById(context, savedReplyMode);
			if (modeInfo != null) {
				return modeInfo;
			} else {
				mPref.defaultReplyMode().remove();
			}
		}
		// By default the reply mode at the first index is used.
		modeInfo = getResources().getStringArray(R.array.en_reply_modes);
		// The first entry of en_reply_modes is split on ":" into at most three fields; for
		// example, "2:Label:Some text" gives ["2", "Label", "Some text"], and a fourth colon would
		// stay inside the last field.
		modeInfo = modeInfo[0].split(":", 3);
		return modeInfo;
	}

	/**
	 * Only the send button is toggled, despite the plural name.
	 */
	private void setEnabledToMsgComponents(boolean isEnabled) {
		bSend.setEnabled(isEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The counter shows how many of 80 characters remain; for example, a 12-character subject
	 * shows "68".
	 */
	@AfterTextChange(R.id.et_new_msg_subject)
	void afterSubjectTextChange() {
		int textLength = etSubject.getText().length();
		if (textLength == 0) {
			ibClearSubject.setVisibility(View.GONE);
			tvSubjectCount.setText("80");
		} else if (textLength > 0) {
			tvSubjectCount.setText(String.valueOf(80 - textLength));
			if (ibClearSubject.getVisibility() != View.VISIBLE) {
				ibClearSubject.setVisibility(View.VISIBLE);
			}
		}
	}

	@Click(R.id.ib_conversation_list_camera_roll)
	void clickOnTakePicture() {
		// The limit is checked before the picker opens; for example, with a maximum of 5 and 5
		// attachments, an error dialog is shown and nothing else happens.
		int maxApicCount = TalkSGUtil.getMaxAttachPicCount(context);

		if (attachMedias.size() >= maxApicCount) {
			popDialog("Maximum attachment limit", String.format("Maximum attachment limit is %s.", maxApicCount));
			return;
		}

		View pictureOptionView = inflater.inflate(R.layout.picture_menu, (ViewGroup) findViewById(R.id.ll_pic_menu_action));
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(pictureOptionView);
		alertDialog = builder.create();
		ListView actionList = (ListView) pictureOptionView.findViewById(R.id.lv_pic_menu_actions);
		actionList.setAdapter(new PictureMenuListItemAdapter(context));
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the camera and any other position is the gallery. On API 23 and
				// above, the base-class requestPermissions call takes pairs of permission and
				// label, and a grant comes back through doProcessWithGrantedPermissions under code
				// 9002 or 9003.
				alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);
				if (position == 0) {
					if (Build.VERSION.SDK_INT >= 23) {
						requestPermissions(new String[][] { { "android.permission.CAMERA", "CAMERA" },
								{ "android.permission.WRITE_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE" } }, 9002);
					} else {
						gotoCameraActivity();
					}
				} else {
					if (Build.VERSION.SDK_INT >= 23) {
						requestPermissions(new String[][] { { "android.permission.READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE" } }, 9003);
					} else {
						gotoGalleryActivity();
					}
				}
			}
		});
		alertDialog.show();
	}

	public void gotoCameraActivity() {
		Intent i = CameraActivity_.intent(context).get();
		startActivityForResult(i, 10001);
	}

	public void gotoGalleryActivity() {
		// The current attachments go out as pickedList; result 10008 returns a list that replaces
		// them.
		Intent i = GalleryMainActivity_.intent(context).get();
		i.putParcelableArrayListExtra("pickedList", attachMedias);
		startActivityForResult(i, 10008);
	}

	private void initEditTextWithPicture() {
		etMessageInput.setFuzz(15);
		etMessageInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		// Only the first matching source is used: a forwarded body, then shared text, then a
		// shared or forwarded image. So a forwarded body together with forwardMedia attaches no
		// image here. Shared text is cleared after use so it is applied only once.
		if (messageBody != null && messageBody.length() > 0) {
			TalkSGUtil.i("Forward text = " + messageBody);
			etMessageInput.setText(messageBody);
		} else if (TalkSGCommonConstants.sharedText != null) {
			TalkSGUtil.i("Shared text = " + TalkSGCommonConstants.sharedText);
			etMessageInput.setText(TalkSGCommonConstants.sharedText);
			TalkSGCommonConstants.sharedText = null;
		} else if (TalkSGCommonConstants.sharedImage != null || forwardMedia != null) {
			askStoragePermission(2);
		}
	}

	@Click(R.id.b_conversation_list_send)
	void clickOnSend() {
		text = etMessageInput.getText().toString().trim();
		// Send is disabled before validation to block a double tap, and re-enabled if validation
		// fails. Sends with attachments first need storage permission, as action 1.
		bSend.setEnabled(false);
		if (!validateInput()) {
			bSend.setEnabled(true);
			return;
		}
		if (attachMedias != null && attachMedias.size() > 0) {
			askStoragePermission(1);
		} else {
			sendMessage();
		}
	}

	public void askStoragePermission(int action) {
		// The action is stored before the request so doProcessWithGrantedPermissions can resume
		// it; below API 23 it runs at once.
		this.action = action;
		if (Build.VERSION.SDK_INT >= 23) {
			requestPermissions(new String[][] { { "android.permission.READ_EXTERNAL_STORAGE", "READ_EXTERNAL_STORAGE" },
					{ "android.permission.WRITE_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE" } }, 9006);
		} else {
			if (action == 1) {
				sendMessage();
			} else if (action == 2) {
				attachImage();
			}
		}
	}

	public void callAdvanceSetting() {
		// The current option values are passed out, and the screen returns them under request
		// 10005.
		Intent i = EnNewMessageAdvanceSettingActivity_.intent(context) //
				.stickyDurationLabel(stickyDurationLabel) //
				.stickyDuration((int) stickyDuration) //
				.ackChecked(msgMode != null) //
				.smsReminderChecked(smsReminderOn) //
				.get();
		startActivityForResult(i, 10005);
	}

	@Override
	public void showRequestPermissionsDialog(AlertDialog alertDialog) {
		// Any dialog already held is dismissed before the new one replaces it, so only one is
		// tracked.
		this.alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(this.alertDialog);
		this.alertDialog = alertDialog;
		TalkSGUtil.showDialog(context, this.alertDialog);
	}

	@Override
	public void doProcessWithoutPermissions(int requestCode) {
		switch (requestCode) {
		case 9006:
			TalkSGUtil.showSecureDialog(this, "Error", getResources().getString(R.string.emsg_p_sms_fwd));
			// On a denied 9006 the shared text and image are dropped so they are not picked up
			// later. Send is re-enabled only when the request came from a send, because
			// clickOnSend disabled it.
			TalkSGCommonConstants.sharedText = null;
			TalkSGCommonConstants.sharedImage = null;
			if (action == 1) {
				setEnabledToMsgComponents(true);
			}
			break;
		case 9008:
			TalkSGUtil.showSecureDialog(this, "Send Failed", getResources().getString(R.string.emsg_p_sms));
			break;
		}
	}

	@Override
	public void doProcessWithGrantedPermissions(int requestCode) {
		switch (requestCode) {
		case 9002:
			gotoCameraActivity();
			break;
		case 9003:
			gotoGalleryActivity();
			break;
		// Resumes whatever askStoragePermission stored in action.
		case 9006:
			if (action == 1) {
				sendMessage();
			} else if (action == 2) {
				attachImage();
			}
			break;
		case 9008:
			showSummaryDialog(text, param);
			break;

		}
	}

	public void attachImage() {
		// A forwarded item takes priority over a shared file. The shared file and shared image
		// statics are cleared after use; forwardMedia is left as it is.
		if (forwardMedia != null) {
			TalkSGUtil.i("Forward image = " + forwardMedia);
			attachMedias.add(forwardMedia);
			setImageIntoAttachView();
		} else if (TalkSGCommonConstants.sharedImageFile != null) {
			TalkSGUtil.i("Shared image = " + TalkSGCommonConstants.sharedImageFile.getAbsolutePath());
			attachMedias.add(new MediaInfo(TalkSGCommonConstants.sharedImageFile.getAbsolutePath()));
			setImageIntoAttachView();
			TalkSGCommonConstants.sharedImageFile = null;
			TalkSGCommonConstants.sharedImage = null;
		}
	}

	private void setEnNewMsgOptions(boolean isAck) {
		if (stickyDuration > 0) { // Change in Advance Setting
			// For example, a stickyDuration of 30 adds 30 * 60 * 1000 = 1,800,000 ms to the
			// current zero-second time.
			stickyExpire = DateUtil.getCurrentZeroSecTime() + (stickyDuration * 60 * 1000);
		} else {
			stickyExpire = 0; // default when no changes.
		}

		if (isAck) {
			msgMode = "force_ack";
		} else {
			msgMode = null;
		}
	}

	// Personal messages may warn about SMS delivery to unregistered numbers;
	// enterprise messages may warn about a huge number of recipients.
	private void sendMessage() {
		// This local text holds the subject; the body stays in the field this.text.
		final String text = etSubject.getText().toString();
		final HashMap<String, Object> param = new HashMap<String, Object>();
		unRegNumberList = new ArrayList<String>();

		param.put("subject", text);
		param.put("message", this.text);

		// With no personal contacts, the enterprise path is taken. getRecipsCount returns [total,
		// individuals, groups].
		if (selectedContacts == null || selectedContacts.size() == 0) {
			int[] send2Counts = TalkSGUtil.getRecipsCount(selectedEnRecips);
			param.put("total", send2Counts[0]);
			param.put("individuals", send2Counts[1]);
			param.put("groups", send2Counts[2]);

			// Reply mode 1 caps the send at 500 recipients; for example, 600 recipients in mode 1
			// shows an error and re-enables Send.
			if (replyMode == 1 && send2Counts[0] > 500) {
				TalkSGUtil.showSecureDialog(this, TokTokPropMgr.getMessage(this, R.string.emsg_max_recip, 500, send2Counts[0],
						TokTokPropMgr.getReplyModeDesciption(this, replyMode)));
				setEnabledToMsgComponents(true);
				return;
			}

			// More than 50 recipients in any allowed mode needs confirmation; for example, 60 asks
			// first, and only Yes continues to sendMessage(param).
			if (send2Counts[0] > 50) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Send to " + send2Counts[0] + " Contacts") //
						.setMessage(TokTokPropMgr.getMessage(this, R.string.wmsg_huge_recip, send2Counts[0], TokTokPropMgr.getReplyModeDesciption(this, replyMode))) //
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								sendMessage(param);
							}
						}) //
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setEnabledToMsgComponents(true);
							}
						});

				alertDialog = builder.show();
				// The dialog's message view exists only after show(), so it is centred after the
				// first show.
				TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
				alertDialog.show();
			} else {
				sendMessage(param);
			}

		} else {
			// Personal path: task type 1 with the selected contacts. A missing logged-in number is
			// only logged, and the send continues.
			param.put("task_type", 1);
			param.put("contacts", selectedContacts);

			final String LoggedInVerifiedNo = TsCacheHelper_.getInstance_(context).getUserMobile();

			if (LoggedInVerifiedNo == null || LoggedInVerifiedNo.isEmpty()) {
				TalkSGUtil.i("Error! cannot find primary phone number for sending personal message!");
			}

			final boolean unregNumber = TalkSGUtil.isContainNonTokTokContact(selectedContacts);
			// The SMS warning appears only when some contact is unregistered and the body is not
			// empty. Send is re-enabled as soon as the dialog is shown, whatever the user picks.
			if (unregNumber && !TextUtils.isEmpty(this.text)) {
				unRegNumberList = TalkSGUtil.getUnregisterNumbers(selectedContacts);
				new AlertDialog.Builder(context) //
						.setTitle("Message Delivery via SMS") //
						.setMessage(getResources().getString(R.string.wmsg_sms_warn)) //
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showSummaryDialog(EnComposeNewMessageActivity.this.text, param);
							}

						}) //
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				setEnabledToMsgComponents(true);
			} else {
				showSummaryDialog(this.text, param);
			}
		}
	}

	private void sendMessage(HashMap<String, Object> param) {
		// Adds the enterprise-only parameters: task type 51, the recipients, reply mode, expiries
		// and the optional reminder and ack flags. It then shows the summary with the body held in
		// this.text.
		param.put("task_type", 51);
		param.put("contacts", selectedEnRecips);
		param.put("replyMode", replyMode);
		param.put("stickyExpire", stickyExpire);
		param.put("persistentExpire", getDefaultPersistentExpire());

		if (smsReminderOn) {
			param.put("smsReminder", "y");
		}

		if (msgMode != null) {
			param.put("msgMode", msgMode);
		}

		showSummaryDialog(text, param);
	}

	private long getDefaultPersistentExpire() {
		return DateUtil.getNewDurationMillis(1, 0, 0, 0, 0);
	}

	private void sendMessage(final String messageBody, final Map<String, Object> param) {

		// One text handler is added when the body is non-empty, plus one image handler per
		// attachment. The handler type is the enterprise one when there are no personal contacts,
		// and the personal one otherwise.
		if (messageBody.length() > 0) {
			if (selectedContacts == null || selectedContacts.size() == 0) {
				param.put("textHandler", new EnNewMessageHandler(context, new HashMap<String, Object>()));
			} else {
				param.put("textHandler", new NewMessageHandler(context, new HashMap<String, Object>()));
			}
		}

		if (attachMedias.size() > 0) {
			boolean isPersonal = true;
			if ((selectedContacts == null || selectedContacts.size() == 0)) {
				isPersonal = false;
			}

			imageHandlers = new ArrayList<AbstractHandler>(attachMedias.size());
			if (!isPersonal) {
				for (int i = 0; i < attachMedias.size(); i++) {
					imageHandlers.add(new EnNewMessageHandler(context, new HashMap<String, Object>()));
				}
			} else {
				for (int i = 0; i < attachMedias.size(); i++) {
					imageHandlers.add(new NewMessageHandler(context, new HashMap<String, Object>()));
				}
			}

			param.put("photoPaths", attachMedias);
			param.put("imageHandlers", imageHandlers);
		}

		// The progress dialog stays up until the task's onPostExecute dismisses it.
		TalkSGUtil.showPd(context, "Sending", "Sending...");

		new MessageProcessingTask(context) {
			@Override
			protected void onPostExecute(Object threadObj) {
				TalkSGUtil.dismissDialog();

				/*
				 * Publish the event for updating the UI after the dismiss of Dialog Box
				 */
				UnackToken token = new UnackToken(UnackToken.CHAT, null, null, null);
				EventBus.getDefault().post(token.toList());
				moveToConversationListActivity((BaseConversationThread) threadObj);
			}
		}.execute(param);

		// This runs right after the task is started, without waiting for it. On the enterprise
		// path the list is the empty one sendMessage() set up.
		TalkSGUtil.sendSMSForPersonal(context, unRegNumberList, messageBody);
	}

	private boolean moveToConversationListActivity(BaseConversationThread thread) {
		Intent threadIntent = null;
		final String threadId = thread.getId();
		// The unread count is read before the thread is marked read, so the next screen gets the
		// count from before this send.
		long threadUnreadCnt = 0;
		if (thread.getThreadType() == 1) {
			threadUnreadCnt = encHelper.getUnreadCountForThreadId(threadId);
		} else {
			threadUnreadCnt = conversationHelper.getUnreadCountForThreadId(threadId);
		}

		thread.setLastRead(DateUtil.getCurrentDate());
		thread.setUnreadCount(0L);
		// reset prevSubject
		thread.setPrevSubject(null);

		if (thread.getThreadType() == 1) {

			EnConversationThread enThread = (EnConversationThread) thread;
			enNsMap = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);

			// Without a namespace for the thread's eid, no activity is started and false is
			// returned.
			EnNameSpace enNs = enNsMap.get(enThread.getEid());
			// No known namespace for this thread
			if (enNs == null) {
				return false;
			}

			TalkSGUtil.i("unackMsgList.size() = " + encHelper.getAllUnackedMessages(threadId, enThread.getCreator()).size());

			encHelper.updateUnreadStatus(threadId);

			String threadIdStr = threadId.toString();
			threadIntent = ConversationListActivity_ //
					.intent(context) //
					.threadIdStr(threadIdStr) //
					.isNewThreadByMyself(true) //
					.unreadMsgCount(threadUnreadCnt) //
					.get();
		} else {
			conversationHelper.updateUnreadStatus(threadId);
			String threadIdStr = threadId.toString();
			threadIntent = ConversationListActivity_ //
					.intent(context) //
					.threadIdStr(threadIdStr) //
					.isNewThreadByMyself(true) //
					.unreadMsgCount(threadUnreadCnt) //
					.get();
		}
		// Request 10004 finishes this screen when the thread screen returns, whether with OK or
		// cancelled.
		startActivityForResult(threadIntent, 10004);
		return true;
	}

	/*
	 * This isRecipientsSelected method will return the status of is the Recipient is selected for the conversation or
	 * not
	 */
	private boolean isRecipientsSelected() {
		// True when either recipient list has at least one entry.
		if (selectedContacts == null || selectedContacts.size() == 0) {
			if (selectedEnRecips == null || selectedEnRecips.size() == 0) {
				return false;
			}
		}
		return true;
	}

	// check that recipients and some content are present.
	private boolean validateInput() {
		if (!isRecipientsSelected()) {
			popDialog("No Recipients selected", "Please select at least one recipient");
			return false;
		}

		// The body is read from the widget again; attachments alone are enough to send.
		if (etMessageInput.getText().toString().trim().equals("") && attachMedias.size() == 0) {
			popDialog("No message to send", "Please enter the message to be sent");
			return false;
		}

		return true;
	}

	private void popDialog(String title, String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title).setMessage(message) //
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = alert.create();
		TalkSGUtil.showDialog(context, dialog);
	}

	private void moveToFragmentTab() {
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and RESULT_CANCELED are handled here; any other result code is passed to
		// super.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10004) {
				moveToFragmentTab();
			} else if (requestCode == 20001) {
				sendToFragment.onActivityResult(requestCode, resultCode, data);
			} else if (requestCode == 10003) {
				// The paths arrive as one pipe-separated string; for example, "a.jpg|b.jpg"
				// replaces the list with two items and opens the preview.
				String datas = data.getStringExtra("data");
				String[] imgs = datas.split("\\|");
				attachMedias.clear();
				for (String img : imgs) {
					MediaInfo mediaInfo = new MediaInfo(img);
					attachMedias.add(mediaInfo);
				}

				showImagePreviewPagerActivity();
			} else if (requestCode == 10001) {
				MediaInfo mediaInfo = data.getParcelableExtra("capture_media");
				if (mediaInfo != null) {
					addMediaItemAndRefresh(mediaInfo);
				}
			} else if (requestCode == 10008) {
				// An empty or missing picked list leaves the current attachments unchanged.
				List<MediaInfo> mediaInfoList = data.getParcelableArrayListExtra("pickedList");
				if (mediaInfoList != null && mediaInfoList.size() > 0) {
					attachMedias.clear();
					attachMedias.addAll(mediaInfoList);
					showImagePreviewPagerActivity();
				}
			} else if (requestCode == 10007) {
				// captions[i] is applied to attachMedias.get(i), so the returned array must not be
				// longer than the list.
				String[] captions = data.getStringArrayExtra("captions");
				if (captions != null) {
					for (int i = 0; i < captions.length; i++) {
						attachMedias.get(i).setCaption(captions[i]);
					}
				}
				setImageIntoAttachView();
			} else if (requestCode == 10005) {
				stickyDurationLabel = data.getStringExtra("sticky_duration_label");
				stickyDuration = data.getLongExtra("sticky_duration", 0);
				smsReminderOn = data.getBooleanExtra("sms_reminder_checked", false);
				setEnNewMsgOptions(data.getBooleanExtra("ack_checked", false));
				shouldUpdateReplyMode = data.getBooleanExtra("update_reply_mode", false);

				if (optionsFragment != null) {
					boolean optionSelected = stickyDuration > 0 || smsReminderOn || msgMode != null;
					optionsFragment.setTvAdvanceSettingPlaceholder(optionSelected);
				}
			} else {
				TalkSGUtil.d("Can't handle onActivityResult(requestCode=" + requestCode + ",resultCode=" + resultCode);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == 10004) {
				moveToFragmentTab();
			} else if (requestCode == 10007) {
				gotoGalleryActivity();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

		// Runs after every result: the shared recipient collection is cleared, and the keyboard is
		// requested for the focused view 100 ms later on the main looper.
		EnRecipientCollectionSingleton.getInstance().clear();
		// Show the soft keyboard again shortly after returning
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(activity.getCurrentFocus(), 0);
			}
		}, 100);
	}

	private void addMediaItemAndRefresh(MediaInfo mediaInfo) {

		// Type 1003 is limited to one item, matching the toast text. The list is also capped at
		// 10, though the adapter is refreshed even when the item is rejected.
		if (mediaInfo.getType() == 1003 && containVideoAlready()) {
			TalkSGUtil.postToastMessage(this, "Only allow one video!", Toast.LENGTH_SHORT);
			return;
		}

		if (attachMedias.size() < 10) {
			attachMedias.add(mediaInfo);
		} else {
			TalkSGUtil.postToastMessage(this, "Maximum 10 item selected per time", Toast.LENGTH_SHORT);
		}
		refreshAttachment();

	}

	private void addMediaListAndRefresh(List<MediaInfo> mediaInfolist) {
		// Replaces the whole list rather than appending to it.
		attachMedias.clear();
		attachMedias.addAll(mediaInfolist);
		refreshAttachment();
	}

	private void refreshAttachment() {
		mAdapter.setData(attachMedias);
		mAdapter.notifyDataSetChanged();
		rlAttachPanel.setVisibility(View.VISIBLE);
	}

	private boolean containVideoAlready() {
		for (MediaInfo mediaInfo : attachMedias) {
			if (mediaInfo.getType() == 1003) {
				return true;
			}
		}
		return false;
	}

	private void showImagePreviewPagerActivity() {
		Intent intent = ImagePreviewPagerActivity_ //
				.intent(context) //
				.allowAddCaption(true) //
				.attachMedias(attachMedias) //
				.isComposeNew(true) //
				.get();
		activity.startActivityForResult(intent, 10007);
	}

	private void setImageIntoAttachView() {
		rlAttachPanel.setVisibility(View.VISIBLE);
		executePhotoLoadingTask();
	}

	private void executePhotoLoadingTask() {
		// doInBackground only returns the same list reference; the adapter update happens in
		// onPostExecute on the main thread.
		TalkSGUtil.doGC();
		new AsyncTask<Void, Void, List<MediaInfo>>() {
			@Override
			protected List<MediaInfo> doInBackground(Void... params) {
				return attachMedias;
			}

			@Override
			protected void onPostExecute(List<MediaInfo> mediaInfos) {
				super.onPostExecute(mediaInfos);
				mAdapter.setData(mediaInfos);
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	protected void initImageAttachView() {
		mAdapter = ComposeMsgAttachmentAdapter_.getInstance_(context);
		mAdapter.setData(new ArrayList<MediaInfo>());
		gvAttachImages.setAdapter(mAdapter);
		// Registration makes openContextMenu work for the grid. Both a tap and a long tap record
		// the position first, so the menu acts on the right attachment.
		registerForContextMenu(gvAttachImages);
		gvAttachImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				openContextMenu(gvAttachImages);
			}
		});

		gvAttachImages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = position;
				openContextMenu(gvAttachImages);
				return true;
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Recipient views from the send-to fragment get that fragment's menu; any other view gets
		// the two media items.
		if (v instanceof MyFontContactTextView || v instanceof MyFontEnRecipTextView) {
			sendToFragment.onCreateContextMenu(menu, v, menuInfo);
		} else {
			menu.setHeaderTitle("Action");
			menu.add(MENU_GROUP_IMAGE, MENU_ITEM_IMAGE_VIEW, 0, "View Media");
			menu.add(MENU_GROUP_IMAGE, MENU_ITEM_IMAGE_DELETE, 0, "Remove Media");
			menuActionView = v;
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_CONTACT) {
			sendToFragment.onContextItemSelected(item);
		} else if (item.getGroupId() == MENU_GROUP_IMAGE) {
			// Any unmatched id in the image group falls through to remove. The method returns true
			// for every item.
			switch (item.getItemId()) {
			case MENU_ITEM_IMAGE_VIEW:
				Intent intent = ImagePreviewActivity_.intent(context).saveable(false).mediaInfo(attachMedias.get(selectedIndex)).get();
				startActivity(intent);
				break;
			case MENU_ITEM_IMAGE_DELETE:
			default:
				deleteMediaFromTextView();
				break;
			}
		}
		return true;
	}

	/**
	 * Performs the same steps as deleteMediaFromTextView, which is the method the context menu
	 * calls.
	 */
	private void deleteImageFromTextView() {

		etMessageInput.setCompoundDrawables(null, null, null, null);

		attachMedias.remove(selectedIndex);

		if (attachMedias.size() == 0) {
			unregisterForContextMenu(dummyView);
			if (etMessageInput.getText().toString().trim().isEmpty()) {

				boolean isRecipSelected = (selectedEnRecips != null && selectedEnRecips.size() > 0) || (selectedContacts != null && selectedContacts.size() > 0);

				setEnabledToMsgComponents(isRecipSelected);

			}
			rlAttachPanel.setVisibility(View.GONE);
		}

		executePhotoLoadingTask();
	}
	
	private void deleteMediaFromTextView() {

		etMessageInput.setCompoundDrawables(null, null, null, null);

		// Removes the attachment at selectedIndex. When none remain, the panel is hidden and
		// Send's state is recomputed from the recipients if the body is also blank; otherwise it
		// is left as it was.
		attachMedias.remove(selectedIndex);

		if (attachMedias.size() == 0) {
			unregisterForContextMenu(dummyView);
			if (etMessageInput.getText().toString().trim().isEmpty()) {

				boolean isRecipSelected = (selectedEnRecips != null && selectedEnRecips.size() > 0) || (selectedContacts != null && selectedContacts.size() > 0);

				setEnabledToMsgComponents(isRecipSelected);

			}
			rlAttachPanel.setVisibility(View.GONE);
		}

		executePhotoLoadingTask();
	}

	public void setReplyMode(String[] replyModeInfo, boolean isSavedAsDefault) {
		// The first field becomes the active reply mode and is shown in the options fragment,
		// which must already exist. Only when isSavedAsDefault is true is the id stored as the
		// preference and a confirmation shown.
		replyMode = Integer.valueOf(replyModeInfo[0]);
		optionsFragment.changeReplyMode(replyModeInfo);

		TalkSGUtil.dismissAlertDialog(replyModeDialog);

		if (!isSavedAsDefault) {
			return;
		}

		mPref.defaultReplyMode().put(replyModeInfo[0]);

		new AlertDialog.Builder(this).setTitle("Default saved.").setMessage("You can change default reply mode again in 'Advanced Settings'.").setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@SuppressWarnings("deprecation")
	private LinearLayout addNewMessageSummaryComponents(Map<String, Object> param) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setPadding(5, 10, 5, 10);

		// the current namespace can be null
		EnNameSpace ns = TsCacheHelper_.getInstance_(context).getCurrentNs(false);
		if (ns == null) {
			return ll;
		}

		String subject = "";

		// Rows fall back to empty or zero text when a key is missing; for example, the personal
		// path puts no "total", so To shows "0 Contacts".
		ll.addView(TalkSGUtil.getInnerComponent(context, getResources().getString(R.string.subject), param.containsKey("subject") ? (String) param.get("subject") : subject, 2, false));
		ll.addView(TalkSGUtil.getInnerComponent(context, "To", param.containsKey("total") ? (param.get("total") + " Contacts") : "0 Contacts", 1, true));
		ll.addView(TalkSGUtil.getInnerComponent(context, "Groups", param.containsKey("groups") ? String.valueOf(param.get("groups")) : "", 1, false));
		ll.addView(TalkSGUtil.getInnerComponent(context, "Individuals", param.containsKey("individuals") ? String.valueOf(param.get("individuals")) : "", 1, false));

		// Show the optional settings enabled for the namespace
		if ((ns != null) && (ns.isSticky() || ns.isSmsReminder() || ns.isForceAck())) {
			ll.addView(TalkSGUtil.getSeperator(context, 30));

			if (ns.isForceAck()) {
				ll.addView(TalkSGUtil.getInnerComponent(context, getResources().getString(R.string.lbl_message_ack), //
						param.containsKey("msgMode") ? "Yes" : "No", 1, false));
			}

			if (ns.isSticky()) {
				ll.addView(TalkSGUtil.getInnerComponent(context, getResources().getString(R.string.lbl_sticky), //
						(param.containsKey("stickyExpire") && (Long) param.get("stickyExpire") > 0) ? "Yes" : "No", 1, false));
			}

			if (ns.isSmsReminder()) {
				ll.addView(TalkSGUtil.getInnerComponent(context, getResources().getString(R.string.lbl_sms_reminder), //
						param.containsKey("smsReminder") ? "Yes" : "No", 1, false));
			}
		}

		ll.addView(TalkSGUtil.getSeperator(context, 30));
		// Display Reply Mode the user Selected.
		ll.addView(TalkSGUtil.getInnerComponent(context, //
				"Reply Mode", param.containsKey("replyMode") ? TokTokPropMgr.getReplyModeDesciption(this, replyMode) : "", 1, false));

		return ll;
	}

	private void showSummaryDialog(final String text, final Map<String, Object> param) {

		// Only threadType 1 shows the summary; other types send straight away. A null param
		// returns with nothing shown and Send still disabled.
		if (TalkSGCommonConstants.threadType == 1) {
			if (param == null) {
				return;
			}

			DialogInterface.OnClickListener sendButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					sendMessage(text, param);
				}
			};

			DialogInterface.OnClickListener buttonCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling re-enables Send, which clickOnSend had disabled.
					setEnabledToMsgComponents(true);
					dialog.dismiss();
				}
			};

			TalkSGUtil.showCustomViewDialog(context, //
					alertDialog, //
					"New Chat Summary", //
					addNewMessageSummaryComponents(param), //
					"Send", //
					"CANCEL", //
					sendButtonListener, //
					buttonCancelListener //
			);
		} else {
			sendMessage(text, param);
		}
	}
}
