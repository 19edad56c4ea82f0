/*
 * Shows the signed-in user's name and mobile number and lets the user rename themselves or
 * deregister. Tapping the name opens an input dialog, and a new valid name is sent to the server
 * as an EnterNameMessage through the messaging engine. Only a SUCCESS reply updates the view, the
 * name preference, the cached user and the stored user. Deregistration asks for confirmation
 * first. initViews runs once the layout views are bound and the annotated fields are filled in.
 */
package hello.talksg.activity.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.adapter.ContactIdNamespaceAdapter;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.PendingAlertDialogHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.EnterNameMessage;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.contact_id_detail)
public class ContactIdDetailActivity extends BaseSherlockActivity {

	@SystemService
	LayoutInflater inflater;
	@ViewById(R.id.b_contact_id_deregister)
	protected Button deregisterButton;
	@Pref
	protected TalkSGPref_ mPref;
	@Bean
	protected MessagingEngine engine;
	@Bean
	protected PendingAlertDialogHelper pendingAlertDialogHelper;
	@Bean
	protected EnContactHelper enContactHelper;
	@ViewById(R.id.tv_name)
	protected TextView tvName;
	@ViewById(R.id.tv_mobile)
	protected TextView tvMobile;
	/**
	 * Both fields alias this activity, so the inner listeners can reach it without qualifying.
	 */
	Context context = this;
	Activity activity = this;
	protected ContactIdNamespaceAdapter adapter;
	private User user;
	
	@AfterViews
	protected void initViews() {
		// The cached user must exist here; its name and mobile fill the two text views, and its
		// name later serves as the baseline for a rename.
		user = TsCacheHelper_.getInstance_(context).getUser();
		tvName.setText(user.getName());
		tvMobile.setText(user.getMobile());
		tvName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText input = new EditText(ContactIdDetailActivity.this);
				input.setSelectAllOnFocus(true);
				// Names are capped at 20 characters while typing; the OK handler adds a
				// 3-character minimum after trimming.
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				input.setText(user.getName());
				new AlertDialog.Builder(ContactIdDetailActivity.this)
		        .setMessage("Your friends will see this name when you send messages")
		        .setView(input)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	dialog.dismiss();
		            	
		            	final String editText = input.getText().toString().trim();
		            	// The input is trimmed first, so "  Al " becomes "Al", which has two
		            	// characters: a toast is shown and nothing is sent. A name equal to the
		            	// current one is not sent either.
		            	if (editText.length() < 3) {
		            		TalkSGUtil.postToastMessage(context, "Name should be at least 3 characters.", Toast.LENGTH_SHORT);
		            		return;
		            	} else if (!editText.equals(user.getName())) {
		            		// The reply is handled on the main looper because it changes the text
		            		// view.
		            		AbstractHandler handler = new AbstractHandler(Looper.getMainLooper(), ContactIdDetailActivity.this) {
		            			@Override
		            			public void myHandleMessage(Message msg) {
		            				// Any reply other than SUCCESS, compared ignoring case, leaves
		            				// the old name everywhere and shows no message.
		            				if (getResponseData().equalsIgnoreCase("SUCCESS")) {
		            					tvName.setText(editText);
		            					TalkSGUtil.postToastMessage(context, "Name changed successfully.", Toast.LENGTH_SHORT);
		            					// The new name is written to the preference, the in-memory
		            					// user and the user store, in that order, so later screens
		            					// read the same name.
		            					mPref.edit().userName().put(editText).apply();
		            					user.setName(editText);
		            					UserHelper helper = UserHelper_.getInstance_(context);
		            					helper.createOrUpdateUser(user);
		            				}
		            			}
		            		};
		            		EnterNameMessage msgToSend = new EnterNameMessage();
		            		msgToSend.setName(editText);
		                	
		            		engine.addMessage(msgToSend, handler);
		            	}
		            }
		        }).setNegativeButton("Cancel",null).show();
			}
		});
	}

     @Click(R.id.b_contact_id_deregister)
	    void onClickDeregister() {
		 	new AlertDialog.Builder(this)
	        .setTitle("Deregister")
	        .setMessage("Are you certain you want to deregister from Tok-Tok!?")
	        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	        		// The button is disabled before deregistration starts, so a second
	        		// confirmation cannot start it again.
	        		deregisterButton.setEnabled(false);
	            	TalkSGUtil.deregistration(context);
	            }
	        })
	        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        }).show();
	     
	    }


}
