/*
 * Collects a country code and mobile number, asks the user to accept the terms, and then sends a
 * RegistrationMessage to the MessagingEngine once GCM registration has finished. Injection starts
 * GCMRegistrationTask and builds diReadyHandler. After the views bind, the form watcher, the
 * register handler and the saved input values are set up. The Agree button fills rm and posts to
 * diReadyHandler, which shows a progress dialog and starts waitDIRequestProcess polling in the
 * background; that passes control to waitUntilDIReady on the UI thread, which either queues the
 * message or shows an error. A tap sequence on the two labels flips whether GCM is used.
 */
package hello.talksg.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.handler.RegisterHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.pref.UnifiedPreferenceActivity_;
import hello.talksg.activity.task.GCMRegistrationTask;
import hello.talksg.core.MessagingEngine;
import hello.talksg.entity.message.RegistrationMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.registration)
public class RegistrationActivity extends BaseSherlockActivity {

    // tap sequence on the country (C) and mobile (M) labels that toggles GCM usage
    private static final String BACKDOOR_PATTERN = "CCMMCM";
    public static final Object LOCK = new Object();

    @ViewById(R.id.et_reg_country)
    protected EditText countryInput;

    @ViewById(R.id.et_reg_mobile)
    protected EditText mobileInput;

    @ViewById(R.id.b_reg_next)
    protected Button btnNext;

    @ViewById(R.id.tv_reg_terms)
    protected TextView tvTerms;

    @ViewById(R.id.tv_reg_country)
    protected TextView countryText;

    @ViewById(R.id.tv_reg_mobile)
    protected TextView mobileText;

    @Bean
    protected GCMRegistrationTask gcmRegistrationTask;

    /**
     * Built in initHandlers and passed with rm to engine.addMessage; its callbacks open the OTP
     * screen and close the progress dialog.
     */
    private AbstractHandler regHandler;

    @Pref
    protected TalkSGPref_ mPref;

    @Bean
    protected MessagingEngine engine;

    @Extra("pin")
    protected String pin;

    /**
     * Trimmed input captured in onClickBtnNext, together with mobile; the Agree listener and
     * onRegister read both later, so they must be set before the dialog is shown.
     */
    private String countryCode;

    private String mobile;

    /**
     * Set only by the Agree button; the diReadyHandler callback reads this field when it starts
     * the wait.
     */
    private RegistrationMessage rm;

    private Context context;

    private String verification = ""; // this string must be clear after use

    private Handler diReadyHandler;

    /**
     * Kept so showIncompleteDialog can tell whether its dialog is still on screen and avoid
     * opening a second copy.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anonymous listeners, handlers and dialogs below take context rather than this, so it is
        // stored when the activity is created.
        context = this;
    }

    @AfterInject
    void initAfterInject() {
        TalkSGUtil.clearInitialConstant(context);
        TalkSGUtil.deleteEverything(this);
        TalkSGUtil.i("RegistrationActivity initAfterInject() call GCMRegistrationTask !!!!!!!!!!!!!!!");
        // The status and finished flag that this run updates are what onPostResume,
        // waitDIRequestProcess and waitUntilDIReady read later.
        gcmRegistrationTask.doInBackground(this);
        // The handler is created during onCreate on the main thread, so handleMessage shows its
        // progress dialog on the UI thread; the wait loop then runs in the background.
        initDIReadyHandler();
    }

    /**
     * Retries GCM registration when the last attempt ended in one of the five failure statuses
     * listed below.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (gcmRegistrationTask != null) {
            TalkSGUtil.i("gcmRegistrationTask.status=" + gcmRegistrationTask.getStatus());
            if (gcmRegistrationTask.getStatus() == GCMRegistrationTask.GCMRegistrationStatus.FAILED_INITIALIZE
                    || gcmRegistrationTask.getStatus() == GCMRegistrationTask.GCMRegistrationStatus.FAILED_REGISTER
                    || gcmRegistrationTask.getStatus() == GCMRegistrationTask.GCMRegistrationStatus.GENERAL_ERROR
                    || gcmRegistrationTask.getStatus() == GCMRegistrationTask.GCMRegistrationStatus.PLAY_SERVICE_NOT_FOUND
                    || gcmRegistrationTask.getStatus() == GCMRegistrationTask.GCMRegistrationStatus.PLAY_SERVICE_NOT_FOUND_RESOLVABLE) {
                TalkSGUtil.i("gcmRegistrationTask doInBackground()");
                TalkSGUtil.d("GCM lock available Permits " + TalkSGUtil.gcmLock.availablePermits());
                // Starts a new run only while gcmLock reports exactly one free permit, so a retry
                // does not overlap a run that holds it.
                if (TalkSGUtil.gcmLock.availablePermits() == 1)
                    gcmRegistrationTask.doInBackground(this);
            }
        }
    }

    @AfterViews
    void initView() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setSubtitle(String.format(getResources().getString(R.string.APP_VERSION), getResources().getString(R.string.VERSION_NAME)));
        setBack(false);

        // A saved terms URL takes precedence; an absent or empty preference falls back to the
        // url_pg_tos resource.
        String termsUrl = mPref.url_terms().getOr("");
        if (termsUrl.length() == 0) {
            termsUrl = getResources().getString(R.string.url_pg_tos);
        }
        TalkSGUtil.d("url_terms = " + termsUrl);
        Pattern tos = Pattern.compile(getResources().getString(R.string.lbl_tos));
        // The lbl_tos text, compiled as a regex, marks the linked words; the TransformFilter
        // returns an empty string, so each link points to termsUrl with nothing appended.
        Linkify.addLinks(tvTerms, tos, termsUrl, Linkify.sUrlMatchFilter, new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher arg0, String arg1) {
                return "";
            }
        });

        // Passing null for the checkbox means Next is enabled purely on both fields being
        // non-empty.
        new RegFormTextWatcher(countryInput, mobileInput, null, btnNext).init();
        // Must run before the user can press Next, because the Agree path hands regHandler to the
        // engine.
        initHandlers();

        String cc = mPref.countryCode().getOr("");
        if (!cc.isEmpty()) {
            countryInput.setText(cc);
        }

        // Unlike the country field, the mobile field is always overwritten, with an empty string
        // when nothing is saved.
        String mn = mPref.mobileNumber().getOr("");
        mobileInput.setText(mn);

        if (pin != null && !pin.isEmpty()) {
            TalkSGUtil.showMessageDialog(this, "Not Registered", "Please register with your mobile before join any organization.");
        }

        // Arms the label-tap sequence last, once countryText and mobileText are bound.
        prepareBackdoor();
    }

    /**
     * The params map carries REGISTER_CMD to RegisterHandler; onRegister forwards the captured
     * country, mobile and server status to OtpActivity_.
     */
    void initHandlers() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", RegistrationMessage.REGISTER_CMD);
        regHandler = new RegisterHandler(this, params) {

            @Override
            public void onRegister(int status) {
                Intent intent = OtpActivity_.intent(context).
                        countryCode(RegistrationActivity.this.countryCode).
                        mobile(RegistrationActivity.this.mobile).
                        status(status).get();
                RegistrationActivity.this.startActivity(intent);
            }

            @Override
            public void onPostExecute() {
                RegistrationActivity.this.closeRegisteringDialog();
            }
        };
    }

    @Click(R.id.b_reg_next)
    void onClickBtnNext() {
        // Disabled while the input is read and validated, then re-enabled at the end of the
        // method.
        findViewById(R.id.b_reg_next).setEnabled(false);

        countryCode = countryInput.getText().toString().trim();
        mobile = mobileInput.getText().toString().trim();

        // RegisterHandler.validateInput judges the trimmed values; on rejection nothing is saved
        // and no dialog appears.
        if (!RegisterHandler.validateInput(this, mobile, countryCode, "")) {
            return;
        }
        if (countryCode.length() > 0 && mobile.length() > 0) {

            // Both values are stored before the terms dialog, so they are prefilled next time even
            // if the user cancels.
            mPref.edit().countryCode().put(countryCode).apply();
            mPref.edit().mobileNumber().put(mobile).apply();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getResources().getString(R.string.lbl_tos))
                    .setMessage(getResources().getString(R.string.m_terms_of_use))
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            rm = new RegistrationMessage();
                            rm.setCountryCode(countryCode);
                            rm.setPhone(mobile);
                            rm.setContactType(RegistrationMessage.CONTACT_TYPE.PRIMARY);
                            TalkSGUtil.dismissAlertDialog((AlertDialog) dialog);

                            // An empty message is enough; the handler ignores its content and
                            // reads rm from the field.
                            diReadyHandler.sendMessage(new Message());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            TalkSGUtil.dismissAlertDialog((AlertDialog) dialog);
                        }
                    });
            alertDialogBuilder.create().show();

        }
        // The dialog does not block, so the button becomes usable again as soon as the dialog is
        // shown.
        findViewById(R.id.b_reg_next).setEnabled(true);
    }

    private void initDIReadyHandler() {
        diReadyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                TalkSGUtil.showPd(context, getResources().getString(R.string.t_in_progress), getResources().getString(R.string.m_registering));
                // Passing the current time makes the ten-second limit in waitDIRequestProcess
                // count from the moment Agree was tapped.
                waitDIRequestProcess(rm, System.currentTimeMillis());
            }
        };
    }

    /**
     * INITIALIZED queues rm with regHandler and leaves the progress dialog for onPostExecute to
     * close; PLAY_SERVICE_NOT_FOUND closes the screen once the user dismisses the message; every
     * other status, including a run that is still going, shows the incomplete dialog.
     */
    @UiThread
    void waitUntilDIReady(RegistrationMessage rm) {
        GCMRegistrationTask.GCMRegistrationStatus status = gcmRegistrationTask.getStatus();
        switch (status) {
            case INITIALIZED:
                engine.addMessage(rm, regHandler);
                break;
            case PLAY_SERVICE_NOT_FOUND:
                closeRegisteringDialog();
                TalkSGUtil.showMessageDialog(this, getResources().getString(R.string.t_play_service_not_found), getResources().getString(R.string.m_play_service_not_found))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                RegistrationActivity.this.finish();
                            }
                        });
                break;
            default:
                closeRegisteringDialog();
                showIncompleteDialog();
                break;
        }
    }

    @UiThread
    void showIncompleteDialog() {
        // The poll's timeout and the default case of waitUntilDIReady can both call this; the
        // isShowing check keeps it to one dialog.
        if (alertDialog != null && alertDialog.isShowing())
            return;
        alertDialog = TalkSGUtil.showMessageDialog(this, "Tok-Tok! cannot connect to server.", "This can be happen when your Tok-Tok! app version is out of date or internet connectivity is not available. \nPlease restart the app again.");
    }

    /**
     * Polls the task's finished flag once per second. The loop stops when elapsed time exceeds
     * 10000 ms: for example, with the task never finishing and a start at 0, the checks at 0,
     * 1000, and so on up to 10000 ms fail, and the next check, just past 10000 ms, shows the
     * incomplete dialog and breaks. waitUntilDIReady is still called afterwards in either case.
     */
    @Background
    void waitDIRequestProcess(RegistrationMessage rm, long timeStart) {
        while (!gcmRegistrationTask.isFinished()) {
            // give up after 10 seconds
            if ((System.currentTimeMillis() - 10000L) > timeStart) {
                showIncompleteDialog();
                break;
            }
            TalkSGUtil.d("Device Id is still requesting please wait for more than 2 seconds.");
            sleepThread();
        }
        waitUntilDIReady(rm);
    }

    /**
     * Blocks the calling background thread for one second.
     */
    void sleepThread() {
        TalkSGUtil.d("Wait for Device Id.");
        SystemClock.sleep(1000);
    }

    /**
     * Called on each outcome of waitUntilDIReady and from regHandler's onPostExecute.
     */
    private void closeRegisteringDialog() {
        TalkSGUtil.dismissDialog();
    }

    /**
     * A stored userName sends the user straight to UnifiedPreferenceActivity_ and finishes this
     * screen; without one, the form stays.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String username = mPref.userName().getOr(null);
        if (username != null) {
            finish();
            startActivity(new Intent(this.context, UnifiedPreferenceActivity_.class));
        }
    }

    /**
     * Each tap on the country label appends C and each tap on the mobile label appends M. Because
     * the check is contains, earlier stray taps do not matter: taps C, C, C, M, M, C, M give
     * CCCMMCM, which contains the pattern, so the buffer is reset and GCM use is switched.
     */
    private void prepareBackdoor() {
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_reg_country) {
                    verification = verification.concat("C");
                } else if (v.getId() == R.id.tv_reg_mobile) {
                    verification = verification.concat("M");
                }
                if (verification.toUpperCase().contains(BACKDOOR_PATTERN)) {
                    verification = "";
                    switchGCM();
                }
            }
        };

        countryText.setOnClickListener(o);
        mobileText.setOnClickListener(o);
    }

    /**
     * Drops the stored GCM registration id and flips the shared isUseGCM flag, then restarts
     * registration if the lock is free.
     */
    private void switchGCM() {
        new TalkSGPref_(context).gcmRegistrationId().remove();
        GCMRegistrationTask.isUseGCM = !GCMRegistrationTask.isUseGCM;
        if (TalkSGUtil.gcmLock.availablePermits() == 1) {
            if (GCMRegistrationTask.isUseGCM) {
                TalkSGUtil.postToastMessage(this, "Use gcm now!", 0);
            } else {
                TalkSGUtil.postToastMessage(this, "Skip gcm now!", 0);
            }
            // Clears the finished flag before restarting, so a waiting waitDIRequestProcess waits
            // for the new run rather than the old result.
            gcmRegistrationTask.setFinished(false);
            gcmRegistrationTask.doInBackground(context);
        } else {
            TalkSGUtil.postToastMessage(this, "GCMRegistrationTask not finished yet!", 0);
            // When a run is in progress, the flip is undone by forcing the flag back to true.
            GCMRegistrationTask.isUseGCM = true;
        }
    }

    /**
     * Enables Next only when both trimmed fields are non-empty and, if a checkbox was given, it is
     * checked. Input of spaces alone trims to empty and counts as missing.
     */
    public static class RegFormTextWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener {
        private EditText countryInput;
        private EditText mobileInput;
        private CheckBox cbTerms;
        private Button btnNext;

        public RegFormTextWatcher(EditText countryInput, EditText mobileInput, CheckBox cbTerms, Button btnNext) {
            this.countryInput = countryInput;
            this.mobileInput = mobileInput;
            this.cbTerms = cbTerms;
            this.btnNext = btnNext;
        }

        public void init() {
            countryInput.addTextChangedListener(this);
            mobileInput.addTextChangedListener(this);
            if (cbTerms != null) {
                cbTerms.setOnCheckedChangeListener(this);
                cbTerms.setChecked(cbTerms.isChecked());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String country = countryInput.getText().toString().trim();
            String mobile = mobileInput.getText().toString().trim();

            boolean enable = false;
            if (country.length() > 0 && mobile.length() > 0)
                enable = true;

            // With an unchecked box the method returns without touching the button, which
            // onCheckedChanged has already disabled.
            if (cbTerms != null && !cbTerms.isChecked())
                return;

            if (!enable)
                btnNext.setEnabled(false);
            else
                btnNext.setEnabled(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String country = countryInput.getText().toString().trim();
            String mobile = mobileInput.getText().toString().trim();

            boolean enable = false;
            if (country.length() > 0 && mobile.length() > 0)
                enable = true;

            if (!cbTerms.isChecked()) {
                btnNext.setEnabled(false);
                return;
            }

            if (!enable)
                btnNext.setEnabled(false);
            else
                btnNext.setEnabled(true);
        }

    }

}
