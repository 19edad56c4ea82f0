/*
 * Receives push messages and turns each into a system notification, an incoming-call action or a
 * busy reply, then queues a task that fetches data for the push. onMessageReceived reloads the
 * pending notification lines and the badge count from preferences into instance fields.
 * handleReceivedMessage then writes trace records around generateNotification and fetchData, and
 * sendRecord may queue an issue report when delivery looks late. The pending lines and the badge
 * count are written back to preferences so the next message can rebuild the inbox-style summary.
 * onNewToken sends a refreshed token to the server only when a device id exists.
 */
package hello.talksg.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hello.talksg.R;
import hello.talksg.activity.TalkSGActivity_;
import hello.talksg.activity.handler.EnCallHandler;
import hello.talksg.activity.handler.ReportIssueHandler;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.GCMRegistrationTask;
import hello.talksg.activity.task.PostReceivedNotificationTask;
import hello.talksg.activity.task.PostReceivedNotificationTask_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.ReportIssueMessage;
import hello.talksg.entity.message.enterprise.EnCallMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Thresholds in milliseconds for sendRecord: 30 minutes is 1,800,000 and 5 minutes is 300,000.
     */
    public static final long MIN_30 = 30 * 60 * 1000;
    public static final long MIN_5 = 5 * 60 * 1000;

    /**
     * Fixed id for the inbox-style notification, so each new post replaces the previous one
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 200;

    public static final int AUDIO_ID = 201;

    /**
     * Reloaded from preferences on every message, raised by calculateBadge and saved back there.
     */
    private int badgeCount;

    private Context context;
    /**
     * Separator used to join PENDING_NOTI into one preference string and to split it back.
     */
    public static final String PENDING_NOTI_DELIMITER = "%&%";
    /**
     * Lines shown in the inbox notification, rebuilt from preferences for every incoming message.
     */
    public CopyOnWriteArrayList<String> PENDING_NOTI;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = getApplicationContext();
        // Publishes the application context through a shared static for other code.
        TalkSGCommonConstants.cContext = context;

        remoteMessage.getFrom();
        // A fresh list per message, so it holds only the stored lines plus this message's line.
        PENDING_NOTI = new CopyOnWriteArrayList<>();

        String pendingNoti = new TalkSGPref_(context).pendingNoti().getOr("");
        TalkSGUtil.d("pendingNoti=" + pendingNoti);
        // Splitting an empty string would yield one empty element, so an empty preference adds
        // nothing.
        if (!pendingNoti.isEmpty()) {
            PENDING_NOTI.addAll(Arrays.asList(pendingNoti.split(PENDING_NOTI_DELIMITER)));
        }

        TalkSGUtil.d("message incoming");

        badgeCount = (Integer) new TalkSGPref_(context).badgeCount().getOr(0);

        // The server's send time is passed on so sendRecord can judge the delivery delay.
        handleReceivedMessage(remoteMessage.getData(), remoteMessage.getSentTime());
    }

    private void handleReceivedMessage(Map pushMessageData, long sentTime) {
        TalkSGUtil.restartService(context);
        // A payload with no "msg" value counts as silent: no notification is built, and fetchData
        // passes the flag to its task.
        boolean silent = TalkSGUtil.getStringValue(pushMessageData, "msg") == null;
        // Runs before this message's trace lines are written, so a report built here holds only
        // earlier records.
        sendRecord(sentTime);
        TalkSGUtil.safeWriteRecord(context, generateRecord(pushMessageData, sentTime, "generateNotification start"));
        generateNotification(pushMessageData, silent);
        TalkSGUtil.safeWriteRecord(context, generateRecord(pushMessageData, sentTime, "generateNotification ended"));
        TalkSGUtil.safeWriteRecord(context, generateRecord(pushMessageData, sentTime, "fetchData getUnack start"));
        fetchData(silent);
        TalkSGUtil.safeWriteRecord(context, generateRecord(pushMessageData, sentTime, "fetchData getUnack ended"));
        TalkSGUtil.d("Displayed notification.");
    }

    /**
     * Queues an issue report only when a message arrived late and no earlier check explains the
     * delay. It returns early, in order, if the message was delivered within 5 minutes of sending,
     * was sent before the last login, arrived within 30 minutes of that login, or a report was
     * sent in the last 5 minutes. Example: a message sent 10 minutes ago, a login 2 hours ago and
     * no stored report time lead to a report being queued.
     */
    private void sendRecord(long sentTime) {
        TalkSGPref_ talkSGPref = new TalkSGPref_(context);
        long current = System.currentTimeMillis();
        long lastLogin = talkSGPref.lastLogin().getOr(0L);
        long lastTimeReportSend = talkSGPref.lastReportTime().getOr(0L);
        if (current - sentTime <= MIN_5) {
            // Normal
            return;
        }
        if (sentTime < lastLogin) {
            // return if message is sent before login
            return;
        }
        if (current - lastLogin <= MIN_30) {
            // Normal
            return;
        }
        // A stored zero means no report time is recorded, so the 5-minute throttle does not apply.
        if (lastTimeReportSend != 0 && current - lastTimeReportSend <= MIN_5) {
            // Normal
            return;
        }

        ReportIssueMessage reportIssueMessage = new ReportIssueMessage();
        reportIssueMessage.getIssueMap().put("message", generateReport());
        MessagingEngine_.getInstance_(context).addMessage(reportIssueMessage, new ReportIssueHandler(context));
    }

    /**
     * Report body: every stored trace record, then one tab-separated line with the device model,
     * the SDK level and, when a cached user exists, that user's id and name.
     */
    private String generateReport() {
        String record = TalkSGUtil.safeReadRecord(context);
        StringBuilder sb = new StringBuilder(record);
        User currentUser = TsCacheHelper_.getInstance_(context).getUser();
        sb.append("============== ").append(Build.MODEL).append("\t").append(Build.VERSION.SDK_INT).append("\t");
        if (currentUser != null) {
            sb.append(currentUser.getUserId()).append("\t").append(currentUser.getName()).append("\t");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Builds one tab-separated trace line: the step label, then cid, msg and the send time as
     * month/day and time in the default locale. Absent values print as "null" through
     * String.format.
     */
    private String generateRecord(Map pushMessageData, long sentTime, String from) {
        if (from == null) {
            from = "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
        String cid = TalkSGUtil.getStringValue(pushMessageData, "cid");
        String msg = TalkSGUtil.getStringValue(pushMessageData, "msg");
        StringBuilder sb = new StringBuilder(from).append("\t");
        sb.append(String.format("cid=%s", cid)).append("\t");
        sb.append(String.format("msg=%s", msg)).append("\t");
        sb.append(String.format("sent_time=%s", sdf.format(sentTime))).append("\t");
        return sb.toString();
    }

    /**
     * Sets the static push flag, then posts the task to the main looper so it is created and
     * executed there rather than on the thread that delivered the push.
     */
    private void fetchData(boolean silent) {
        TalkSGCommonConstants.isFromPush = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PostReceivedNotificationTask task = PostReceivedNotificationTask_.getInstance_(context);
                task.setSilent(silent);
                task.execute();
            }
        });
    }

    /**
     * Reads the payload fields, then works in order: it stops for a message in the open thread,
     * handles call pushes of type 150, and broadcasts a reject for type 1013. It then builds the
     * tap intent, records the line and badge, and posts the notification. A silent payload skips
     * all of this.
     */
    private void generateNotification(Map pushMessageData, boolean silent) {

        String msg = TalkSGUtil.getStringValue(pushMessageData, "msg");
        String tabStr = TalkSGUtil.getStringValue(pushMessageData, "tab");
        String cid = TalkSGUtil.getStringValue(pushMessageData, "cid");
        String eid = TalkSGUtil.getStringValue(pushMessageData, "eid");
        String badgeStr = TalkSGUtil.getStringValue(pushMessageData, "badge");
        String reminder = TalkSGUtil.getStringValue(pushMessageData, "reminder");
        String recip = TalkSGUtil.getStringValue(pushMessageData, "name");
        String extId = TalkSGUtil.getStringValue(pushMessageData, "ext_id");
        String msgType = TalkSGUtil.getStringValue(pushMessageData, "msg_type");
        String roomId = TalkSGUtil.getStringValue(pushMessageData, "room_id");
        String busy = TalkSGUtil.getStringValue(pushMessageData, "busy");

        boolean isReminder = "1".equals(reminder);

        TalkSGUtil.d("Server badge=" + badgeStr);
        TalkSGUtil.d("pushMessages=" + msg + ", tabStr=" + tabStr + ", cid=" + cid + ", eid=" + eid);

        Integer tabIndex = null;
        if (tabStr != null) {
            // "tab" is 1-based in the payload, so "1" gives index 0. Only 0 and 1 are later put on
            // the intent. A non-numeric value throws NumberFormatException here.
            tabIndex = Integer.parseInt(tabStr) - 1;
        }

        if (!silent) {
            // On API 21 and later the notification is dropped when cid matches the thread
            // currently shown. On older versions it is dropped whenever isMoreActivityRunning is
            // true.
            if (Build.VERSION.SDK_INT >= 21) {
                if (cid != null && cid.equals(TalkSGCommonConstants.currenThreadId)) {
                    return;
                }
            } else {
                if (TalkSGUtil.isMoreActivityRunning()) {
                    return;
                }
            }

            // For type 150, when the app is in the foreground with an EnCallRTCActivity on top and
            // the current namespace gives an id, a reply is queued instead. That reply has type
            // 1013 and busy "y", and is addressed to the sender's ext_id. Otherwise a present
            // room_id opens the incoming-call screen. In both cases no notification is posted.
            if (msgType != null && msgType.equals(String.valueOf(150))) {
                EnNameSpace currentNs = TsCacheHelper_.getInstance_(context).getCurrentNs(false);
                // The empty default makes the busy branch fail its isEmpty check when no namespace
                // is cached.
                String extUserId = "";
                if (currentNs != null) {
                    extUserId = currentNs.getMyId();
                }
                TalkSGUtil.d("delay generateNotification: " + ActivityCallback.topActivityName);
                if (TalkSGUtil.isAppOnForeground(context) && ActivityCallback.topActivityName.contains("EnCallRTCActivity") && !TextUtils.isEmpty(extUserId)) {
                    TalkSGUtil.d("delay generateNotification: return");

                    EnCallMessage enCallMessage = new EnCallMessage();
                    enCallMessage.setEid(eid);
                    enCallMessage.setExtId(extUserId);
                    enCallMessage.setMsg_type(String.valueOf(1013));
                    enCallMessage.setRecip(extId);
                    enCallMessage.setBusy("y");
                    MessagingEngine_.getInstance_(context).addMessage(enCallMessage, new EnCallHandler(Looper.getMainLooper(), context));

                    return;
                }

                if (!TextUtils.isEmpty(roomId)) {
                    TalkSGUtil.showIncomingCallActivity(context, extId, recip, eid, roomId);
                    return;
                }
            }

            // Type 1013 broadcasts room_id and busy, then still falls through to post a
            // notification.
            if (msgType != null && msgType.equals(String.valueOf(1013))) {
                TalkSGUtil.sendRejectBroadcast(context, roomId, busy);
            }

            // Create notification for pushMessages
            Intent newIntent;

            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing instance in the task.
            newIntent = TalkSGActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).get();

            String channelId = "Message";
            // Types 1011, 1012 and 1013, and texts containing the missed-call string, go to the
            // "Other" channel. Everything else goes to "Message".
            if (isOtherPush(msgType, msg)) {
                channelId = "Other";
            }

            if (tabIndex != null && tabIndex >= 0 && tabIndex < 2) {
                newIntent.putExtra("tab_index", tabIndex);

                if (cid != null) {
                    newIntent.putExtra("cid", cid);
                }
            }

            if (eid != null) {
                newIntent.putExtra("eid", eid);
            }

            // The request code is the current time in tenths of a second, so successive
            // notifications get different PendingIntents. FLAG_CANCEL_CURRENT replaces any
            // PendingIntent that matches.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() / 100), newIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Keep only the tail of long messages from this conversation
            if ("a33f7c2f-582d-31f9-8ff9-4d49201e8fcc".equals(cid)) {
                // Example: a 40-character message keeps only its last 29 characters.
                if (msg != null && msg.length() > 29) {
                    msg = msg.substring(msg.length() - 29);
                }
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The line is added before the badge is raised, so the summary below already counts
            // this message.
            PENDING_NOTI.add(msg);
            calculateBadge(badgeStr, isReminder);

            // Below API 16, each message is posted as its own notification under a time-based id.
            // From API 16 on, one inbox notification under NOTIFICATION_ID lists every pending
            // line and replaces the previous one.
            if (Build.VERSION.SDK_INT < 16) {
                Notification n = new NotificationCompat.Builder(context, channelId)
                                .setLights(0xFF1E77FB, 200, 4800)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.app_icon)
                                .setTicker(msg)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(true)
                                .setContentTitle("Tok-Tok!")
                                .setContentInfo("You have " + badgeCount + " new Tok-Tok!")
                                .setContentText(msg)
                                .setPriority(Notification.PRIORITY_HIGH)
                                .build();

                notificationManager.notify((int) (System.currentTimeMillis() / 100), n);
            } else {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle("Tok-Tok!");
                for (String s : PENDING_NOTI) {
                    inboxStyle.addLine(s);
                }
                inboxStyle.setSummaryText("You have " + badgeCount + " new Tok-Tok!");

                NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, channelId);
                notiBuilder.setColor(getResources().getColor(R.color.noti_icon_bg));
                notiBuilder.setLights(0xFF1E77FB, 200, 4800);
                notiBuilder.setContentIntent(contentIntent);
                notiBuilder.setWhen(System.currentTimeMillis());
                notiBuilder.setSmallIcon(R.drawable.app_icon);
                if (Build.VERSION.SDK_INT >= 23) {
                    notiBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_noti_icon));
                }
                notiBuilder.setAutoCancel(true);
                notiBuilder.setContentTitle("Tok-Tok!");
                notiBuilder.setTicker(msg);

                // Vibration applies only from API 21, and stays on unless the preference turns it
                // off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    boolean play_vibrate = new TalkSGPref_(context).playVibrate().getOr(true);
                    if (play_vibrate) {
                        notiBuilder.setVibrate(TalkSGConstants.SHORT_VIBRATE_PATTERN);
                    }
                }
                notiBuilder.setContentText(msg);
                notiBuilder.setStyle(inboxStyle);
                notiBuilder.setPriority(Notification.PRIORITY_HIGH);

                Notification noti = notiBuilder.build();

                // The launcher badge gets the same count that the summary text shows.
                ShortcutBadger.applyCount(context, badgeCount);
                notificationManager.notify(NOTIFICATION_ID, noti);
            }
            // Saves all pending lines, joined by the delimiter, for the next message to reload.
            // This is reached only by non-silent messages that were not returned from earlier.
            new TalkSGPref_(context).edit().pendingNoti().put(TalkSGUtil.getConcatStringByCollection(PENDING_NOTI, PENDING_NOTI_DELIMITER)).apply();
        }
    }

    /**
     * True only when msg_type is present and is 1013, 1012 or 1011, or when msg contains the
     * missed-call string. A null msg_type returns false even for missed-call text.
     */
    private boolean isOtherPush(String msgType, String msg) {
        return msgType != null && (msgType.equals(String.valueOf(1013))
                || msgType.equals(String.valueOf(1012))
                || msgType.equals(String.valueOf(1011))
                || (msg != null && msg.contains(getString(R.string.audio_call_missed_msg))));
    }

    /**
     * The server's badge value is only logged, and the count is a local counter. A non-reminder
     * always adds one. A reminder adds one only when the count is zero. Example: at 3 a reminder
     * leaves 3, while at 0 a reminder makes it 1.
     */
    private void calculateBadge(String badgeStr, boolean isReminder) {
        TalkSGUtil.d("Incoming notification badge=" + badgeStr);
        TalkSGUtil.d("Current notification badge=" + badgeCount);
        if (!isReminder || badgeCount == 0) {
            try {
                badgeCount++;
                TalkSGUtil.d("####Total badgeCount=" + badgeCount);
                new TalkSGPref_(context).edit().badgeCount().put(badgeCount).apply();
            } catch (Exception e) {
                TalkSGUtil.e("invalid badge from server badge=" + badgeStr, e);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        /*
         * Registration token is updated on this method.
         */
        TalkSGUtil.d("FCM Refreshed token: " + token);
        // Without a device id, the refreshed token is only logged and not sent.
        String currentDi = TalkSGUtil.getDeviceId(getApplicationContext());
        if (currentDi != null && !currentDi.isEmpty()) {
            // The server update receives both the new token and the previously stored one, which
            // is null when none was saved.
            String currentToken = new TalkSGPref_(this).gcmRegistrationId().getOr(null);
            TalkSGUtil.d("FCM Refreshed update token. currentToken: " + currentToken);
            GCMRegistrationTask.updateGCMTokenInServer(this, token, currentToken);
        } else {
            TalkSGUtil.d("Skipped FCM Refreshed update token because di is empty.");
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
