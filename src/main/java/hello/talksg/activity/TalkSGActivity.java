/*
 * Decides where the user goes on every start of this entry screen. On injection it saves a pin
 * taken from the launch URI's query into preferences, loads enterprise namespaces and restarts the
 * background service. onStart turns away rooted devices. Otherwise it maps getRegistrationStatus
 * to settings, registration, home, migration, invitation migration or a mobile-number request. The
 * mobile-number path asks for runtime permissions first, then shows a registration dialog whose
 * dismissal opens home. getRegistrationStatus stores the cached user in a field that
 * showRequestMobileDialog later reads for the name.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import hello.talksg.R;
import hello.talksg.activity.base.BaseActivity;
import hello.talksg.activity.handler.EnProfileHandler;
import hello.talksg.activity.handler.GetUserInfoHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.pref.UnifiedPreferenceActivity_;
import hello.talksg.activity.ui.CustomProgressDialog;
import hello.talksg.activity.ui.RegistrationAlertDialog;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.ContactEntryHelper;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.EnContactEntryLinkHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.GetUserInfoMessage;
import hello.talksg.entity.message.enterprise.EnProfileMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.toktok_main)
public class TalkSGActivity extends BaseActivity {
    /**
     * Holds the activity itself; used as the Context for dialogs, cache helpers and intent
     * builders, including inside anonymous callbacks.
     */
    private Context context = this;

    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 milliseconds, which is six hours.
     */
    public static final long RE_REG_THRESHOLD = 1000 * 60 * 60 * 6;

    private Map<String, EnNameSpace> enNsMap;

    @Extra("eid")
    String eid;

    @Extra("cid")
    String cid;

    /**
     * Stays 0 when the launching intent carries no "tab_index" extra; it is passed to the home
     * screen as a string.
     */
    @Extra("tab_index")
    int tabIndex = 0;

    @Extra("shared_text")
    String sharedText;

    @Extra("image_uri")
    Uri imageUri;

    @Pref
    protected TalkSGPref_ mPref;

    @Bean
    protected ContactEntryHelper contactEntryHelper;

    @Bean
    protected MessagingEngine engine;

    private AlertDialog alertDialog;

    private String pin;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before any view is inflated.
        setTheme(R.style.Theme_TokTokWithoutActionBar);
        super.onCreate(savedInstanceState);
    }

    @AfterInject
    void afterInject() {
        TalkSGUtil.i("TalkSGActivity afterInject()");

        Intent intent = getIntent();
        Uri data = intent.getData();
        TalkSGUtil.d("incoming data uri=" + data);

        // There is no data URI when the activity is launched without one; pin then stays null, and
        // registration receives a null pin.
        if (data != null) {
            pin = data.getQueryParameter("pin");
            TalkSGUtil.d("incoming pin=" + pin);
            //store the incoming pin in the prefs
            if (pin != null && !pin.isEmpty()) {
                mPref.edit().pin().put(pin).apply();
            }
        }

        enNsMap = TsCacheHelper_.getInstance_(context)
                .getEnterpriseNamespaces(true);

        TalkSGUtil.restartService(this);
    }

    @AfterViews
    void initViews() {
        TalkSGUtil.i("TalkSGActivity initViews()");
        TalkSGUtil.clearNoti(this);
        TalkSGUtil.i("tabIndex = " + tabIndex + ", cid = " + cid);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(TalkSGUtil.isRootSystem()) {
            new AlertDialog.Builder(context)
                    .setMessage("Not allowed to be installed in a rooted device.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        finish();
                    })
                    .show();
        } else {
            // Computing the status has side effects: it may schedule profile requests, rewrite
            // version preferences, or purge local contact data. A value with no matching case does
            // nothing and leaves the activity open.
            switch (getRegistrationStatus()) {
                case -1:
                    gotoSettings();
                    break;
                case 0:
                    gotoRegistration();
                    break;
                case 1:
                    showHomeActivity();
                    break;
                case 2:
                    gotoMigration();
                    break;
                case 3: //new user, but with CE in his contact
                    doInvitationModelMigration();
                    break;
                case 4:
                    //wrong mobile number. request for mobile
                    requestMobileDialog();
                    break;
            }
        }
    }

    /**
     * Navigation methods finish this activity after starting the next one, so it is not left on
     * the back stack.
     */
    @UiThread
    void gotoMigration() {
        startActivity(MigrateActivity_.intent(context).get());
        finish();
    }

    @UiThread
    void gotoSettings() {
        startActivity(UnifiedPreferenceActivity_.intent(context).get());
        finish();
    }

    /**
     * Runs one second later on the main thread and forwards the pin read from the launch URI, if
     * any.
     */
    @UiThread(delay = 1000)
    void gotoRegistration() {
        startActivity(RegistrationActivity_.intent(context).pin(pin).get());
        finish();
    }

    /**
     * @return
     * 1: set-up(Reg done)
     * 0: set-up not done (not Registered)
     * 2: need to migrate
     * 3: migrate from invitation
     * 4: mobile number has to be registered
     */
    private int getRegistrationStatus() {
        // The migration check comes first and also updates version preferences, so it runs on
        // every status check, even when the user is already registered.
        if (toMigrate()) {
            // to migrate
            TalkSGUtil.i("performing migration");
            return 2;
        }

        // Kept in a field so a later mobile-number dialog can show the user's name.
        user = TsCacheHelper_.getInstance_(context).getUser(true);
        if (user == null) {
            // With no cached user, a non-empty set of verified contact entries selects invitation
            // migration (3); a null or empty set means not registered (0).
            Set<String> allCEs = contactEntryHelper.getAllVerifiedContactEntryStrings();
            if (allCEs != null && !allCEs.isEmpty())
                return 3;
            return 0;
        } else if (user.getMobile() == null) {
            return 0;
        } else if (user.getMobile().startsWith("mob_")) {
            return 4;
        } else if (user.getMobile().isEmpty()) {
            return 0;
        } else {
            //Clear the local database
            ContactEntryHelper_.getInstance_(context).purgeAll();
            EnContactEntryLinkHelper_.getInstance_(context).deleteAllLinks();
            return 1;
        }
    }

    /**
     * Returns true only when lastVersion is "0" and the legacy "talksgPref" file holds
     * "talksg.mobile". In that case lastVersion is left at "0", so the same check repeats on the
     * next start.
     */
    private boolean toMigrate() {
        TalkSGUtil.i("toMigrate() !!!!!!!!!!");
        // Trigger Refresh Profile API if it's upgrade
        String lastVersion = mPref.lastVersion().get();
        String currentVersion = getResources().getString(R.string.VERSION_NAME);
        if (lastVersion.equals("0")) { // First Time
            String pine = getSharedPreferences("talksgPref", MODE_PRIVATE).getString("talksg.mobile", null);
            if (pine != null) return true;
            mPref.edit().lastVersion().put(currentVersion).apply();
        } else if (!lastVersion.equals(currentVersion)) {
            // Each namespace's request is posted 200 ms after the previous one; three namespaces
            // fire at 200, 400 and 600 ms on the main looper.
            int delay = 0;
            for (EnNameSpace nameSpace : TsCacheHelper_.getInstance_(context)
                    .getEnterpriseNamespaces(true).values()) {
                // Declared final so the anonymous Runnable can capture it; one message per
                // enterprise namespace.
                final EnProfileMessage enProfileMsg = new EnProfileMessage();
                enProfileMsg.setEid(nameSpace.getNsId());
                enProfileMsg.setSender(nameSpace.getMyId());
                // Stagger the requests by 200 ms each
                delay += 200;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        engine.addMessage(enProfileMsg, new EnProfileHandler(TalkSGActivity.this));
                    }
                }, delay);
            }
            // The new version is stored at once, before the delayed requests run, so a later start
            // with the same version skips this block.
            mPref.edit().lastVersion().put(currentVersion)
                    .updateVersion().put(true)
                    .updateVersionFirstReq().put(true)
                    .apply();
            try {
                // Strips every non-digit and pads short results: "1.2.3" gives "123", parsed as
                // 123; "1.2" gives "12" + "000", cut to "120". A parse failure is caught and
                // logged.
                String abc = lastVersion.replaceAll("\\D*", "");
                String first = (abc.length() < 3 ? abc + "000" : abc).substring(0, 3);
                int checkVersion = Integer.parseInt(first);
            } catch (Exception e) {
                TalkSGUtil.e("Exception occur when GCM update in toMigrate.", e);
            }
        }
        return false;
    }

    private void showHomeActivity() {
        TalkSGUtil.showHomeActivity(context, eid, cid, pin, String.valueOf(tabIndex), sharedText, imageUri, null, true);
    }

    private void requestMobileDialog() {
        // Not cancelable by back press or outside touch, so Register is the only way out of this
        // dialog.
        alertDialog = new AlertDialog.Builder(context)
                .setTitle("Please Register Your Mobile Number")
                .setMessage("To better protect your identity, we now require your mobile number for verification. Please register your mobile number to continue using Tok-Tok! Communicator.")
                .setCancelable(false)
                .setPositiveButton("Register", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog is dismissed before the permission flow starts, so it does
                        // not stay behind the permission prompts.
                        checkPermissionAndDoProcreed();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        TalkSGUtil.showDialog(context, alertDialog);
    }

    private void checkPermissionAndDoProcreed() {
        // Runtime permissions are requested only on API 23 (M) and above; older devices go
        // straight to the registration dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each row pairs a platform permission with a label. The request code 9001 is the one
            // doProcessWithGrantedPermissions checks before continuing.
            String[][] permissions = {
                    {Manifest.permission.READ_CONTACTS, "READ_CONTACTS"},
                    {Manifest.permission.READ_EXTERNAL_STORAGE, "READ_EXTERNAL_STORAGE"},
                    {Manifest.permission.RECORD_AUDIO, "REQUEST_MICROPHONE"}
            };
            requestPermissions(permissions, 9001);
        } else {
            showRequestMobileDialog();
        }
    }

    @Override
    public void showRequestPermissionsDialog(AlertDialog dialog) {
        TalkSGUtil.showDialog(this, dialog);
    }

    @Override
    public void doProcessWithGrantedPermissions(int requestCode) {
        // Only the code used in checkPermissionAndDoProcreed leads on to the mobile registration
        // dialog; other codes are ignored here.
        if (requestCode == 9001) {
            showRequestMobileDialog();
        }
    }

    private void showRequestMobileDialog() {
        RegistrationAlertDialog dialog = new RegistrationAlertDialog(context);
        // The user is null on the invitation-migration path, because status 3 is chosen only when
        // no cached user exists; the dialog then has no name.
        if (user != null) {
            dialog.setName(user.getName());
        }
        // Any dismissal, whatever the registration outcome, leads to the home screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showHomeActivity();
            }
        });
        TalkSGUtil.showDialog(context, dialog);
    }

    private void doInvitationModelMigration() {
        //showPd
        if (!CustomProgressDialog.isShowingPd()) {
            TalkSGUtil.showPd(context, "", "Migrating in progress. Please wait...", true, false);
            GetUserInfoMessage message = new GetUserInfoMessage();
            Set<String> allCEs = contactEntryHelper.getAllVerifiedContactEntryStrings();
            // Starts null and is built up by appendString for each verified entry; with no entries
            // it stays null.
            String contactIds = null;
            for (String contactEntry : allCEs) {
                contactIds = TalkSGUtil.appendString(contactIds, contactEntry);
            }
            message.setContactIds(contactIds);

            GetUserInfoHandler handler = new GetUserInfoHandler(this) {
                @Override
                public void onPostExecute() {
                    TalkSGUtil.dismissDialog();
                    // A mobile that is null or lacks the "mob_" prefix goes home. A "mob_" mobile
                    // reopens the mobile request, posted through runOnUiThread so the dialog is
                    // built on the main thread.
                    if (getMobile() == null || !getMobile().startsWith("mob_")) {
                        showHomeActivity();
                    } else
                        requestPhoneNumber();
                }

                public void requestPhoneNumber() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            requestMobileDialog();
                        }
                    });
                }
            };
            // The handler's onPostExecute runs after the engine has processed the user-info
            // request.
            engine.addMessage(message, handler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
