/*
 * Runs a one-to-one audio call over the TRTC SDK, either placing an outgoing call or answering an
 * incoming one. For an outgoing call, an EnCallMessage is sent through MessagingEngine, and its
 * reply supplies the room id and user sig before the room is entered and the dial tone plays. For
 * an incoming call, the phone rings; on accept, a token is fetched and the room from the room_id
 * extra is entered. SDK callbacks drive the screen: a remote user joining starts the chronometer,
 * and leaving or exiting schedules finish. Timeout runnables on one Handler end unanswered calls,
 * and onDestroy tears down receivers, wake lock, Bluetooth proxy and the room.
 */
package hello.talksg.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import de.greenrobot.event.EventBus;

import hello.talksg.R;
import hello.talksg.activity.base.BaseSherlockActivity;
import hello.talksg.activity.handler.EnCallHandler;
import hello.talksg.activity.handler.EnNewMessageHandler;
import hello.talksg.activity.handler.GetRongTokenHandler;
import hello.talksg.activity.task.MessageProcessingTask;
import hello.talksg.common.PickupDetector;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.NewAsyncTask;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.message.GetRongTokenMessage;
import hello.talksg.entity.message.enterprise.EnCallMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.call_screen_rong)
public class EnCallRTCActivity extends BaseSherlockActivity implements PickupDetector.PickupDetectListener {

    private static final String TAG = "EnCallRTCActivity";
    /**
     * Used for local broadcasts, helper singletons and message handlers.
     */
    private Context context = this;
    private RejectReceiver mRejectReceiver;
    /**
     * Passed to TRTC as params.userSig. For an outgoing call it is overwritten by the call reply,
     * and for an incoming call by the token fetched on accept.
     */
    @Extra
    String user_sig;
    @Extra("en_contact_id")
    String enContactId;
    /**
     * Must hold a decimal integer by the time enterRoom runs, because it is parsed with
     * Integer.parseInt. It comes from the extra for incoming calls and from the reply for outgoing
     * ones, and RejectReceiver compares broadcasts against it.
     */
    @Extra("room_id")
    String room_id;
    private String calleeId;
    private String calleeName;
    /**
     * Looked up from the cached ns in onCreate; stays null if no ns is cached for enNsId, and is
     * then sent as null in every call message.
     */
    private String myId;
    @Extra("en_ns_id")
    String enNsId;
    @Extra("en_contact_name")
    String enContactName;
    @Extra("from")
    String from;
    @Extra("thread_id")
    String threadIdStr;

    /**
     * Chooses the whole flow: the ringing/accept path when true, the dial/request path when false.
     */
    @Extra("isIncoming")
    boolean isIncoming;
    /**
     * Set only by the accept button, and checked by acceptIncomingCall so the token fetch happens
     * only after the user answered.
     */
    private boolean isAnswered;
    private boolean isMute;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothReceiver bluetoothReceiver;


    @ViewById(R.id.tv_name)
    TextView tvName;
    @ViewById(R.id.tv_state)
    TextView tvState;

    @ViewById(R.id.tv_connection_status)
    TextView tvConnStatus;

    @ViewById(R.id.tv_network_status)
    TextView tvNetWorkStatus;
    @ViewById(R.id.chronometer)
    Chronometer chronometer;


    @ViewById(R.id.rl_incoming_btn_bar)
    RelativeLayout rlIncomingBtnBar;
    @ViewById(R.id.rl_control_btn_bar)
    RelativeLayout rlControlBtnBar;

    @ViewById(R.id.iv_accept_btn)
    ImageView ivAcceptBtn;
    @ViewById(R.id.iv_reject_btn)
    ImageView ivRejectBtn;
    @ViewById(R.id.iv_speaker)
    ImageView ivSpeaker;
    @ViewById(R.id.iv_mute)
    ImageView ivMute;
    @ViewById(R.id.iv_hang_up_btn)
    ImageView ivHangUpBtn;

    @ViewById(R.id.iv_contact_photo)
    ImageView ivPhoto;

    private MediaPlayer mediaPlayer;

    /**
     * Created on the thread that builds the activity. Every timeout runnable and each delayed
     * finish is posted here, and removeTasks only cancels the three timeout runnables.
     */
    private Handler handler = new Handler();
    @SystemService
    protected Vibrator vibrator;
    @SystemService
    protected NotificationManager notificationManager;
    /**
     * True while the activity is paused; the chronometer tick posts the ongoing notification only
     * while this is set, and cancels it otherwise.
     */
    private boolean shouldShowNotification;
    @SystemService
    protected PowerManager powerManager;
    protected PowerManager.WakeLock wakeLock;
    protected PickupDetector pickupDetector;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Starts at 1011 and becomes 1010 once the remote user enters the room. finishCall passes the
     * final value to sendCallDoneMessage as the task type.
     */
    private int ttMsgType = 1011;

    /**
     * Cleared in onDestroy so a late reply to the outgoing call request does not enter a room for
     * a destroyed screen.
     */
    private boolean isActivityRunning = true;

    private AlertDialog alertDialog;
    /**
     * Kept as fields so removeTasks can cancel them; any that was never scheduled stays null.
     */
    private Runnable inCallTimeoutTask;
    private Runnable idleTimeoutTask;
    private Runnable outCallTimeoutTask;

    @Bean
    protected SingleHandlerThread htThread;
    @Bean
    protected MessagingEngine engine;
    @SystemService
    protected AudioManager audioManager;

    @Bean
    EnContactHelper enContactHelper;

    private final int NOTIFICATION_ID = 1024;

    private TRTCCloud cloud;

    /**
     * One params object is filled by enterRoom each time it runs.
     */
    private TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();

    /**
     * Null until onRemoteUserEnterRoom reports the peer; all three timeouts end the call only
     * while this is still null.
     */
    private String otherUser = null;

    private boolean isSpeakerOn = false;

    public EnCallRTCActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Bluetooth proxy, the Bluetooth receiver and the local reject receiver registered
        // here are each released again in onDestroy.
        super.onCreate(savedInstanceState);
        prepareUI();
        initBluetoothService();
        initBluetoothReceiver();
        registerReceiver();

        // getNs is called twice, once as the null check and once for the id; if it yields null,
        // myId keeps its previous value.
        if (TsCacheHelper_.getInstance_(context).getNs(enNsId) != null){
            myId = TsCacheHelper_.getInstance_(context).getNs(enNsId).getMyId();
        }

    }


    /**
     * Hides the action bar and sets window flags so the call screen shows over the lock screen,
     * turns the screen on and keeps it on.
     */
    private void prepareUI() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }



    @AfterViews
    void afterViews() {
        // The SDK must be set up first, because closeSpeaker below routes audio through cloud.
        // Incoming calls get the 55 s idle timeout, and outgoing calls get the 50 s no-answer
        // timeout.
        initCallSDK();
        if (isIncoming) {
            handleIncomingCall();
            setIdleTimeOut();
        } else {
            handleOutgoingCall();
            setOutgoingTimeout();
        }
        // Defaults every call to the earpiece, which also tries to move voice to a connected
        // Bluetooth headset.
        closeSpeaker();
        addListener();
        createPowerManager();
        createPickupDetector();
        prepareNotificationBuilder();
    }

    private void initCallSDK() {
        // sharedInstance hands back one shared TRTCCloud, so the listener set next replaces any
        // earlier one; onDestroy clears it.
        cloud = TRTCCloud.sharedInstance(this);
        setCallListener();
    }

    private void setCallListener() {
        cloud.setListener(new TRTCCloudListener() {
            @Override
            public void onError(int i, String s, Bundle bundle) {
                Log.i(TAG, "onError: " + s + "  " + i);
            }

            @Override
            public void onEnterRoom(long elapsed) {
                Log.i(TAG, "onEnterRoom: " + elapsed);
                if (isIncoming) {
                    setIncomingTimeOut();
                }
            }

            @Override
            public void onExitRoom(int i) {
                Log.i(TAG, "onExitRoom: " + i);
                showToast("Call ended.");
                delayFinish();
            }


            @Override
            public void onRemoteUserEnterRoom(String s) {
                Log.i(TAG, "onRemoteUserEnterRoom: " + s);
                otherUser = s;
                ttMsgType = 1010;
                setConnStatus(R.string.rc_voip_call_state_accepted);
                if (isIncoming) {
                    // The callee re-applies the earpiece route once audio flows.
                    closeSpeaker();
                }
                stopRinging();
                showChronometer();
            }

            @Override
            public void onRemoteUserLeaveRoom(String s, int i) {
                Log.i(TAG, "onRemoteUserLeaveRoom: " + s + " : " + i);
                showToast("Call ended. hung up");
                delayFinish();
            }

            @Override
            public void onUserAudioAvailable(String s, boolean b) {
                Log.i(TAG, "onUserAudioAvailable: " + s + "  " + b);
            }

            @Override
            public void onAudioRouteChanged(int i, int i1) {
                Log.i(TAG, "onAudioRouteChanged: " + i + "  " + i1);
            }
        });
    }



    /**
     * Listens on LocalBroadcastManager for "rtc_callee_reject", which carries busy, cancel and
     * reject signals handled by RejectReceiver.
     */
    private void registerReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("rtc_callee_reject");
        mRejectReceiver = new RejectReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(mRejectReceiver, myIntentFilter);
    }



    /**
     * Started when an outgoing call screen opens. After 50 s with no remote user in the room, the
     * caller gives up.
     */
    private void setOutgoingTimeout() {
        final long OUTGOING_TIMEOUT = 50000L;
        outCallTimeoutTask = () -> {
            if (isFinishing()) {
                return;
            }
            if (otherUser == null) {
                Log.i(TAG, "No one pick up!");
                showToast("Call ended. no answer.");
                delayFinish();
            }
        };

        handler.postDelayed(outCallTimeoutTask, OUTGOING_TIMEOUT);
    }

    /**
     * Counted from onEnterRoom, not from the screen opening, so it only checks that the caller is
     * still present once the callee has joined.
     */
    private void setIncomingTimeOut() {
        final long INCOMING_TIMEOUT = 5000L;
        inCallTimeoutTask = () -> {
            if (isFinishing()) {
                return;
            }
            if (otherUser == null) {
                Log.i(TAG, "Caller already left!");
                showToast("Caller ended.");
                delayFinish();
            }
        };
        handler.postDelayed(inCallTimeoutTask, INCOMING_TIMEOUT);
    }

    /**
     * Counted from the incoming screen opening. If no remote user has joined within 55 s, the call
     * ends, whether or not the user tapped accept.
     */
    private void setIdleTimeOut() {
        final long IDLE_TIMEOUT = 55000L;
        idleTimeoutTask = () -> {
            if (isFinishing()) {
                return;
            }
            if (otherUser == null) {

                Log.i(TAG, "Not answer timeout!");
                showToast("Call ended. timeout");
                delayFinish();
            }
        };
        handler.postDelayed(idleTimeoutTask, IDLE_TIMEOUT);
    }

    private void prepareNotificationBuilder() {
        // The intent is built by the generated activity class without extras, so tapping the
        // notification only brings this screen forward.
        Intent intent = EnCallRTCActivity_.intent(this).get();
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notificationBuilder = new NotificationCompat.Builder(this, "Other")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Call in progress")
                .setContentText("Tap to open Tok-Tok!")
                .setOngoing(true)
                .setContentIntent(pendingIntent);
    }

    /**
     * Mutates the shared builder's title on every tick. For example, a chronometer text of 01:05
     * gives "Call in progress 01:05".
     */
    private Notification getNotification(String time) {
        return notificationBuilder.setContentTitle("Call in progress " + time).build();
    }

    /**
     * Finish runs one second later on handler. Several paths can call this for the same call, each
     * posting its own finish runnable.
     */
    private void delayFinish() {
        Log.i(TAG, "delayFinish");
        handler.postDelayed(this::finish, 1000);
    }

    private void showToast(String toastStr) {
        TalkSGUtil.postToastMessage(this, toastStr, Toast.LENGTH_SHORT);
    }

    /**
     * Takes a string resource id, not text.
     */
    private void setConnStatus(int status) {
        tvConnStatus.setText(getString(status));
    }

    /**
     * Runs only after the microphone/camera permission step succeeds, or directly below Android M.
     */
    private void processCall() {
        if (isIncoming) {
            acceptIncomingCall();
        } else {
            startOutgoingCall();
        }
    }

    /**
     * The listener fires on each chronometer tick while it runs. Depending on
     * shouldShowNotification, it refreshes or removes the ongoing notification, so going to the
     * background shows the elapsed time.
     */
    private void addListener() {
        chronometer.setOnChronometerTickListener(chronometer -> {
            String time = chronometer.getText().toString();
            if (shouldShowNotification) {
                notificationManager.notify(NOTIFICATION_ID, getNotification(time));
            } else {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        });
    }

    /**
     * Can be called repeatedly: the player is nulled after release, and vibrator.cancel also stops
     * a repeating vibration started by startIncomingRing.
     */
    private void stopRinging() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();

                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            TalkSGUtil.e("stopRinging exception", e);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void showConnectedUI() {
        rlIncomingBtnBar.setVisibility(View.GONE);
        rlControlBtnBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called from the SDK callback, so the view changes are pushed to the UI thread. Setting the
     * base to now makes the display count from the moment the peer joined.
     */
    private void showChronometer() {
        stopRinging();
        runOnUiThread(() -> {
            tvConnStatus.setVisibility(View.GONE);
            chronometer.setVisibility(View.VISIBLE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        });
    }

    private void stopChronometer() {
        chronometer.stop();
    }

    /**
     * The permission result leads to processCall and then startOutgoingCall.
     */
    void handleOutgoingCall() {
        tvName.setText(enContactName == null ? "" : enContactName);
        checkPermission();
    }

    /**
     * The request carries eid, extId and recip but no message type, unlike sendRejectMsg which
     * sets 1013.
     */
    private void startOutgoingCall() {
        Log.i(TAG, "startOutgoingCall: "+ enContactId + ", " + enNsId + ", " + myId);
        EnCallMessage msg = new EnCallMessage();
        msg.setEid(enNsId);
        msg.setExtId(myId);
        msg.setRecip(enContactId);
        // The handler runs on the htThread looper, so onPostExecute is off the UI thread;
        // startCalling therefore wraps its view work in runOnUiThread.
        EnCallHandler handler = new EnCallHandler(htThread.getHandlerThread().getLooper(), context) {
            @Override
            public void onPostExecute() {
                EnCallRTCActivity.this.calleeName = getName();
                EnCallRTCActivity.this.calleeId = getUserId();
                EnCallRTCActivity.this.room_id = getRoom_id();
                EnCallRTCActivity.this.user_sig = getUser_sig();
                // The reply fields are stored even when the activity is gone; only the room entry
                // is skipped, as it is after an error reply, which carries no room id.
                if (EnCallRTCActivity.this.isActivityRunning && EnCallRTCActivity.this.room_id != null) {
                    startCalling();
                }
            }
        };

        engine.addMessage(msg, handler);
    }

    /**
     * Shows only the accept/reject bar and starts ringing; nothing joins the room until accept.
     */
    private void handleIncomingCall() {
        rlControlBtnBar.setVisibility(View.GONE);
        rlIncomingBtnBar.setVisibility(View.VISIBLE);
        setConnStatus(R.string.rc_voip_call_state_incoming);
        tvName.setText(enContactName);
        startIncomingRing();
    }

    /**
     * Switches to the in-call button bar, plays the dial tone and joins the room, all on the UI
     * thread.
     */
    private synchronized void startCalling() {
        runOnUiThread(() -> {
            Log.d(TAG, "EnCallRTCActivity startCalling...");
            rlControlBtnBar.setVisibility(View.VISIBLE);
            rlIncomingBtnBar.setVisibility(View.GONE);


            setConnStatus(R.string.rc_voip_call_state_calling);
            startOutgoingRing();
            tvName.setText(calleeName);
            enterRoom();
        });
    }


    /**
     * Returns without joining if no user is cached. room_id must parse as an int, or parseInt
     * throws NumberFormatException. Local audio is started before entering, and the anchor role
     * lets this side publish its microphone in the audio-call scene.
     */
    private void enterRoom() {

        User owner = TsCacheHelper_.getInstance_(this).getUser();
        if (owner == null) return;
        params.userId = owner.getUserId();
        params.roomId = Integer.parseInt(room_id);
        params.sdkAppId = TalkSGCommonConstants.SDKAPPID;
        params.role = TRTCCloudDef.TRTCRoleAnchor;
        params.userSig = user_sig;
        Log.i(TAG, "enterRoom: " + params.userId);
        Log.i(TAG, "enterRoom: " + params.roomId);
        Log.i(TAG, "enterRoom: " + params.sdkAppId);
        Log.i(TAG, "enterRoom: " + params.role);
        Log.i(TAG, "enterRoom: userSig present = " + (params.userSig != null));
        cloud.startLocalAudio();
        cloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
    }

    /**
     * MediaPlayer.create returns null when it cannot open the resource; the resulting exception is
     * caught and logged, so the call continues without a tone.
     */
    private void startOutgoingRing() {
        try {
            mediaPlayer = MediaPlayer.create(context,R.raw.audio_dial);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {

            TalkSGUtil.e("EnCallRTCActivity startOutgoingRing exception: ",e);

        }
    }

    /**
     * Follows the ringer mode. Silent does nothing; vibrate repeats the pattern from index 0 until
     * stopRinging cancels it; normal loops the ring tone.
     */
    private void startIncomingRing() {
        int mode = audioManager.getRingerMode();
        switch (mode) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(TalkSGConstants.LONG_VIBRATE_PATTEREN, 0);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                try {
                    mediaPlayer = MediaPlayer.create(this, R.raw.audio_ring);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();
                } catch (Exception e) {
                    TalkSGUtil.e("EnCallRTCActivity startIncomingRing exception: ", e);
                }
                break;
        }
    }

    @Click(R.id.iv_accept_btn)
    void onAcceptClick() {
        Log.i(TAG, "EnCallRTCActivity onAcceptClick()");
        ivAcceptBtn.setEnabled(false);
        isAnswered = true;
        setConnStatus(R.string.rc_voip_call_state_Connecting);
        stopRinging();
        checkPermission();
    }

    /**
     * Fetches a token through MessagingEngine, stores it as user_sig, then joins the room named by
     * the room_id extra and shows the in-call controls.
     */
    void acceptIncomingCall() {
        if (isAnswered) {
            GetRongTokenMessage msg = new GetRongTokenMessage();
            GetRongTokenHandler handler = new GetRongTokenHandler(context) {
                @Override
                protected void onTokenGet(String token) {
                    Log.i(TAG, "onTokenGet: token received = " + (token != null));
                    EnCallRTCActivity.this.user_sig = token;
                    enterRoom();
                    showConnectedUI();
                }
            };
            MessagingEngine_.getInstance_(context).addMessage(msg, handler);
        }
    }

    @Click(R.id.iv_reject_btn)
    void onRejectClick() {
        Log.i(TAG, "EnCallRTCActivity onRejectClick()");
        ivAcceptBtn.setEnabled(false);
        setConnStatus(R.string.rc_voip_call_state_rejected);
        stopRinging();
        showToast("Call ended. rejected!");
        sendRejectMsg();
        hangUpCall();
    }

    private void sendRejectMsg() {
        EnCallMessage msg = new EnCallMessage();
        msg.setEid(enNsId);
        msg.setExtId(myId);
        msg.setMsg_type(String.valueOf(1013));
        msg.setRecip(enContactId);
        msg.setRoom_id(room_id);
        engine.addMessage(msg, new EnCallHandler(htThread.getHandlerThread().getLooper(), context));
    }

    /**
     * Ends the call from the in-call bar; the room is left in onDestroy once finish completes.
     */
    @Click(R.id.iv_hang_up_btn)
    void onHangUpClick() {
        Log.i(TAG, "EnCallRTCActivity onHandUpClick()");
        showToast("Call ended. hang up");
        hangUpCall();
    }

    private void stopRingAndChronometer() {
        stopRinging();
        stopChronometer();
    }

    /**
     * Stops ring and chronometer and schedules finish. Leaving the room and the call-done message
     * both happen in onDestroy.
     */
    private void hangUpCall() {
        ivHangUpBtn.setEnabled(false);
        stopRingAndChronometer();
        delayFinish();
    }

    private void exitRoom() {
        cloud.exitRoom();
    }

    /**
     * Only the caller reports the outcome. It reports 1010 if the peer ever joined, and otherwise
     * the initial 1011.
     */
    private void finishCall() {
        Log.d(TAG, "FinishCall MessageProcessingTask Type is: " + ttMsgType);
        if (!isIncoming) {
            sendCallDoneMessage(ttMsgType);
        }
    }

    private void sendCallDoneMessage(int ttMsgType) {
        // The threadId is included only when it is non-empty. For example, after a 2:05 call the
        // message text is "Audio call, 02:05"; for any other type, the text is empty.
        Map<String, Object> data = new HashMap<>();
        if (threadIdStr != null && !threadIdStr.isEmpty()) {
            data.put("threadId", threadIdStr);
        }
        data.put("eid", enNsId);
        data.put("myId", myId);
        data.put("recipId", enContactId);
        data.put("audioCall", TalkSGUtil.getAudioCallStatus(ttMsgType));
        data.put("message", ttMsgType == 1010 ?
                ("Audio call, " + chronometer.getText().toString()) : "");
        // After the message is processed, an UnackToken for the enterprise chat of this thread is
        // posted on EventBus, only when a thread id is known.
        data.put("textHandler", new EnNewMessageHandler(htThread.getHandlerThread().getLooper(), context, new HashMap<>()) {
            @Override
            public void onPostExecute() {
                if (EnCallRTCActivity.this.threadIdStr != null && !EnCallRTCActivity.this.threadIdStr.isEmpty()) {
                    List<UnackToken> tokenList = new ArrayList<>();
                    HashSet<Integer> subChat = new HashSet<>();
                    UnackToken token = new UnackToken();
                    token.setMain(UnackToken.CHAT);
                    subChat.add(UnackToken.ENTERPRISE_CHAT);
                    token.setSub(subChat);
                    token.setRefId(EnCallRTCActivity.this.threadIdStr);
                    tokenList.add(token);
                    EventBus.getDefault().post(tokenList);
                }
            }
        });
        data.put("task_type", ttMsgType);
        // The serial executor keeps this task in order with other MessageProcessingTask work.
        new MessageProcessingTask(context).executeOnExecutor(NewAsyncTask.SERIAL_EXECUTOR, data);

    }

    @Click(R.id.iv_mute)
    void onMuteClick() {
        Log.i(TAG, "EnCallRTCActivity onMuteClick");
        isMute = !isMute;
        if (isMute) {
            ivMute.setImageResource(R.drawable.bg_audio_mute);
            cloud.stopLocalAudio();
        } else {
            ivMute.setImageResource(R.drawable.bg_audio_unmute);
            cloud.startLocalAudio();
        }
    }

    @Click(R.id.iv_speaker)
    void onSpeakerClick() {
        Log.i(TAG, "EnCallRTCActivity onSpeakerClick = "+ isSpeakerOn);
        if (isSpeakerOn) {
            closeSpeaker();
        } else {
            openSpeaker();
        }
    }

    /**
     * Sets the speaker route and then stops Bluetooth voice, so sound leaves the headset.
     */
    protected void openSpeaker() {
        try {
            isSpeakerOn = true;
            ivSpeaker.setImageResource(R.drawable.btn_speaker_on);
            cloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
        } catch (Exception e) {
            TalkSGUtil.e("EnCallRTCActivity openSpeaker",e);
        }
        Log.d(TAG, "EnCallRTCActivity openSpeaker: " + audioManager.isSpeakerphoneOn());
        disconnectBluetoothAudio();
    }

    /**
     * Sets the earpiece route and then tries to move voice to the first connected Bluetooth
     * headset, if any.
     */
    protected void closeSpeaker() {
        try {
            isSpeakerOn = false;
            ivSpeaker.setImageResource(R.drawable.btn_speaker_off);
            cloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
        } catch (Exception e) {
            TalkSGUtil.e("EnCallRTCActivity closeSpeaker",e);

        }
        Log.d(TAG, "EnCallRTCActivity closeSpeaker: " + audioManager.isSpeakerphoneOn());
        connectBluetoothAudio();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "EnCallRTCActivity onDestroy");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mRejectReceiver);
        isActivityRunning = false;
        unregisterReceiver(bluetoothReceiver);
        unBoundBluetoothService();
        notificationManager.cancel(NOTIFICATION_ID);
        stopRinging();
        // Returns the audio mode to normal for the rest of the device.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
        finishCall();
        exitRoom();
        cloud.setListener(null);
        removeTasks();

    }

    /**
     * Cancels the three timeout runnables. Delayed finish calls are not removed here.
     */
    private void removeTasks() {
        if (handler != null) {
            handler.removeCallbacks(inCallTimeoutTask);
            handler.removeCallbacks(outCallTimeoutTask);
            handler.removeCallbacks(idleTimeoutTask);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        shouldShowNotification = false;

        if (pickupDetector != null) {
            pickupDetector.register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        shouldShowNotification = true;

        if (pickupDetector != null) {
            pickupDetector.unRegister();
        }
    }

    /**
     * The proximity wake lock is only created on API 21 and up; below that it stays null, and
     * onPickupDetected returns early.
     */
    protected void createPowerManager() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "tok-tok:screen_on_and_off");
        }
    }

    protected void createPickupDetector() {
        if (pickupDetector == null) {
            pickupDetector = new PickupDetector(this);
        }
    }

    @Override
    public void onPickupDetected(boolean isNearby) {
        if (wakeLock == null) {
            Log.d(TAG, "EnCallRTCActivity No PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            return;
        }
        if (isNearby && !wakeLock.isHeld()) {
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        if (!isNearby && wakeLock.isHeld()) {
            try {
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(context)
                .setTitle("Confirmation")
                .setMessage("Would you like to terminate call?")
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    dialog.dismiss();
                    delayFinish();
                    super.onBackPressed();
                })
                .setNegativeButton(android.R.string.no, (dialog, whichButton) -> dialog.dismiss()).show();
    }

    /**
     * 检查权限
     */
    private void checkPermission() {
        // From Android M up, microphone and camera are requested with code 9009, and the base
        // class reports the result through the two doProcess callbacks. Below M, the call proceeds
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[][] permissions = {
                    {Manifest.permission.RECORD_AUDIO, "REQUEST_MICROPHONE"},
                    {Manifest.permission.CAMERA, "CAMERA"}};

            requestPermissions(permissions, 9009);
        } else {
            processCall();
        }
    }

    @Override
    public void showRequestPermissionsDialog(AlertDialog permissionDialog) {
        alertDialog = (AlertDialog) TalkSGUtil.dismissAlertDialog(alertDialog);

        alertDialog = permissionDialog;
        alertDialog.show();
    }

    @Override
    public void doProcessWithGrantedPermissions(int requestCode) {
        // Only request 9009 belongs to the call flow.
        if (requestCode == 9009) {
            processCall();
        }
    }

    @Override
    public void doProcessWithoutPermissions(int requestCode) {
        // Without the permissions, the call cannot go on, so the screen closes.
        if (requestCode == 9009) {
            delayFinish();
            Log.d(TAG, "EnCallRTCActivity end doProcessWithoutPermissions");
        }
    }

    /**
     * Checks are in order and only the first match acts. For example, busy "Y" lowercases to "y"
     * and gives the busy toast even if the room ids differ. Otherwise, a caller_id equal to
     * enContactId means the caller canceled. Otherwise, a matching room_id means the callee
     * rejected.
     */
    private class RejectReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String caller_id;
            String room_id;
            String busy;

            room_id = intent.getStringExtra("room_id");
            busy = intent.getStringExtra("busy");
            caller_id = intent.getStringExtra("caller_id");
            Log.i(TAG,"onReceive: Callee rejects the call! room_id = "+ room_id);
            Log.i(TAG,"onReceive: Callee rejects the call! busy = "+ busy);
            Log.i(TAG,"onReceive: Callee rejects the call! callerId = "+ caller_id);

            if (busy != null && busy.toLowerCase().equals("y") ) {
                showToast(String.format("%s is busy.",enContactName));
                hangUpCall();
            }
            else if (caller_id != null && caller_id.equals(enContactId)) {
                Log.i(TAG, "Call ended. canceled " +room_id +" :::  " + EnCallRTCActivity.this.room_id );
                showToast("Call ended. canceled ");
                hangUpCall();
            } else if (room_id != null && room_id.equals(EnCallRTCActivity.this.room_id)) {
                showToast("Rejected.");
                hangUpCall();
            }
        }
    }

    private void initBluetoothService() {
        // The headset proxy arrives asynchronously. About 600 ms after it connects, voice is
        // routed to the headset through a Handler bound to the calling thread.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        bluetoothHeadset = (BluetoothHeadset) proxy;
                        new Handler().postDelayed(() -> connectBluetoothAudio(), 600);
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    // Drops the proxy, so hasConnectedDevice reports false from then on.
                    if (profile == BluetoothProfile.HEADSET)
                        bluetoothHeadset = null;
                }
            }, BluetoothProfile.HEADSET);
        }
    }

    private void unBoundBluetoothService() {
        // Releases the headset proxy; it is called on destroy and before re-binding on a new
        // connection.
        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, bluetoothHeadset);
        }
    }

    /**
     * True only when a proxy exists and at least one headset is connected.
     */
    private boolean hasConnectedDevice() {
        if (bluetoothHeadset == null || bluetoothHeadset.getConnectedDevices().size() <= 0) {
            return false;
        }
        return true;
    }


    /**
     * Starts voice recognition on the first connected headset, which opens its voice link. Errors
     * are logged, not thrown.
     */
    private void connectBluetoothAudio() {
        if (!hasConnectedDevice()) return;
        try {
            if (bluetoothHeadset != null) {
                bluetoothHeadset.startVoiceRecognition(bluetoothHeadset.getConnectedDevices().get(0));
            }
        } catch (Exception e) {
            TalkSGUtil.e("EnCallRTCActivity connectBluetoothAudio error: " + e);
        }
    }

    /**
     * Stops voice recognition on the first connected headset so audio can go to the speaker.
     */
    private void disconnectBluetoothAudio() {
        if (!hasConnectedDevice()) return;
        try {
            if (bluetoothHeadset != null) {
                bluetoothHeadset.stopVoiceRecognition(bluetoothHeadset.getConnectedDevices().get(0));
            }
        } catch (Exception e) {
            TalkSGUtil.e("EnCallRTCActivity disconnectBluetoothAudio error: " + e);
        }
    }

    /**
     * Registered with the activity context, not the local broadcast manager, because ACL events
     * are system broadcasts.
     */
    private void initBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, filter);
    }

    // 蓝牙广播监听
    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Only connections are acted on. The proxy is rebuilt so a newly connected headset
            // gets voice routed to it; disconnections are ignored here.
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                unBoundBluetoothService();
                initBluetoothService();
            }
        }
    }

}
