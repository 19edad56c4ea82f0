/*
 * Gets a Firebase Cloud Messaging push token for this device. For a new registration it then sends
 * the token with an RSA public key to the server in an init message, and keeps the server's reply.
 * doInBackground takes the shared gcmLock and calls registerGCM. registerGCM stops early when a
 * device id and a token are already stored; otherwise it asks Firebase, or uses a fixed token when
 * isUseGCM is false. A new token goes through sendGCMTokenToServer, keygenTask and
 * joinAndRequestForDI to the messaging engine, whose reply is handled by getInitHandler. Callers
 * follow progress through status and isFinished.
 */
package hello.talksg.activity.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import hello.talksg.R;
import hello.talksg.activity.handler.AbstractHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.ui.SecureDialog;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.PhoneHelper;
import hello.talksg.entity.message.InitMessage;
import hello.talksg.entity.message.UpdateDeviceMessage;
import hello.talksg.util.EncryptionUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class GCMRegistrationTask {

    /**
     * Static, so it switches every instance between the Firebase path and the fixed-token path of
     * registerWithoutGCM.
     */
    public static boolean isUseGCM = true;
    @Pref
    protected TalkSGPref_ mPref;
    @Bean
    protected MessagingEngine engine;
    protected Context context;
    protected boolean isUpdate;
    private String currentToken; // only used when update is set to true
    private long requestTime;
    /**
     * Written from the background thread and from callbacks on the main looper, and read by
     * whoever polls the task, hence volatile.
     */
    private volatile GCMRegistrationStatus status;
    private String token;
    /**
     * Set to true on each terminal outcome, both success and failure, so pollers know status will
     * not change again.
     */
    private volatile boolean isFinished;
    /**
     * Filled by keygenTask, either from a new key pair or from the stored private key; read by the
     * init handler to decrypt the server reply.
     */
    private PrivateKey privateKey;
    /**
     * Collects the device token and public key; joinAndRequestForDI sends the init message only
     * once both are non-null.
     */
    private ResultHolder resultHolder = new ResultHolder();
    /**
     * Built when the init message is sent; its device type and model are reused by the init
     * handler to update the stored device info.
     */
    private UpdateDeviceMessage updateDeviceMessage;

    public GCMRegistrationStatus getStatus() {
        return status;
    }

    public void setStatus(GCMRegistrationStatus status) {
        this.status = status;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public void setCurrentToken(String currentToken) {
        this.currentToken = currentToken;

    }

    @Background
    public void doInBackground(Context context) {
        TalkSGUtil.d("...FCM RegistrationTask started... " + context);
        // Waits for the shared lock without reacting to interrupts; the finally block below
        // releases it even when registerGCM throws.
        TalkSGUtil.gcmLock.acquireUninterruptibly();
        // Stored before registerGCM because every later step, including the async callbacks, reads
        // this field.
        this.context = context;
        try {
            registerGCM();
        } finally {
            TalkSGUtil.releaseLock(TalkSGUtil.gcmLock, "gcm");
        }
    }

    private void registerGCM() {

        String di = TalkSGUtil.getDeviceId(context);
        // Reads gcmRegistrationId, while a successful Firebase call below writes
        // newGcmRegistrationId, so a fresh registration alone does not make this check pass.
        token = mPref.gcmRegistrationId().getOr(null);
        // With a device id and a stored token, a non-update run skips registration and is reported
        // as INITIALIZED directly; an update always registers again.
        if (!isUpdate && di != null && token != null) {
            TalkSGUtil.d("FCM Cancelled GCM RegistrationTask isUpdate=" + isUpdate + ",di=" + di + ",token=" + token);
            finishGCMRegistration();
            return;
        }

        // Used for the elapsed-time log in sendGCMTokenToServer and passed to updateDeviceInfoPref
        // when the init reply arrives.
        requestTime = System.currentTimeMillis();

        if (isUseGCM) {
            registerWithGCM();
        } else {
            registerWithoutGCM();
        }

    }

    private void registerWithGCM() {
        // On failure checkPlayServices has already set a terminal status and isFinished, so this
        // method just returns.
        if (checkPlayServices(context)) {

            TalkSGUtil.d("Start FCM registration process.");
            status = GCMRegistrationStatus.REGISTERING;

            try {
                // getInstanceId is asynchronous: this method returns with status REGISTERING and
                // the listener below finishes the work later.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                // A failed task, a null token and an empty token are all treated
                                // as a registration failure.
                                if (!task.isSuccessful() || task.getResult().getToken() == null ||
                                        task.getResult().getToken().isEmpty()) {

                                    TalkSGUtil.e("FCM getInstanceId failed", task.getException());

                                    String emsg;
                                    // With no network the user sees the internet message;
                                    // otherwise the FCM message plus the Play services
                                    // availability code, for example the message text, a space and
                                    // the code 2.
                                    if (PhoneHelper.getInstance(context).isNetworkConnected() == false) {
                                        emsg = context.getResources().getString(R.string.emsg_internet_disable);
                                    } else {
                                        int errorCode = GoogleApiAvailability.getInstance()
                                                .isGooglePlayServicesAvailable(context);
                                        emsg = context.getResources().getString(R.string.emsg_fcm) + " " + errorCode;
                                    }

                                    status = GCMRegistrationStatus.FAILED_REGISTER;
                                    isFinished = true;

                                    // The dialog needs an Activity context, and UAT builds never
                                    // build it; the Retry button dismisses the dialog and starts
                                    // registerWithGCM again.
                                    if (context instanceof Activity) {
                                        SecureDialog dialog = new SecureDialog(context) {
                                            @Override
                                            public void setButton() {
                                                getAlertDialogBuilder().setPositiveButton("Retry",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                registerWithGCM();
                                                            }
                                                        });
                                            }
                                        };

                                        if (!TalkSGConstants.isUAT) {
                                            dialog.buildAlertDialog("Cannot access google play service", emsg);
                                        }
                                    }

                                } else {

                                    token = task.getResult().getToken();
                                    TalkSGUtil.d("FCM registration is successfully finished. token = " + token);

                                    status = GCMRegistrationStatus.REGISTERED;
                                    // Each preference write is its own edit applied
                                    // asynchronously; the token and the time of this check are
                                    // stored separately.
                                    mPref.edit().newGcmRegistrationId().put(token).apply();
                                    mPref.edit().lastGcmTokenCheck().put(System.currentTimeMillis()).apply();
                                    // An update only pushes the new token and ends here; a new
                                    // registration goes on to key setup and the init message,
                                    // where isFinished is set later.
                                    if (isUpdate) {
                                        updateGCMTokenInServer(context, token, currentToken);
                                        isFinished = true;
                                    } else {
                                        sendGCMTokenToServer();
                                    }

                                }

                            }
                        });

                TalkSGUtil.d("Started FCM registration process.");

            } catch (Exception ex) {
                TalkSGUtil.e("FCM Exception when getting token", ex);
            }
        }
    }

    /**
     * Takes the same branches as a Firebase success but writes no token preferences.
     */
    private void registerWithoutGCM() {
        token = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        TalkSGUtil.i("FCM registration is successfully finished. token = " + token);

        status = GCMRegistrationStatus.REGISTERED;
        if (isUpdate) {
            updateGCMTokenInServer(context, token, currentToken);
            isFinished = true;
        } else {
            sendGCMTokenToServer();
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it
     * doesn't, display a dialog that allows users to download the APK from
     * the
     * Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Returns true only for SUCCESS; any other code sets a terminal status and isFinished
        // before returning false.
        if (resultCode != ConnectionResult.SUCCESS) {
            // The resolvable case needs both a resolvable code and an Activity, since the error
            // dialog (request code 9000) is shown on that Activity's UI thread; any other failure
            // is logged only.
            if (apiAvailability.isUserResolvableError(resultCode) && (context instanceof Activity)) {
                status = GCMRegistrationStatus.PLAY_SERVICE_NOT_FOUND_RESOLVABLE;
                isFinished = true;
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            TalkSGUtil.showDialog(context, apiAvailability.getErrorDialog(((Activity) context),
                                    resultCode, 9000));

                        }
                    });
                }

            } else {
                TalkSGUtil.d("FCM This device is not supported.");
                status = GCMRegistrationStatus.PLAY_SERVICE_NOT_FOUND;
                isFinished = true;
            }
            return false;
        }
        return true;
    }

    private PrivateKey getPrivateKey() {
        return privateKey;
    }

    private void sendGCMTokenToServer() {

        // A null or empty token ends the task as FAILED_REGISTER without contacting the server.
        if (token != null && token.isEmpty() == false) {
            TalkSGUtil.d("token of FCM registration is " + token);
            keygenTask();
        } else {
            TalkSGUtil.e("Cannot request token from FCM !!!");
            status = GCMRegistrationStatus.FAILED_REGISTER;
            isFinished = true;
        }

        TalkSGUtil.d("Getting FCM regId took " + (System.currentTimeMillis() - requestTime));

    }

    private void keygenTask() {
        String base64PublicKey = null;
        long time = System.currentTimeMillis();

        // An existing public key means a key pair was stored before, so no new pair is generated
        // and only the private key is reloaded.
        base64PublicKey = mPref.rsaPublicKey().getOr(null);

        if (base64PublicKey == null) {
            KeyPair keys = EncryptionUtil.generateRSA();
            TalkSGUtil.d("RSA key pair generated.");

            privateKey = keys.getPrivate();

            // Base64 encode the generated keys
            byte[] base64encodedPriv = Base64.encode(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
            byte[] base64encodedPub = Base64.encode(keys.getPublic().getEncoded(), Base64.NO_WRAP);
            try {
                base64PublicKey = new String(base64encodedPub, "UTF-8");

                // Both halves go into one edit, so the private and public key are stored together.
                mPref.edit().rsaPrivateKey().put(new String(base64encodedPriv, "UTF-8")).rsaPublicKey()
                        .put(base64PublicKey).apply();
            } catch (UnsupportedEncodingException e) {
                TalkSGUtil.e("No UTF-8 when storing RSA key pair", e);
            }
            TalkSGUtil.i("RSA key pair saved.");
        } else {
            try {
                // Assumes rsaPrivateKey is present whenever rsaPublicKey is, which holds because
                // the branch above writes both in one edit.
                byte[] decodedPrivate = Base64.decode(mPref.rsaPrivateKey().get().getBytes("UTF-8"), Base64.NO_WRAP);
                privateKey = EncryptionUtil.fromPrivateKeyEncoded(decodedPrivate);
            } catch (UnsupportedEncodingException e) {
                TalkSGUtil.e("No UTF-8 when storing RSA key pair", e);
            }
        }

        TalkSGUtil.i("keygen took " + (System.currentTimeMillis() - time));

        // Receives the public key even when it was loaded rather than generated, so the init
        // message always carries the stored key.
        joinAndRequestForDI(base64PublicKey);
    }

    /**
     * Synchronized because it merges values into the shared resultHolder; only non-null arguments
     * overwrite the held values, so a value from an earlier call is kept.
     */
    private synchronized void joinAndRequestForDI(String base64PublicKey) {

        TalkSGUtil.d("FCM Device Id request process resultHolder=" + resultHolder + ", deviceToken=" + token
                + ", base64PublicKey=" + base64PublicKey);

        if (token != null) {
            resultHolder.deviceToken = token;
        }

        if (base64PublicKey != null) {
            resultHolder.base64PublicKey = base64PublicKey;
        }

        // Send the init message once both the device token and the public key are known.
        if (resultHolder.deviceToken != null && resultHolder.base64PublicKey != null) {

            // An empty device token means registration failed.
            if (resultHolder.deviceToken.equals("")) {
                status = GCMRegistrationStatus.FAILED_REGISTER;
                isFinished = true;
                return;
            }

            TalkSGUtil.d("FCM Device Id request process start. mPref.edit().isInitializing().put(true).apply()");

            TalkSGUtil.d("FCM going submitted init message");
            // Stays true until finishInitializeProcess clears it, on success or on any init
            // failure.
            TalkSGCommonConstants.isInitializing = true;

            status = GCMRegistrationStatus.INITIALIZING;

            InitMessage msg = new InitMessage();
            msg.setDevicePubKey(resultHolder.base64PublicKey);
            msg.setDeviceToken(resultHolder.deviceToken);
            // Kept in a field so the handler can reuse the same device type and model when it
            // stores the device info.
            updateDeviceMessage = TalkSGUtil.getUpdateDeviceMsg(context, resultHolder.deviceToken, false);
            msg.setDeviceType(updateDeviceMessage.getDeviceType());
            msg.setModel(updateDeviceMessage.getModel());
            // The server reply is delivered to the handler from getInitHandler, which runs on the
            // main looper.
            engine.addMessage(msg, getInitHandler());

            TalkSGUtil.d("FCM submitted init message");

        } else {
            TalkSGUtil.d("FCM Cannot send deviceToken to server yet because "
                    + (resultHolder.deviceToken == null
                            ? "deviceToken is null."
                            : "base64PublicKey is null."));
        }

    }

    private AbstractHandler getInitHandler() {
        // The token is copied into params when the handler is built, so the handler reads the
        // token it was sent with, not a later value of the field.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", InitMessage.INIT_CMD);
        params.put("device_token", token);

        return new AbstractHandler(Looper.getMainLooper(), context, params) {

            @Override
            public void onPostExecute() {
                // Any status other than INITIALIZED at this point, such as INITIALIZING, is turned
                // into FAILED_INITIALIZE; isInitializing is cleared in both cases.
                if (status != GCMRegistrationStatus.INITIALIZED) {
                    TalkSGUtil.e("FCM Device ID initialize process has been failed.");
                    status = GCMRegistrationStatus.FAILED_INITIALIZE;

                }
                isFinished = true;
                finishInitializeProcess();

            }

            @Override
            public void myHandleMessage(Message msg) {

                try {
                    // skey and di come back Base64-encoded and RSA-encrypted, and are decrypted
                    // with privateKey; urls is read as a plain string.
                    String skey_en = TalkSGUtil.getStringValue(getBsonObj(), "skey");
                    String di_en = TalkSGUtil.getStringValue(getBsonObj(), "di");
                    String urls = TalkSGUtil.getStringValue(getBsonObj(), "urls");
                    String skey = new String(EncryptionUtil.decryptRSA(getPrivateKey(), Base64.decode(skey_en,
                            Base64.NO_WRAP)), "UTF-8");
                    String di = new String(EncryptionUtil.decryptRSA(getPrivateKey(), Base64.decode(di_en,
                            Base64.NO_WRAP)), "UTF-8");
                    String deviceToken = (String) params.get("device_token");

                    TalkSGUtil.i("skey received.");
                    TalkSGUtil.i("deviceIdentifier received.");

                    // Both values are encrypted with encryptBase64 before being stored, so the
                    // preferences keep only the encrypted forms.
                    String symmetricKeyEn = EncryptionUtil.encryptBase64(skey,
                            "SYMMETRIC_KEY_PLACEHOLDER");
                    String deviceIdentifierEn = EncryptionUtil.encryptBase64(di,
                            "SYMMETRIC_KEY_PLACEHOLDER");
                    mPref.edit().serverUrls().put(urls).symmetricKeyEn().put(symmetricKeyEn).deviceIdentifierEn()
                            .put(deviceIdentifierEn).apply();

                    // Null only if no init message was sent by this instance; then the device info
                    // preferences are left unchanged.
                    if (updateDeviceMessage != null) {
                        TalkSGUtil.updateDeviceInfoPref(context, updateDeviceMessage.getDeviceType(),
                                updateDeviceMessage.getModel(), deviceToken, requestTime);
                    }
                } catch (Exception e) {
                    // A missing field, a bad Base64 string or a decryption error all end the task
                    // as FAILED_INITIALIZE.
                    TalkSGUtil.e("FCM Exception while decrypt RSA.", e);
                    status = GCMRegistrationStatus.FAILED_INITIALIZE;
                    isFinished = true;
                    finishInitializeProcess();
                    return;
                }

                TalkSGUtil.d("FCM Initialize process is successful.");

                // Marks success: status INITIALIZED, isFinished true and isInitializing cleared.
                finishGCMRegistration();
            }

        };
    }

    /**
     * REGISTERING, REGISTERED and INITIALIZING mark progress; INITIALIZED and the PLAY_SERVICE and
     * FAILED values set in this class come with isFinished set to true.
     */
    public static enum GCMRegistrationStatus {
        REGISTERING,
        REGISTERED,
        INITIALIZING,
        INITIALIZED,
        PLAY_SERVICE_NOT_FOUND,
        PLAY_SERVICE_NOT_FOUND_RESOLVABLE,
        FAILED_REGISTER,
        FAILED_INITIALIZE,
        GENERAL_ERROR,
        FINISHED;
    }

    /**
     * Does nothing when currentToken equals the new token. Otherwise, if a current token exists,
     * removes both stored token preferences before sending the new token. Example: current "a" and
     * new "b" clear both keys and call updateDevice("b", true); a null current token skips the
     * removal and still sends.
     */
    public static void updateGCMTokenInServer(Context context, String newDeviceToken, String currentToken) {
        TalkSGUtil.d("FCM updateGCMTokenInServer currentToken=" + currentToken);
        TalkSGUtil.d("FCM updateGCMTokenInServer newDeviceToken=" + newDeviceToken);
        if (currentToken != null && currentToken.equals(newDeviceToken)) {
            // Device token is not changed. Do nothing.
            TalkSGUtil.d("FCM Token no need to update " + newDeviceToken);
        } else {
            TalkSGUtil.d("FCM Token need to update ct=" + currentToken + ",t=" + newDeviceToken);
            if (currentToken != null) {
                { // Erase the stored old tokens.
                    new TalkSGPref_(context).gcmRegistrationId().remove();
                    new TalkSGPref_(context).newGcmRegistrationId().remove();
                }
            }
            // Update the token to the server.
            TokTokUtil_ tu = TokTokUtil_.getInstance_(context);
            tu.updateDevice(newDeviceToken, true);
        }
    }

    /**
     * Shared by the early exit in registerGCM and the successful init reply.
     */
    private void finishGCMRegistration() {
        status = GCMRegistrationStatus.INITIALIZED;
        isFinished = true;
        finishInitializeProcess();
    }

    private void finishInitializeProcess() {
        TalkSGCommonConstants.isInitializing = false;
    }

    /**
     * Written only inside the synchronized joinAndRequestForDI.
     */
    private static class ResultHolder {
        public String deviceToken;
        public String base64PublicKey;
    }

}
