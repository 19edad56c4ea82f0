/*
 * Lets the user choose a display name of 3 to 20 trimmed characters, sends it to the server, then
 * moves on to the welcome guide. PushNameWatcher keeps the length counter and the submit button in
 * step with the text. clickOnSubmit queues an EnterNameMessage on the messaging engine with
 * handler as the reply target and shows a progress dialog. On a SUCCESS reply, the handler saves
 * the name to preferences and the cached user, shows a second dialog, and afterProcessing closes
 * it after a delay before starting WelcomeGuideActivity_. Back asks for confirmation before
 * leaving.
 */
package hello.talksg.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.EnterNameMessage;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.enter_name)
public class EnterNameActivity extends BaseSherlockActivity {
	protected @ViewById(R.id.tv_enter_name_length) TextView tvNameLength;
	protected @ViewById(R.id.et_enter_name) EditText etName;
	protected @ViewById(R.id.b_enter_name_submit) Button bSubmit;
	protected @Bean SingleHandlerThread shThread;
	protected @Bean MessagingEngine engine;
	protected @SystemService InputMethodManager imm;
	protected @Pref TalkSGPref_ mPref;

	private AbstractHandler handler;
	private String name;
	/**
	 * Holds this activity for use inside the handler, runnables and dialog listeners, where this
	 * refers to the anonymous object instead.
	 */
	private Context context = this;
	
	@AfterViews
	void initViews() {
		// Hides the action bar's up arrow on this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setBack(false);
		// handler must exist before any click, because clickOnSubmit passes it to the engine.
		// initViews runs once the views are bound, before the user can press submit.
		initHandlers();
		new PushNameWatcher(etName, tvNameLength, bSubmit);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		etName.requestFocus();
		// The keyboard request is posted 200 ms later on the main looper rather than made right
		// after requestFocus, which gives the window time to attach first.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {			
			@Override
			public void run() {
				imm.showSoftInput(etName, 0);
			}
		}, 200);
	}
	
	@SuppressLint("HandlerLeak")
	void initHandlers() {		
		// The handler is built on the main looper, so its callbacks can touch dialogs and views
		// directly.
		handler = new AbstractHandler(Looper.getMainLooper(), context) {
			@Override
			public void myHandleMessage(Message msg) {
				// Runs on both the success and failure paths. It closes the "Saving.." dialog and
				// also calls getUnack.
				dismissProgressDlg();
				String r = getResponseData();
				// The comparison ignores case. Any other response leaves the user on this screen,
				// able to submit again.
				if(r.equalsIgnoreCase("SUCCESS")) {
					// The name and isDereg=false are written in one apply. The same name is then
					// set on the cached User and saved through UserHelper_.
					mPref.edit().userName().put(name).isDereg().put(false).apply();		        	
					User u = TsCacheHelper_.getInstance_(context).getUser();
					u.setName(name);
					UserHelper_.getInstance_(context).createOrUpdateUser(u);
					TalkSGUtil.showPd(context, "", "Processing your contacts. This may take a while ...");
					afterProcessing();
				}		
			}
			
			@Override
			public void myHandleFailMessage(Message msg, boolean isTimeout) {
				dismissProgressDlg();
			}
		};
	}
	
	@Background(delay=10000)
	void afterProcessing() {
		dismissPdDelay();
	}
	
	void dismissPdDelay(){
		// dismissDialog is posted to the UI thread because this method runs on the background
		// thread. Starting the next activity and finishing are issued from that same thread.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	TalkSGUtil.dismissDialog();
            }
        });
		TalkSGUtil.markNextActivityAsRoot(this);
		Intent i = new Intent(this, WelcomeGuideActivity_.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		// finish() removes this screen from the stack, so it is not shown again beneath the
		// welcome guide.
		finish();
	}
	
	void dismissProgressDlg() {
		TokTokUtil_.getInstance_(context).getUnack(context);
		TalkSGUtil.dismissDialog();
	}

	@Click(R.id.b_enter_name_submit)
	void clickOnSubmit() {
		EnterNameMessage enm = new EnterNameMessage();
		// name is kept in a field because the handler reads it when the SUCCESS reply arrives. A
		// second submit before that reply overwrites it.
		name = etName.getText().toString();
		enm.setName(name);
		engine.addMessage(enm, handler);
		TalkSGUtil.showPd(context, "", "Saving..");
	}
	
	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(context)
	    .setTitle("Confirmation")
	    .setMessage("Would you like to reregister with different number?")
	    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	        // Only Yes calls the base onBackPressed. No just closes the dialog and the activity
	        // stays.
	        public void onClick(DialogInterface dialog, int which) { 
	        	dialog.dismiss();
	           EnterNameActivity.super.onBackPressed();
	        }
	     })
	     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) { 
	        	 dialog.dismiss();
	         }
	     })
	     .show();
	}
	
	/**
	 * The watcher registers itself on the given EditText in its constructor. That listener
	 * reference is what keeps the instance created in initViews alive.
	 */
	public static class PushNameWatcher implements TextWatcher {
		private TextView tvNameLength;
		private Button nextButton;
	    public PushNameWatcher(EditText password, TextView _tvNameLength, Button nextButton) {
	    	this.tvNameLength = _tvNameLength;
	    	this.nextButton = nextButton;
	        if (password != null) { password.addTextChangedListener(this); }
	    }

	    @Override 
	    public void afterTextChanged(Editable s) {
	    	// Length is measured after trimming. For example, "  ab " counts 2 and disables the
	    	// button, and "abc" counts 3 and enables it. With 21 characters the first check may
	    	// enable the button and the second disables it again, so it ends enabled only for
	    	// lengths 3 to 20.
	    	String str = s.toString().trim();
	    	int l = str.length();
	    	if(tvNameLength != null) tvNameLength.setText(String.valueOf(l));
	    	if(nextButton != null && (l >= 3 && !nextButton.isEnabled())) nextButton.setEnabled(true);
	    	if(nextButton != null && ((l < 3 || l > 20) && nextButton.isEnabled())) nextButton.setEnabled(false); 	
	    }
	    
	    @Override 
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    	//do nothing
	    }

	    @Override 
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	//do nothing
	    }
	}
	
}
