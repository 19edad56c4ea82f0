/*
 * Applies a get_unack reply. Top-level keys carry settings: server URLs, feature flags, the wakeup
 * interval, the device token and the enterprise org list. Every other key that holds a BSON
 * document is one pending message. myHandleMessage applies the settings and passes each message to
 * processBson, which stores it through the chat and vote helpers and returns an UnackToken.
 * myHandleMessage then posts the tokens on EventBus, queues a DelUnackMessage for the collected
 * refs, requests the next page when more is Y, and reports late arrivals. processBson picks a
 * branch by subject, then by type, and calls itself on rewritten copies to reuse other branches.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.activity.task.EnReqNotiUpdateTask_;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.SingleHandlerThread;
import hello.talksg.core.SingleHandlerThread_;
import hello.talksg.core.helper.ContactEntryHelper;
import hello.talksg.core.helper.ContactEntryHelper_;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ContactHelper_;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.MediaPlayerHelper;
import hello.talksg.core.helper.MediaPlayerHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.UserHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.entity.Contact;
import hello.talksg.entity.UnackToken;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.User;
import hello.talksg.entity.dao.VoteThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnThreadDeleteHistory;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.entity.message.DelUnackMessage;
import hello.talksg.entity.message.PollInfoMessage;
import hello.talksg.entity.message.enterprise.EnConversationInfoMessage;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
import hello.talksg.entity.message.enterprise.ReceiveLateUnackMessage;
import hello.talksg.util.DateUtil;
import hello.talksg.util.MsgType;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;
import hello.talksg.util.TokTokUtil_;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;

/**
 * getResponseData, getBsonObj, getParams, getContext and getLooper come from AbstractHandler, and
 * the two myHandle methods override its hooks. The Javadoc that follows describes this class as a
 * whole, not the field it sits on.
 */
public class UnackHandler extends AbstractHandler {
    /**
     * Get http post response from server. Then save the
     * response into db or some place. Do not show any thing
     * in UI. Do not show any thing here.
     */
    private ContactHelper contactHelper;
    /**
     * conversationHelper, voteHelper, enConversationHelper and enVoteHelper are resolved once in
     * init through getInstance_. processBson writes through them without null checks, so init must
     * have run before any reply is handled.
     */
    private ConversationHelper conversationHelper;
    private VoteHelper voteHelper;
    /**
     * Queue for follow-up requests. processBson uses addMessage for poll and conversation info
     * requests; myHandleMessage uses addPriorityMessage only for the del_unack request.
     */
    private MessagingEngine engine;
    /**
     * Set in init and created again in myHandleMessage if it is found null. The setting keys and
     * handleShowNotifGuide read and write through it, while several other steps open their own
     * TalkSGPref_ instead.
     */
    private TalkSGPref_ mPref;
    /**
     * Only the looper of its handler thread is used: the delayed re-poll Runnable is posted there,
     * so it runs on that thread rather than on this handler's looper.
     */
    private SingleHandlerThread shThread;
    private EnVoteHelper enVoteHelper;

    private EnConversationHelper enConversationHelper;
    private ContactEntryHelper contactEntryHelper;
    /**
     * Defaults to true, so no sound plays unless setSilent(false) was called before the reply is
     * handled. Even then the flag is read only when at least one ref was collected.
     */
    private boolean isSilent = true;
    /**
     * Refs that processBson judged late, each followed by a comma, e.g. "r1,r2,". It is an
     * instance field that this class never clears, so it keeps every ref appended during this
     * handler's life. That includes appends made by nested processBson calls on copies of a
     * document.
     */
    private StringBuilder lateArrivalMsgRef = new StringBuilder("");

    /**
     * Both constructors end with init, so every helper field is resolved before a reply can be
     * handled.
     */
    public UnackHandler(Context context, Map<String, Object> params) {
        super(context, params);
        init();
    }

    /**
     * Passes a Looper to the superclass; the value returned by getLooper() is later handed to the
     * ReceiveLateUnackHandler.
     */
    public UnackHandler(Looper looper, Context context, Map<String, Object> params) {
        super(looper, context, params);
        init();
    }

    public boolean isSilent() {
        return isSilent;
    }

    /**
     * Must be called before the reply is handled, because myHandleMessage reads isSilent only
     * after its key loop.
     */
    public void setSilent(boolean silent) {
        this.isSilent = silent;
    }

    /**
     * Resolves each helper and the engine through the generated getInstance_ accessors. mPref is
     * built with the context field, while contactEntryHelper goes through getContext().
     */
    private void init() {
        mPref = new TalkSGPref_(context);
        contactEntryHelper = ContactEntryHelper_.getInstance_(getContext());
        voteHelper = VoteHelper_.getInstance_(context);
        contactHelper = ContactHelper_.getInstance_(context);
        conversationHelper = ConversationHelper_.getInstance_(context);
        enConversationHelper = EnConversationHelper_.getInstance_(context);
        enVoteHelper = EnVoteHelper_.getInstance_(context);
        engine = MessagingEngine_.getInstance_(context);
        shThread = SingleHandlerThread_.getInstance_(context);
    }

    /**
     * No part of the reply is applied on failure. Releasing the unack lock lets a later get_unack
     * acquire it, and the record line marks the end of the command. showErrorMsg is not read here.
     */
    @Override
    public void myHandleFailMessage(Message msg, boolean showErrorMsg) {
        TalkSGUtil.e("Failed unack myHandleFailMessage msg = " + msg);
        TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
        TalkSGUtil.safeWriteRecord(context, "cmd get_unack end fail.");
    }

    @Override
    public void myHandleMessage(Message msgIn) {
        // The success record is written as soon as this callback runs, before the body is checked,
        // so an ERROR or FAIL body is also recorded as success here.
        TalkSGUtil.safeWriteRecord(context, "cmd get_unack end success");
        // An ERROR or FAIL body, compared ignoring case, stops everything: the lock is released,
        // the startup flag below is left untouched, and no key of the reply is applied.
        if (getResponseData().equalsIgnoreCase("ERROR") || getResponseData().equalsIgnoreCase("FAIL")) {
            TalkSGUtil.i("(error) result for get_unack = " + getResponseData());
            TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
            return;
        }

        // Set only after the body passed the error check and before any key is processed, so it
        // stays set even if a later step throws.
        TalkSGUtil.setStartupGetUnackPerformed(true);
        TalkSGUtil.d("resultData for get_unack = " + getBsonObj());

        // The org sync runs only when a cached user exists and the server's en_orgs string differs
        // from the one stored on that user. Example: stored "e1,3" and server "e1,3;e2,7" differ,
        // so both orgs are synced and the new string is saved. The next reply with the same string
        // compares equal and skips the sync.
        User user = TsCacheHelper_.getInstance_(context).getUser();
        if (user != null) {
            String enOrg = TalkSGUtil.getStringValue(getBsonObj(), "en_orgs");
            // The first half covers a missing server value while the user holds one, compared by
            // reference; the second covers a present server value that differs. A null server
            // value leaves enArray null, so nothing is synced and null is simply stored on the
            // user.
            if ((enOrg == null && enOrg != user.getEnOrgs())
                    || (enOrg != null && !enOrg.equals(user.getEnOrgs()))) {

                //sync
                String enIds = enOrg;
                String[] enArray = null;
                if (enIds != null && !enIds.isEmpty()) {
                    // The orgs are ";"-separated "eid,ver" pairs. Example: "e1,3;e2,7" gives
                    // two doEnSync calls, (e1, 3) and (e2, 7). Every entry must contain a comma,
                    // or idS[1] throws.
                    enArray = enIds.split(";");
                }
                if (enArray != null && enArray.length > 0) {
                    // Syncs the orgs in the new server value. That value is stored on the user
                    // only after this loop.
                    for (String s : enArray) {
                        String[] idS = s.split(",");
                        String eid = idS[0];
                        String ver = idS[1];

                        // The cached namespace timestamp is passed as the last match point; an org
                        // with no cached namespace passes 0.
                        EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                        long lastMatch = 0l;
                        if (ns != null) {
                            lastMatch = ns.getTimestamp();
                        }
                        Map<String, Object> params = new HashMap<>();
                        TalkSGUtil.doEnSync(context, eid, ver, lastMatch, 0l, 0, params);
                    }
                }

                // The user is saved only after every doEnSync call has returned. If one throws,
                // the exception leaves myHandleMessage and the stored value stays as it was. The
                // next reply then still finds the two strings different.
                user.setEnOrgs(enOrg);
                UserHelper_.getInstance_(context).createOrUpdateUser(user);
            }
        }

        // Keys are handled in the BSON object's key order and matched ignoring case. ver and
        // en_orgs are skipped. Any other key is used only when its value is a BSON document, which
        // is treated as one pending message.
        Iterator<String> keys = getBsonObj().keySet().iterator();
        // Collected as ",ref1,ref2", and the leading comma is dropped before sending, e.g. refs a
        // and b become "a,b". An empty builder means there is nothing to acknowledge.
        StringBuilder allMsgRef = new StringBuilder("");
        if (mPref == null) {
            mPref = new TalkSGPref_(context);
        }
        // Only tokens with both an unack id and a main category are added. Messages that are
        // acknowledged but otherwise ignored are therefore not announced on the event bus.
        List<UnackToken> unackTokens = new ArrayList<>();
        // Set only by a more key whose value is Y, ignoring case. It decides whether tokens are
        // posted now and whether another get_unack follows.
        boolean more = false;
        while (keys.hasNext()) {
            String key = keys.next();
            TalkSGUtil.d("key=" + key);
            if ("subreq_admin_count".equalsIgnoreCase(key)) {
                // process admin count noti
                String adminCountStr = TalkSGUtil.getStringValue(getBsonObj(), key);
                // A null count is turned into an empty string, so the task always gets a non-null
                // argument.
                EnReqNotiUpdateTask_.getInstance_(context).execute(adminCountStr == null ? "" : adminCountStr);
                TalkSGUtil.d("adminCountStr=" + adminCountStr);
            } else if ("more".equalsIgnoreCase(key)) {
                // The value is cast to String and dereferenced, so a null or non-string more value
                // throws and the remaining keys of the reply are not applied.
                String moreStr = (String) getBsonObj().get(key);
                if (moreStr.equalsIgnoreCase("Y")) {
                    more = true;
                }
            } else if ("urls".equalsIgnoreCase(key)) {
                String urlStr = (String) getBsonObj().get(key);
                // Only a non-empty value replaces the stored server URLs; an empty or missing
                // value keeps the previous list.
                if (urlStr != null && !urlStr.isEmpty()) {
                    TalkSGUtil.d("Update updated url urls=" + urlStr);
                    TalkSGPref_.TalkSGPrefEditor_ ed = new TalkSGPref_(context).edit();
                    ed.serverUrls().put(urlStr);
                    ed.apply();
                }

            } else if ("device_token_obj".equalsIgnoreCase(key)) {

                // check that currently not in progress of gcm registration
                if (!(TalkSGUtil.gcmLock.availablePermits() == 1)) {
                    // continue moves on to the next key, so the other settings in this reply are
                    // still applied while the device-token check waits for a later reply.
                    continue;
                }
                TalkSGPref_ talkSGPref = new TalkSGPref_(context);
                BSONObject deviceTokenObj = (BSONObject) getBsonObj().get(key);
                String serverDeviceToken = (String) deviceTokenObj.get("device_token");
                // The server copy comes from device_token inside device_token_obj; the client copy
                // comes from preferences, null when absent. If either token is empty, a full
                // re-sync runs. If they differ, compared ignoring case, the client token is pushed
                // with the flag true. If they are equal, the daily check below runs, or else a
                // plain device update with the flag false.
                String clientDeviceToken = talkSGPref.gcmRegistrationId().getOr(null);
                TalkSGUtil.d("Check device_token to upgrade server_device_token=" + serverDeviceToken + ",client_device_token=" + clientDeviceToken);
                if (TextUtils.isEmpty(clientDeviceToken) || TextUtils.isEmpty(serverDeviceToken)) {
                    TalkSGUtil.d("device_token need to upgrade. Register GCM again and update to server.");
                    TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
                    tokTokUtil.syncGCMDeviceToken(context);
                } else if (!clientDeviceToken.equalsIgnoreCase(serverDeviceToken)) {
                    TalkSGUtil.d("device_token need to upgrade. Server has wrong device_token, need to update.");
                    TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
                    tokTokUtil.updateDevice(clientDeviceToken, true);
                } else {

                    // only check once a day
                    long lastGcmTokenCheck = talkSGPref.lastGcmTokenCheck().getOr(0l);
                    TalkSGUtil.d("lastGcmTokenCheck=" + lastGcmTokenCheck);
                    // 86400000 ms is 24 hours. A missing lastGcmTokenCheck reads as 0. The re-sync
                    // path is taken when the stored time is below DateUtil.getOldTime(interval);
                    // otherwise only updateDevice runs.
                    long interval = 86400000L;

                    if (lastGcmTokenCheck < DateUtil.getOldTime(interval)) {
                        TalkSGUtil.d("Call syncGCMDeviceToken. Will update device_token when token was change.");
                        TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
                        tokTokUtil.syncGCMDeviceToken(context, clientDeviceToken);
                    } else {
                        TalkSGUtil.d("Call updateDevice. Will update device info when changes detected.");
                        TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
                        // device token is same, just update
                        tokTokUtil.updateDevice(clientDeviceToken, false);
                    }
                }
            } else if ("wakeup_interval".equalsIgnoreCase(key)) {
                TalkSGPref_ talkSGPref = new TalkSGPref_(context);
                int wakeupInterval;
                // An empty or missing value counts as 0, and a value is trimmed before parsing, so
                // " 300 " reads as 300. A non-numeric value throws NumberFormatException out of
                // myHandleMessage, and later keys are not applied.
                String wakeupIntervalStr = TalkSGUtil.getStringValue(getBsonObj(), key);
                TalkSGUtil.d("Server wakeupInterval=" + wakeupIntervalStr);
                if (TextUtils.isEmpty(wakeupIntervalStr)) {
                    wakeupInterval = 0;
                } else {
                    wakeupInterval = Integer.parseInt(wakeupIntervalStr.trim());
                }
                // update the pref if updated
                if (talkSGPref.wakeupInterval().getOr(0) != wakeupInterval) {
                    TalkSGUtil.d("Update wakeupInterval=" + wakeupInterval);
                    TalkSGPref_.TalkSGPrefEditor_ ed = talkSGPref.edit();
                    ed.wakeupInterval().put(wakeupInterval);
                    ed.apply();
                    TalkSGUtil.startAlarm(context);
                }
            } else if ("url_feature".equalsIgnoreCase(key)) {
                // This key and the seven after it each copy the value, cast to String, into its
                // own preference with a separate apply. A non-string value throws
                // ClassCastException.
                String urlFeature = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_feature().put(urlFeature);
                ed.apply();
            } else if ("url_terms".equalsIgnoreCase(key)) {
                String urlTerms = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_terms().put(urlTerms);
                ed.apply();
            } else if ("url_faq".equalsIgnoreCase(key)) {
                String urlFaq = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_faq().put(urlFaq);
                ed.apply();
            } else if ("url_admin_help".equalsIgnoreCase(key)) {
                String urlAdminHelp = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_admin_help().put(urlAdminHelp);
                ed.apply();
            } else if ("url_invite".equalsIgnoreCase(key)) {
                String urlInvite = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_invite().put(urlInvite);
                ed.apply();
            } else if ("url_upload".equalsIgnoreCase(key)) {
                String urlUpload = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_upload().put(urlUpload);
                ed.apply();
            } else if ("url_noti_support".equalsIgnoreCase(key)) {
                String urlNotiSupport = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.url_noti_support().put(urlNotiSupport);
                ed.apply();
            } else if ("allow_video".equalsIgnoreCase(key)) {
                String allowVideo = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.allow_video().put(allowVideo);
                ed.apply();
            } else if ("allow_gif".equalsIgnoreCase(key)) {
                String allowGif = (String) getBsonObj().get(key);
                TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
                ed.allow_gif().put(allowGif);
                ed.apply();
            } else if ("ver".equalsIgnoreCase(key)) {
                // do nothing
            } else if ("en_orgs".equalsIgnoreCase(key)) {
                //do nothing
            } else if (getBsonObj().get(key) instanceof BSONObject) {
                // Each message gets its own try, so a failure is logged and the loop goes on with
                // the next key. The failing message's ref is then never added to allMsgRef and is
                // left out of the del_unack request.
                BSONObject bson = (BSONObject) getBsonObj().get(key);
                try {

                    UnackToken unackToken = processBson(bson);
                    // processBson returns null for a null document or a config sender, which adds
                    // nothing. A token with an id but no main, such as one for a deleted thread or
                    // an unhandled subject, is still acknowledged through allMsgRef but is not
                    // posted.
                    if (unackToken != null && unackToken.getUnackId() != null) {

                        // add to allMsgRef
                        allMsgRef.append(",").append(unackToken.getUnackId());
                        if (unackToken.getMain() != null) {
                            unackTokens.add(unackToken);
                        }
                    }
                } catch (Exception ex) {
                    TalkSGUtil.e("GETUNACK EXCEPTION!!!!", ex);
                }
            }
        }


        if (!more) {
            // Tokens are posted only when more is not Y. The list is local to this call, so tokens
            // from a page that had more are never carried over to the next request.
            EventBus.getDefault().post(unackTokens);
        }

        // added timer for fetching again in pollInterval() secs
        TalkSGPref_ pref = new TalkSGPref_(getContext());
        // Each alert pref defaults to on. If any of the four is off, one delayed re-poll is
        // scheduled pollInterval seconds later, 30 when the pref is unset.
        boolean chatAlertOff = !pref.chatAlerts().getOr(true);
        boolean groupchatAlertOff = !pref.groupChatAlerts().getOr(true);
        boolean voteAlertOff = !pref.voteAlerts().getOr(true);
        boolean eventAlertOff = !pref.eventAlerts().getOr(true);
        long now = DateUtil.getCurrentTime();
        if (chatAlertOff || groupchatAlertOff || voteAlertOff || eventAlertOff) {
            final int pollIntervalSecs = pref.pollInterval().getOr(30);
            TalkSGUtil.i("One of the notifications is turned off. Fetching again in " + pollIntervalSecs + " secs..");
            // When the Runnable fires, it fetches again only if isMoreActivityRunning is true and
            // at least pollIntervalSecs have passed since lastGetUnackTime, which is written just
            // below. Example with 30 s: this reply at t and the Runnable at t+30 s give 30000 >=
            // 30000, so getUnack runs. If another reply arrived at t+10 s, the gap is 20000 and
            // nothing happens.
            new Handler(shThread.getHandlerThread().getLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (TalkSGUtil.isMoreActivityRunning()) {
                        long now = DateUtil.getCurrentTime();
                        boolean timeLast = now - pref.lastGetUnackTime().getOr(now) >= pollIntervalSecs * 1000;
                        if (timeLast) {
                            TalkSGUtil.i("Automatically doing a get_unack..");
                            TokTokUtil_ tokTokUtil = TokTokUtil_.getInstance_(context);
                            tokTokUtil.getUnack(context);
                        }
                    }
                }
            }, pollIntervalSecs * 1000);

        }
        // Written on every reply that passes the error check, whether or not a re-poll was
        // scheduled. It is the reference point for the elapsed-time test in any pending Runnable;
        // when it is missing, that test reads it as the current time, giving a gap of 0.
        pref.lastGetUnackTime().put(now);


        TalkSGUtil.d("UnackHandler isSilent=" + isSilent);

        TalkSGUtil.d("UnackHandler isSilent=" + isSilent);
        // nothing to acknowledge, release the lock
        if (allMsgRef.length() == 0) {
            TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
            return;
        }

        // check silent mode
        if (!isSilent) {
            TalkSGUtil.d("UnackHandler creating mediaplayerhelper.");
            // Sound needs all three: isSilent false, at least one collected ref, and toPlay
            // returning true.
            MediaPlayerHelper mediaPlayerHelper = MediaPlayerHelper_.getInstance_(getContext());
            if (mediaPlayerHelper.toPlay()) {
                mediaPlayerHelper.playSound("double_hip_hop");
                TalkSGUtil.d("UnackHandler play notification song.");
            }
        }
        // The length check above ensures the builder starts with the comma that substring(1)
        // removes.
        String allMessageRef = allMsgRef.substring(1);
        // do some param check here
        if (getParams().containsKey("delUnackHandler")) {
            // del_unack is sent only when the caller passed a DelUnackHandler under
            // delUnackHandler; the value is cast to that class and queued with addPriorityMessage.
            // Without this param, the collected refs are not acknowledged by this handler.
            TalkSGUtil.i("getUnack called !!!DelUnack " + this);

            DelUnackMessage msg = new DelUnackMessage();
            // del the unack message
            msg.setMsgRef(allMessageRef);
            DelUnackHandler handler = (DelUnackHandler) getParams().get("delUnackHandler");
            engine.addPriorityMessage(msg, handler);
            TalkSGUtil.safeWriteRecord(context, String.format("cmd del_unack send. allMsgRef = %s.", allMessageRef));
        }
        //=============check more flag and call again=================
        if (more) {
            // With more set, the lock is released first so the next getUnack can take it. This
            // runs after the del_unack for this page has been queued, and this page's tokens were
            // not posted above.
            TalkSGUtil.i("More unack....");
            TalkSGUtil.releaseLock(TalkSGUtil.getUnackLock, "unack");
            TokTokUtil_.getInstance_(context).getUnack(context);
        }


        //===============report late arriving messages when checkLateArrival is requested
        boolean isCheckLateArrival = false;
        // The value under checkLateArrival is unboxed, so it must be a Boolean; a null stored
        // under that key throws NullPointerException.
        if (getParams().containsKey("checkLateArrival")) {
            isCheckLateArrival = (boolean) getParams().get("checkLateArrival");
        }
        // The report goes out only when it was requested and at least one late ref exists. msgRef
        // keeps the trailing comma, e.g. "r1,r2,", and is sent with the OS release, model and
        // manufacturer through a ReceiveLateUnackHandler on this handler's looper.
        if (isCheckLateArrival && lateArrivalMsgRef.length() > 0) {
            ReceiveLateUnackMessage msg = new ReceiveLateUnackMessage();
            msg.setMsgRef(lateArrivalMsgRef.toString());
            msg.setOs(String.valueOf(Build.VERSION.RELEASE));
            msg.setModel(Build.MODEL);
            msg.setManufacturer(Build.MANUFACTURER);
            ReceiveLateUnackHandler handler = new ReceiveLateUnackHandler(getLooper(), context);
            engine.addMessage(msg, handler);
        }
    }

    /**
     * Returns null only for a null document or a config sender. Every other path returns a token
     * whose unack id is ref; main, sub and refId are filled only by branches that stored or
     * changed something. Tokens returned by nested calls on rewritten copies are discarded by
     * their callers.
     */
    private UnackToken processBson(BSONObject bson) {
        if (bson == null)
            return null;
        // These fields are read from every document before dispatch: pid comes from ref_id, and
        // sendTime is parsed from the time string.
        String type = TalkSGUtil.getStringValue(bson, "type");
        String timeStr = TalkSGUtil.getStringValue(bson, "time");
        Date sendTime = DateUtil.parseLongStrToDate(timeStr);
        String msg = TalkSGUtil.getStringValue(bson, "msg");
        String ref = TalkSGUtil.getStringValue(bson, "ref");
        String cid = TalkSGUtil.getStringValue(bson, "cid");
        String pid = TalkSGUtil.getStringValue(bson, "ref_id");

        // A missing msg_type counts as 0. A non-numeric one throws NumberFormatException, which
        // myHandleMessage catches for this document.
        int msgType;
        String msgTypeStr = TalkSGUtil.getStringValue(bson, "msg_type");
        if (msgTypeStr == null) {
            msgType = 0;
        } else {
            msgType = Integer.parseInt(msgTypeStr);
        }
        TalkSGUtil.d("msgType=" + msgType);

        if (cid == null) {
            cid = null;
        }

        // config messages are skipped
        Object senderObj = bson.get("sender");
        // The msg branches read sender as a String and the en_ branches read it as a BSON
        // document, so this config check applies only to the string form. A config sender yields
        // null, which myHandleMessage treats as nothing to acknowledge.
        if (senderObj instanceof String) {
            String sender = (String) senderObj;
            if (sender.equals("config_set") ||
                    sender.equals("config_svr") ||
                    sender.equals("config_str")) {
                return null;
            }
        }
        UnackToken unackToken = new UnackToken();
        unackToken.setUnackId(ref);
        // With neither cid nor ref_id, the message only needs acknowledging, so the token holds
        // just the ref.
        if (cid == null && pid == null) {
            return unackToken;
        }

        // A missing sub becomes an empty string so the equals and startsWith checks below never
        // see null; such a document falls through to the general branch.
        String subject = (String) bson.get("sub");
        if (subject == null) {
            subject = "";
        }

        // Without a type, no branch can store the message, so it is only acknowledged.
        if (type == null) {
            return unackToken;
        }

        // messages older than 10 minutes are reported as late arrivals
        if (ref != null && cid != null && sendTime.getTime() < DateUtil.getOldTime(600000L)) {
            // The ref is appended before any branch runs, so it is reported late even if a branch
            // returns early afterwards. A nested call on a copy of the same document appends the
            // same ref again.
            lateArrivalMsgRef.append(ref).append(",");
        }

        // Each branch checks the subject before the type. A subject that starts with HSM-INTERNAL-
        // and is not listed here yields a token with only the ref, but for
        // HSM-INTERNAL-OTHER-STATUS-MSG, which goes on by its type and is stored as a status message.
        if ("HSM-INTERNAL-NEWSUB".equals(subject)) {
            // Subject change in a personal chat: a type-1050 message is stored, and the thread
            // takes the new subject only if this message is newer than its last update.
            // prevSubject is set only while it is null, so a thread starting at A and changed to
            // B, then C, keeps A.
            if (("msg".equals(type))) {
                String from = (String) bson.get("sender");
                String recip = (String) bson.get("recip");
                recip = addSender(recip, from);

                ConversationHelper ConversationHelper = ConversationHelper_.getInstance_(getContext());
                ConversationThread thread = ConversationHelper.getThreadById(cid);
                if (thread == null) {
                    thread = new ConversationThread();
                    thread.setId(cid);
                    thread.setRecipients(recip);
                } else if (thread.getStatus() == -1) {
                    // A thread with status -1 is left unchanged, and the token carries only the
                    // ref.
                    return unackToken;
                }
                String newSubjectStr = (String) bson.get("newsub");

                ConversationMessage message = new ConversationMessage();
                message.setType(1050);
                message.setThreadId(cid);
                message.setFrom(from);
                message.setText(msg);
                message.setTimestamp(sendTime);
                message.setId(ref);

                // An older message is still saved, but it leaves the thread's time, preview and
                // subject as they are.
                if (thread.getLastUpdated() == null || thread.getLastUpdated().before(sendTime)) {
                    thread.setLastUpdated(sendTime);
                    thread.setPreview(from + ": " + msg);
                    if (thread.getPrevSubject() == null) {
                        thread.setPrevSubject(thread.getSubject());
                    }
                    thread.setSubject(newSubjectStr);
                }
                ConversationHelper.createOrUpdateThread(thread);
                ConversationHelper.createOrUpdateMessage(message);

                unackToken.setMain(UnackToken.CHAT);
                HashSet<Integer> set = new HashSet<>();
                set.add(UnackToken.TALKSG_CHAT);
                unackToken.setSub(set);
                unackToken.setRefId(cid);
            } else if (("en_msg".equals(type))) {
                // Enterprise form of the subject change. The sender is the first entry read from
                // the sender document. The org must be cached by getNs and also listed by
                // getEnterpriseNamespaces, and the message must be newer than any delete of this
                // conversation. Messages from my own id in that org are skipped, leaving a
                // ref-only token.
                String eid = (String) bson.get("eid");
                TalkSGUtil.i("sender = " + bson.get("sender"));
                BSONObject sendObj = (BSONObject) bson.get("sender");

                String pCreator = (String) bson.get("p_creator");
                ArrayList<EnterpriseRecipient> recipients = TalkSGUtil.readEnRecipFromBson(sendObj, eid);
                EnterpriseRecipient from = recipients.get(0);

                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                if (ns == null) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }


                // check if I need to process this message at my side
                boolean isProcessMsg = !(isDeletedMessage(cid, eid, sendTime));
                if (!isProcessMsg) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();
                boolean isMyMsg = myId.equals(from.getContactId());
                if (!isMyMsg) {
                    // A conversation seen for the first time is created with status -11, its
                    // recipients and its pid if present. An EnConversationInfoMessage is then
                    // queued so that the reply to it can fill in the rest.
                    EnConversationThread thread = enConversationHelper.getThreadById(cid);
                    if (thread == null) {
                        thread = new EnConversationThread();
                        thread.setId(cid);
                        thread.setEid(eid);
                        thread.setLastUpdated(sendTime);
                        thread.setStatus(-11);
                        thread.setRecipients(recipients);
                        if (pid != null) {
                            thread.setPid(pid);
                        }

                        enConversationHelper.createOrUpdateThread(thread);

                        final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                        encInfoMsg.setCid(cid);
                        encInfoMsg.setEid(eid);
                        encInfoMsg.setSender(ns.getMyId());
                        //add additional message to retrieve thread creator and other missing info from server
                        final Map<String, Object> handlerParams = new HashMap<>();
                        handlerParams.put("eid", eid);
                        // addMessage is called from the AsyncTask's background method rather than
                        // directly on this thread. The EnConversationInfoHandler is also built
                        // there and receives eid through its params.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                EnConversationInfoHandler handler = new EnConversationInfoHandler(getContext(), handlerParams);
                                engine.addMessage(encInfoMsg, handler);
                                return null;
                            }
                        }.execute();
                    } else {
                        if (thread.getStatus() == -1) {
                            return unackToken;
                        }
                    }

                    String newSubjectStr = (String) bson.get("newsub");
                    //enc msg
                    ConversationMessage message = enConversationHelper.getMessageById(ref);
                    // An existing message with this ref is reused as it is, and a deleted one
                    // stops processing with a ref-only token; only a new message is written here.
                    if (message == null) {
                        message = new ConversationMessage();
                        message.setType(1050);
                        message.setThreadType(1);
                        message.setThreadId(cid);
                        message.setFrom(from.getContactId());
                        message.setEfrom(from);
                        message.setMyself(from.getContactId().equals(myId));
                        message.setId(ref);
                        message.setText(msg);
                        message.setTimestamp(sendTime);

                        enConversationHelper.createOrUpdateMessage(message);
                    } else {
                        if (message.isDeleted()) {
                            return unackToken;
                        }
                    }
                    //update to latest info from new msg
                    if (thread.getLastUpdated() == null || thread.getLastUpdated().before(sendTime)) {
                        // Runs only for a message newer than the thread: the preview becomes the
                        // bare text and prevSubject keeps the first recorded subject. The thread
                        // is saved below whether or not this ran.
                        thread.setLastUpdated(sendTime);
                        thread.setPreview(msg);
                        if (thread.getPrevSubject() == null) {
                            thread.setPrevSubject(thread.getSubject());
                        }
                        thread.setSubject(newSubjectStr);
                    }

                    enConversationHelper.createOrUpdateThread(thread);

                    HashSet<Integer> set = new HashSet<>();
                    unackToken.setMain(UnackToken.CHAT);
                    set.add(UnackToken.ENTERPRISE_CHAT);
                    unackToken.setSub(set);
                    unackToken.setRefId(cid);
                }
            }
        } else if ("HSM-INTERNAL-NEWREPLYMODE".equals(subject)) {
            //process different type
            if (("en_msg".equals(type))) {
                // Reply-mode change, handled only for en_msg; a msg-type document with this
                // subject yields a ref-only token. It repeats the checks and thread creation of
                // the enterprise subject change and stores a type-1051 message. For a newer
                // message it sets the reply mode from getReplyModeInt instead of changing the
                // subject.
                TalkSGUtil.i(subject + type);
                String eid = (String) bson.get("eid");
                TalkSGUtil.i("sender = " + bson.get("sender"));
                BSONObject sendObj = (BSONObject) bson.get("sender");
                String pCreator = (String) bson.get("p_creator");
                ArrayList<EnterpriseRecipient> recipients = TalkSGUtil.readEnRecipFromBson(sendObj, eid);
                EnterpriseRecipient from = recipients.get(0);

                String newReplyMode = (String) bson.get("new_reply_mode");
                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                if (ns == null) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }


                // check if I need to process this message at my side
                boolean isProcessMsg = !(isDeletedMessage(cid, eid, sendTime));
                if (!isProcessMsg) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();
                boolean isMyMsg = myId.equals(from.getContactId());
                if (!isMyMsg) {
                    EnConversationThread thread = enConversationHelper.getThreadById(cid);
                    if (thread == null) {
                        thread = new EnConversationThread();
                        thread.setId(cid);
                        thread.setEid(eid);
                        thread.setLastUpdated(sendTime);
                        thread.setStatus(-11);
                        thread.setRecipients(recipients);
                        if (pid != null) {
                            thread.setPid(pid);
                        }

                        enConversationHelper.createOrUpdateThread(thread);

                        final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                        encInfoMsg.setCid(cid);
                        encInfoMsg.setEid(eid);
                        encInfoMsg.setSender(ns.getMyId());
                        //add additional message to retrieve thread creator and other missing info from server
                        final Map<String, Object> handlerParams = new HashMap<>();
                        handlerParams.put("eid", eid);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                EnConversationInfoHandler handler = new EnConversationInfoHandler(getContext(), handlerParams);
                                engine.addMessage(encInfoMsg, handler);
                                return null;
                            }
                        }.execute();
                    } else {
                        if (thread.getStatus() == -1) {
                            return unackToken;
                        }
                    }

                    //enc msg
                    ConversationMessage message = enConversationHelper.getMessageById(ref);
                    if (message == null) {
                        message = new ConversationMessage();
                        message.setType(1051);
                        message.setThreadType(1);
                        message.setThreadId(cid);
                        message.setFrom(from.getContactId());
                        message.setEfrom(from);
                        message.setMyself(from.getContactId().equals(myId));
                        message.setId(ref);
                        message.setText(msg);
                        message.setTimestamp(sendTime);

                        enConversationHelper.createOrUpdateMessage(message);
                    } else {
                        if (message.isDeleted()) {
                            return unackToken;
                        }
                    }
                    //update to latest info from new msg
                    if (thread.getLastUpdated() == null || thread.getLastUpdated().before(sendTime)) {
                        thread.setLastUpdated(sendTime);
                        thread.setPreview(msg);
                        thread.setReplyMode(EnConversationThread.getReplyModeInt(newReplyMode));
                    }

                    enConversationHelper.createOrUpdateThread(thread);

                    HashSet<Integer> set = new HashSet<>();
                    unackToken.setMain(UnackToken.CHAT);
                    set.add(UnackToken.ENTERPRISE_CHAT);
                    unackToken.setSub(set);
                    unackToken.setRefId(cid);
                }
            }
        } else if ("HSM-INTERNAL-ADDME".equals(subject)) {
            // Someone was added to a personal chat. The sender is appended to recip. isMyMsg is
            // true when the user's mobile contains any comma-separated entry of addrecip, e.g.
            // mobile "+650001" and addrecip "650001,650002". addrecip must be present, since it is
            // split without a null check.
            String from = (String) bson.get("sender");
            String recip = (String) bson.get("recip");
            recip = addSender(recip, from);
            String addRecip = (String) bson.get("addrecip");
            String newSubjectStr = (String) bson.get("newsub");

            ConversationMessage message = new ConversationMessage();
            message.setType(1052);
            message.setThreadId(cid);
            message.setFrom(from);
            message.setText(msg);
            message.setTimestamp(sendTime);
            message.setId(ref);

            boolean isMyMsg = false;
            String myMobile = TsCacheHelper_.getInstance_(context).getUserMobile();
            String[] addRecips = addRecip.split(",");
            for (String s : addRecips) {
                if (myMobile.contains(s)) {
                    isMyMsg = true;
                    break;
                }
            }

            ConversationHelper ConversationHelper = ConversationHelper_.getInstance_(getContext());
            ConversationThread thread = ConversationHelper.getThreadById(cid);
            if (thread == null) {
                thread = new ConversationThread();
                thread.setId(cid);
                thread.setRecipients(recip);
                thread.setSubject(newSubjectStr);
            } else if (thread.getStatus() == -1) {
                if (!isMyMsg) {
                    return unackToken;
                }
                // receive add me message, if is deleted, reset the deleted flag
                thread.setStatus(0);
                thread.setRecipients(recip);
                thread.setSubject(newSubjectStr);
            }

            thread.setLastUpdated(sendTime);
            thread.setPreview(msg);
            StringBuilder recipients = new StringBuilder();
            recipients.append(thread.getRecipients());
            if (!isMyMsg) {
                // not for myself, append the added recipients
                if (recipients.length() > 0) {
                    recipients.append(",");
                }
                recipients.append(addRecip);
                thread.setRecipients(recipients.toString());
            }

            if (thread.getStatus() == -1) {
                thread.setStatus(0);
            }
            ConversationHelper.createOrUpdateThread(thread);
            ConversationHelper.createOrUpdateMessage(message);

            unackToken.setMain(UnackToken.CHAT);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_CHAT);
            set.add(UnackToken.TALKSG_CHAT_PARTICIPANT);
            unackToken.setSub(set);
            unackToken.setRefId(cid);

        } else if ("HSM-INTERNAL-UNSUBME".equals(subject)) {
            // Someone left a personal chat. The thread's recipients are replaced with recip from
            // the message, and getGroupAfterDelRecip drops group ids whose contacts include
            // delrecip. A thread with status -1 is skipped.
            String from = (String) bson.get("sender");
            String recip = (String) bson.get("recip");
            String delRecip = (String) bson.get("delrecip");
            String newSubjectStr = (String) bson.get("newsub");

            ConversationMessage message = new ConversationMessage();
            message.setType(1053);
            message.setThreadId(cid);
            message.setFrom(from);
            message.setText(msg);
            message.setTimestamp(sendTime);
            message.setId(ref);

            ConversationHelper ConversationHelper = ConversationHelper_.getInstance_(getContext());
            ConversationThread thread = ConversationHelper.getThreadById(cid);
            if (thread == null) {
                thread = new ConversationThread();
                thread.setId(cid);
                thread.setRecipients(recip);
            } else if (thread.getStatus() == -1) {
                return unackToken;
            }

            thread.setLastUpdated(sendTime);
            thread.setPreview(msg);
            thread.setGroupIds(getGroupAfterDelRecip(thread.getGroupIds(), delRecip));
            thread.setRecipients(recip);

            ConversationHelper.createOrUpdateThread(thread);
            ConversationHelper.createOrUpdateMessage(message);

            unackToken.setMain(UnackToken.CHAT);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_CHAT);
            set.add(UnackToken.TALKSG_CHAT_PARTICIPANT);
            unackToken.setSub(set);
            unackToken.setRefId(cid);

        } else if ("HSM-INTERNAL-POLL-CREATE".equals(subject)) {
            // A vote and its chat are created only when no vote thread with this pid exists. The
            // vote gets status -2 and a created date that falls back to now; the chat thread
            // carries the pid with status 0. A PollInfoMessage is queued whether or not the vote
            // existed, so an existing vote is refreshed too.
            String from = (String) bson.get("sender");
            String pcreator = (String) bson.get("p_creator");

            VoteThread vThread = voteHelper.getVoteThreadById(pid);
            if (vThread == null) {
                vThread = new VoteThread();
                vThread.setId(pid);
                vThread.setCid(cid);
                vThread.setCreatedDate(sendTime == null ? DateUtil.getCurrentDate() : sendTime);
                vThread.setInviter(from);
                vThread.setStatus(-2);

                ConversationThread conThread = new ConversationThread();
                conThread.setId(cid);
                conThread.setPid(pid);
                conThread.setStatus(0);
                conversationHelper.createOrUpdateThread(conThread);
                voteHelper.createOrUpdateVoteThread(vThread);
            }

            PollInfoMessage pollInfoMessage = new PollInfoMessage();
            pollInfoMessage.setRefId(pid);
            pollInfoMessage.setCreator(pcreator);
            pollInfoMessage.setType(0);
            PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());

            engine.addMessage(pollInfoMessage, handler);

            unackToken.setMain(UnackToken.VOTE);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_VOTE);
            unackToken.setSub(set);
            unackToken.setRefId(pid);

        } else if ("HSM-INTERNAL-POLL-UPDATE".equals(subject)) {
            String pcreator = (String) bson.get("p_creator");
            // If the vote is unknown, a BasicBSONObject copy with sub HSM-INTERNAL-POLL-CREATE is
            // processed first and the thread is reloaded. Two PollInfoMessages are then queued for
            // that vote.
            VoteThread thread = voteHelper.getVoteThreadById(pid);
            if (thread == null) {
                BSONObject createBson = new BasicBSONObject(bson.toMap());
                createBson.put("sub", "HSM-INTERNAL-POLL-CREATE");
                processBson(createBson);
                thread = voteHelper.getVoteThreadById(pid);
            } else if (thread.getStatus() == -1) {
                return unackToken;
            }
            thread.setLastUpdated(sendTime);

            voteHelper.createOrUpdateVoteThread(thread);
            PollInfoMessage pollInfoMessage = new PollInfoMessage();
            pollInfoMessage.setRefId(pid);
            pollInfoMessage.setCreator(pcreator);
            pollInfoMessage.setType(0);
            PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());

            engine.addMessage(pollInfoMessage, handler);

            unackToken.setMain(UnackToken.VOTE);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_VOTE);
            unackToken.setSub(set);
            unackToken.setRefId(pid);

        } else if ("HSM-INTERNAL-POLL-END".equals(subject)) {
            String pcreator = (String) bson.get("p_creator");
            VoteThread thread = voteHelper.getVoteThreadById(pid);
            // Ending a vote: once the vote exists, a copy marked HSM-INTERNAL-OTHER-STATUS-MSG
            // runs through the general branch, which for a msg type stores a type-900 message
            // under ref and updates the chat thread. This branch then writes its own type-1053
            // message with the same ref and marks the vote closed.
            if (thread == null) {
                BSONObject createBson = new BasicBSONObject(bson.toMap());
                createBson.put("sub", "HSM-INTERNAL-POLL-CREATE");
                processBson(createBson);
                thread = voteHelper.getVoteThreadById(pid);
            } else if (thread.getStatus() == -1) {
                return unackToken;
            }
            BSONObject execByBson = new BasicBSONObject(bson.toMap());
            execByBson.put("sub", "HSM-INTERNAL-OTHER-STATUS-MSG");
            processBson(execByBson);

            ConversationMessage message = new ConversationMessage();
            message.setType(1053);
            message.setThreadId(cid);
            message.setFrom(pcreator);
            message.setText(msg);
            message.setTimestamp(sendTime);
            message.setId(ref);

            thread.setLastUpdated(sendTime);
            thread.setClosed(true);

            conversationHelper.createOrUpdateMessage(message);
            voteHelper.createOrUpdateVoteThread(thread);

            PollInfoMessage pollInfoMessage = new PollInfoMessage();
            pollInfoMessage.setRefId(pid);
            pollInfoMessage.setCreator(pcreator);
            pollInfoMessage.setType(0);
            PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());
            engine.addMessage(pollInfoMessage, handler);

            unackToken.setMain(UnackToken.VOTE);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_VOTE);
            set.add(UnackToken.TALKSG_VOTE_CHAT);
            unackToken.setSub(set);
            unackToken.setRefId(pid);

        } else if ("HSM-INTERNAL-POLL-ADDME".equals(subject)) {
            // addrecip - for checking purpose only
            String pcreator = (String) bson.get("p_creator");
            String addRecip = (String) bson.get("addrecip");
            String recip = (String) bson.get("recip");
            VoteThread thread = voteHelper.getVoteThreadById(pid);

            if (thread == null) {
                BSONObject createBson = new BasicBSONObject(bson.toMap());
                createBson.put("sub", "HSM-INTERNAL-POLL-CREATE");
                processBson(createBson);
                thread = voteHelper.getVoteThreadById(pid);
            }

            String myMobile = TsCacheHelper_.getInstance_(context).getUserMobile();
            // Unlike the personal ADDME, this check asks whether the mobile contains the whole
            // addrecip string, so a single added number can match but a list such as "a,b" cannot.
            // A deleted vote is restored to status -2 and refreshed only on a match; a live vote
            // just takes the new recipients. A copy with sub HSM-INTERNAL-ADDME then updates the
            // chat side.
            if (thread.getStatus() == -1) {
                if (!myMobile.contains(addRecip)) {
                    return unackToken;
                }
                // message is for me, restore the thread
                thread.setStatus(-2);
                thread.setRecipients(recip);
                thread.setLastUpdated(sendTime);
                voteHelper.createOrUpdateVoteThread(thread);

                PollInfoMessage pollInfoMessage = new PollInfoMessage();
                pollInfoMessage.setRefId(pid);
                pollInfoMessage.setCreator(pcreator);
                pollInfoMessage.setType(0);
                PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());
                engine.addMessage(pollInfoMessage, handler);
            } else {
                thread.setRecipients(recip);
                thread.setLastUpdated(sendTime);
                voteHelper.createOrUpdateVoteThread(thread);
            }

            BSONObject execByBson = new BasicBSONObject(bson.toMap());
            execByBson.put("sub", "HSM-INTERNAL-ADDME");

            processBson(execByBson);

            unackToken.setMain(UnackToken.VOTE);
            HashSet<Integer> set = new HashSet<>();
            set.add(UnackToken.TALKSG_VOTE);
            set.add(UnackToken.TALKSG_VOTE_CHAT);
            set.add(UnackToken.TALKSG_VOTE_PARTICIPANT);
            unackToken.setSub(set);
            unackToken.setRefId(pid);

        } else if ("HSM-INTERNAL-POLL-UNSUBME".equals(subject)) {
            String pcreator = (String) bson.get("p_creator");
            String delRecip = (String) bson.get("delrecip");
            String recip = (String) bson.get("recip");

            // Nothing is done for an unknown or deleted vote. Otherwise the recipients are
            // replaced, the vote is refreshed, and a copy with sub HSM-INTERNAL-UNSUBME updates
            // the chat side.
            VoteThread thread = voteHelper.getVoteThreadById(pid);
            if (thread == null || thread.getStatus() == -1) {
                return unackToken;
            } else {
                thread.setLastUpdated(sendTime);
                thread.setRecipients(recip);

                voteHelper.createOrUpdateVoteThread(thread);
                PollInfoMessage pollInfoMessage = new PollInfoMessage();
                pollInfoMessage.setRefId(pid);
                pollInfoMessage.setCreator(pcreator);
                pollInfoMessage.setType(0);
                PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());
                engine.addMessage(pollInfoMessage, handler);

                BSONObject execByBson = new BasicBSONObject(bson.toMap());
                execByBson.put("sub", "HSM-INTERNAL-UNSUBME");

                processBson(execByBson);

                unackToken.setMain(UnackToken.VOTE);
                HashSet<Integer> set = new HashSet<>();
                set.add(UnackToken.TALKSG_VOTE);
                set.add(UnackToken.TALKSG_VOTE_CHAT);
                set.add(UnackToken.TALKSG_VOTE_PARTICIPANT);
                unackToken.setSub(set);
                unackToken.setRefId(pid);
            }
        } else if (subject.startsWith("HSM-INTERNAL-") && !"HSM-INTERNAL-OTHER-STATUS-MSG".equals(subject)) {
            // other internal subjects are not handled
        } else {


            // General personal message, also reached by status copies. A new message is stored
            // before the thread is checked, so a message for a thread with status -1 is saved even
            // though the token carries only the ref. Empty text means media, with the type from
            // msg_type and the URL from imgurl; text gives type 1000. A status-message subject
            // overrides either with 900.
            if ("msg".equals(type)) {

                String from = (String) bson.get("sender");
                String recip = (String) bson.get("recip");
                String pcreator = (String) bson.get("p_creator");
                recip = addSender(recip, from);


                /**
                 * var jsobj = {
                 "type":"msg", "sender":created, "cid":cid,
                 "ref":key, "msg":msg, "time":data.time, "sub":subjectStr,
                 "recip": recipments };
                 */

                ConversationHelper ConversationHelper = ConversationHelper_.getInstance_(getContext());
                ConversationMessage message = ConversationHelper.getMessageById(ref);
                if (message == null) {
                    message = new ConversationMessage();
                    message.setThreadId(cid);
                    message.setFrom(from);
                    message.setMyself(false);
                    message.setText(msg);
                    message.setTimestamp(sendTime);
                    message.setId(ref);

                    if (msg == null || msg.length() == 0) {
                        message.setImageURL((String) bson.get("imgurl"));
                        message.setType(msgType);
                    } else {
                        message.setText(msg);
                        message.setType(1000);
                    }
                    if ("HSM-INTERNAL-OTHER-STATUS-MSG".equals(subject)) {
                        message.setType(900);
                    }

                    ConversationHelper.createOrUpdateMessage(message);
                } else {
                    if (message.isDeleted()) {
                        return unackToken;
                    }

                }

                ConversationThread ConversationThread = ConversationHelper.getThreadById(cid);
                // A new thread takes the raw sub as its subject and ref_id as its pid when
                // present.
                if (ConversationThread == null) {
                    ConversationThread = new ConversationThread();
                    ConversationThread.setId(cid);
                    ConversationThread.setRecipients(recip);
                    ConversationThread.setSubject(subject);
                    if (pid != null) {
                        ConversationThread.setPid(pid);
                    }
                } else if (ConversationThread.getStatus() == -1) {
                    return unackToken;
                }

                ConversationThread.setLastUpdated(sendTime);
                // The preview names the sender by the first contact matching the sender's
                // canonical phone, or by the raw sender otherwise. Text "hi" from a contact shown
                // as Alice gives "Alice: hi"; a message with no text gives "Alice: [" plus the
                // getMediaText(msgType) label plus "]".
                List<Contact> contacts = contactHelper.getContactsByCanonicalPhone(from);
                if (msg == null || msg.length() == 0) {
                    String senderName = contacts != null && contacts.size() > 0 ? contacts.get(0).getDisplayName() : from;
                    ConversationThread.setPreview(String.format("%s: [%s]", senderName, TalkSGUtil.getMediaText(msgType)));

                } else {
                    if (contacts != null && contacts.size() > 0) {
                        ConversationThread.setPreview(contacts.get(0).getDisplayName() + ": " + msg);

                    } else {
                        ConversationThread.setPreview(from + ": " + msg);
                    }
                }

                ConversationHelper.createOrUpdateThread(ConversationThread);

                HashSet<Integer> set = new HashSet<>();
                if (ConversationThread.getPid() != null) {
                    // For a chat with a pid, p_type must be present and numeric, or
                    // Integer.valueOf throws. Only p_type 0 is handled. A known vote gets main
                    // VOTE with TALKSG_VOTE_CHAT. A new vote is created with status -2 and a
                    // PollInfoMessage is queued, but main stays unset, so that token is not
                    // posted.
                    int pCreateType = Integer.valueOf((String) bson.get("p_type")).intValue();
                    if (pCreateType == 0) {
                        VoteThread thread = voteHelper.getVoteThreadById(ConversationThread.getPid());
                        if (thread != null) {
                            thread.setLastUpdated(sendTime);
                            unackToken.setMain(UnackToken.VOTE);
                            set.add(UnackToken.TALKSG_VOTE_CHAT);
                        } else {
                            thread = new VoteThread();
                            thread.setId(ConversationThread.getPid());
                            thread.setCid(ConversationThread.getId());
                            thread.setInviter(from);
                            thread.setStarter(pcreator);
                            thread.setStatus(-2);
                            //send a new message
                            PollInfoMessage pollInfoMessage = new PollInfoMessage();
                            pollInfoMessage.setRefId(ConversationThread.getPid());
                            pollInfoMessage.setCreator(pcreator);
                            pollInfoMessage.setType(0);
                            PollInfoHandler handler = new PollInfoHandler(getContext(), new HashMap<String, Object>());
                            engine.addMessage(pollInfoMessage, handler);
                        }
                        voteHelper.createOrUpdateVoteThread(thread);
                    }
                } else {
                    unackToken.setMain(UnackToken.CHAT);
                    set.add(UnackToken.TALKSG_CHAT);
                }

                unackToken.setSub(set);
                unackToken.setRefId(cid);
            } else if ("en_msg".equals(type)) {
                // General enterprise message. The sender is the first entry read from the sender
                // document. When msg_type is 1011, sendMissCallBroadcast runs with the sender's
                // contact id before the namespace and delete checks, so it fires even for messages
                // that are skipped afterwards.
                String eid = (String) bson.get("eid");
                TalkSGUtil.i("sender = " + bson.get("sender"));
                BSONObject sendObj = (BSONObject) bson.get("sender");
                String pcreator = (String) bson.get("p_creator");
                EnterpriseRecipient from = TalkSGUtil.readEnRecipFromBson(sendObj, eid).get(0);

                if (msgType == 1011 && from != null) {
                    String senderPhone = from.getContactId();
                    TalkSGUtil.sendMissCallBroadcast(context, senderPhone);
                }

                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                if (ns == null) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }

                // check if I need to process this message at my side
                boolean isProcessMsg = !(isDeletedMessage(cid, eid, sendTime));
                if (!isProcessMsg) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();

                ConversationMessage message = enConversationHelper.getMessageById(ref);
                if (message == null) {

                    message = new ConversationMessage();
                    message.setThreadId(cid);
                    message.setFrom(from.getContactId());

                    message.setEfrom(from);
                    message.setThreadType(1);
                    message.setMyself(from.getContactId().equals(myId));
                    message.setId(ref);
                    message.setTimestamp(sendTime);

                    // audio_call overrides the type: ok gives 1010 and marks the message sent,
                    // fail gives 1012, miss gives 1011, and any other value leaves the type unset.
                    // The text is kept in every case.
                    String ac = TalkSGUtil.getStringValue(bson, "audio_call");
                    if (ac != null) {

                        switch (ac) {
                            case "ok":
                                message.setType(1010);
                                message.setSentStatus(true);
                                break;
                            case "fail":
                                message.setType(1012);
                                break;
                            case "miss":
                                message.setType(1011);
                                break;
                        }
                        message.setText(msg);

                    } else if (msg == null || msg.length() == 0) {

                        //check if file is pdf
                        String imgUrl = (String) bson.get("imgurl");
                        // A document with neither text nor imgurl is acknowledged without storing
                        // a message or touching the thread.
                        if (imgUrl == null) {
                            return unackToken;
                        }
                        // Only the exact suffixes .pdf and .PDF give type 1002, so "doc.Pdf" keeps
                        // the msg_type value.
                        if (imgUrl.endsWith(".pdf") ||
                                imgUrl.endsWith(".PDF")) {
                            //pdf
                            message.setType(1002);
                        } else {
                            message.setType(msgType);
                        }

                        message.setImageURL((String) bson.get("imgurl"));
                    } else {
                        message.setText(msg);
                        message.setType(1000);
                    }
                    if ("HSM-INTERNAL-OTHER-STATUS-MSG".equals(subject)) {
                        message.setType(900);
                    }

                    // if statement is to check whether the message type is not supported by TalkSG
                    if (!MsgType.contains(message.getType())) {
                        // fallback: the message is kept, with no type, its text and no media
                        message.setType(0);
                        message.setImageURL("");
                        message.setText(msg);
                    }

                    enConversationHelper.createOrUpdateMessage(message);
                } else {
                    if (message.isDeleted()) {
                        return unackToken;
                    }

                }


                // A new thread gets status -11, a preview built from the message's own subject,
                // and an info request. An existing thread with status -1 stops here, after the
                // message was already saved. Otherwise the preview and time change only for a
                // newer message, using the thread's stored subject, and the thread is saved either
                // way.
                EnConversationThread thread = enConversationHelper.getThreadById(cid);
                if (thread == null) {
                    thread = new EnConversationThread();
                    thread.setId(cid);
                    thread.setEid(eid);
                    thread.setLastUpdated(sendTime);
                    thread.setStatus(-11);
                    if (from != null) {
                        String name = from.getContactDuo().getName();
                        String preview = createPreview(thread, from.getContactId().equals(myId), name, subject, msgType, msg);
                        thread.setPreview(preview);
                    }
                    if (pid != null) {
                        thread.setPid(pid);
                    }

                    enConversationHelper.createOrUpdateThread(thread);

                    final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                    encInfoMsg.setCid(cid);
                    encInfoMsg.setEid(eid);
                    encInfoMsg.setSender(ns.getMyId());

                    //add additional message to retrieve thread creator and other missing info from server
                    final Map<String, Object> handlerParams = new HashMap<>();
                    handlerParams.put("eid", eid);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            EnConversationInfoHandler handler = new EnConversationInfoHandler(getContext(), handlerParams);
                            engine.addMessage(encInfoMsg, handler);
                            return null;
                        }
                    }.execute();
                } else {
                    if (thread.getStatus() == -1) {
                        return unackToken;
                    }
                    if (thread.getLastUpdated() == null || thread.getLastUpdated().before(sendTime)) {
                        thread.setLastUpdated(sendTime);
                        if (from != null) {
                            String name = from.getContactDuo().getName();
                            String preview = createPreview(thread, from.getContactId().equals(myId), name, thread.getSubject(), msgType, msg);
                            thread.setPreview(preview);
                        }
                    }

                    enConversationHelper.createOrUpdateThread(thread);
                }

                HashSet<Integer> set = new HashSet<>();
                // When the thread has a pid, p_type must be present and numeric. For p_type 0, a
                // known vote whose status is not 0 is set to 0 and refreshed with an
                // EnPollInfoMessage, and the token becomes VOTE with ENTERPRISE_VOTE_CHAT. An
                // unknown vote is created with status -2 and requested, but main is not set, so
                // that token is not posted.
                if (thread.getPid() != null) {
                    int pCreateType = Integer.valueOf((String) bson.get("p_type")).intValue();
                    if (pCreateType == 0) {
                        EnVoteThread vThread = enVoteHelper.getVoteThreadById(thread.getPid());
                        if (vThread != null) {
                            if (vThread.getStatus() != 0) {
                                vThread.setStatus(0);
                                //issue a poll info message
                                EnPollInfoMessage pollInfoMessage = new EnPollInfoMessage();
                                pollInfoMessage.setRefId(thread.getPid());
                                pollInfoMessage.setCreator(pcreator);
                                pollInfoMessage.setEid(eid);
                                pollInfoMessage.setType(0);
                                pollInfoMessage.setSender(myId);

                                EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                                engine.addMessage(pollInfoMessage, handler);
                            }

                            vThread.setLastUpdated(sendTime);

                            unackToken.setMain(UnackToken.VOTE);
                            set.add(UnackToken.ENTERPRISE_VOTE_CHAT);
                        } else {
                            vThread = new EnVoteThread();
                            vThread.setId(thread.getPid());
                            vThread.setCid(thread.getId());
                            vThread.setEid(eid);
                            vThread.setInviter(from);
                            vThread.setStatus(-2);

                            EnPollInfoMessage pollInfoMessage = new EnPollInfoMessage();
                            pollInfoMessage.setRefId(thread.getPid());
                            pollInfoMessage.setCreator(pcreator);
                            pollInfoMessage.setEid(eid);
                            pollInfoMessage.setType(0);
                            pollInfoMessage.setSender(myId);

                            EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                            engine.addMessage(pollInfoMessage, handler);
                        }

                        enVoteHelper.createOrUpdateVoteThread(vThread);
                    }
                } else {
                    unackToken.setMain(UnackToken.CHAT);
                    set.add(UnackToken.ENTERPRISE_CHAT);
                }

                unackToken.setSub(set);
                unackToken.setRefId(cid);
                // Only this branch records the send time on the token; a null sendTime leaves it
                // unset.
                if (sendTime != null) {
                    unackToken.setTime(sendTime.getTime());
                }
            } else if ("en_add_recip".equals(type)) {
                // Recipients added to an enterprise chat. After the namespace and delete checks, a
                // type-1052 message is stored if new, and the thread takes the full list from
                // recip. Its status ends at -11 whatever it was before. An info request is queued
                // every time, and the token gets main and refId but no sub.
                String eid = (String) bson.get("eid");
                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                if (ns == null) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    TalkSGUtil.w("I am not in this enterprise yet. eid = " + eid);
                    return unackToken;
                }

                // check if I need to process this message at my side
                boolean isProcessMsg = !(isDeletedMessage(cid, eid, sendTime));
                if (!isProcessMsg) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();

                /**
                 * var jsobj = { "type":"en_add_recip", "eid" : received_eid,
                 * "sender":created, "cid":cid, "ref":key, "msg":, "time":data.time,
                 * "recip": recipments '<'ArrayList>' };
                 */

                ArrayList<EnterpriseRecipient> recip = TalkSGUtil.readEnRecipFromBson((BSONObject) bson.get("recip"), eid);
                EnterpriseRecipient from = TalkSGUtil.readEnRecipFromBson((BSONObject) bson.get("sender"), eid).get(0);


                ConversationMessage message = enConversationHelper.getMessageById(ref);
                if (message == null) {
                    message = new ConversationMessage();
                    message.setThreadId(cid);
                    message.setEfrom(from);
                    message.setThreadType(1);
                    message.setMyself(from.getContactId().equals(myId));
                    message.setId(ref);
                    message.setText(msg);
                    message.setTimestamp(sendTime);
                    message.setType(1052);
                    enConversationHelper.createOrUpdateMessage(message);
                } else {
                    if (message.isDeleted()) {
                        return unackToken;
                    }
                }


                EnConversationThread thread = enConversationHelper.getThreadById(cid);
                if (thread == null) {
                    thread = new EnConversationThread();
                    thread.setId(cid);
                    thread.setEid(eid);
                } else {
                    // if I had been unsubscribed before, clear the deleted status
                    if (thread.getStatus() == -1) {
                        thread.setStatus(0);
                    }
                }
                thread.setRecipients(recip);
                thread.setLastUpdated(sendTime);
                thread.setPreview(msg);
                thread.setStatus(-11);
                enConversationHelper.createOrUpdateThread(thread);

                final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                encInfoMsg.setCid(cid);
                encInfoMsg.setEid(eid);
                encInfoMsg.setSender(ns.getMyId());

                //add additional message to retrieve thread creator and other missing info from server
                final Map<String, Object> handlerParams = new HashMap<>();
                handlerParams.put("eid", eid);
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        EnConversationInfoHandler handler = new EnConversationInfoHandler(getContext(), handlerParams);
                        engine.addMessage(encInfoMsg, handler);
                        return null;
                    }
                }.execute();


                unackToken.setMain(UnackToken.CHAT);
                unackToken.setRefId(cid);

            } else if ("en_del_recip".equals(type)) {
                // Recipients removed from an enterprise chat; there is no delete-history check,
                // and an existing message is not checked for deletion. delrecip "Y" gives a
                // type-1070 message and updates only an existing thread, setting reply mode 2. Any
                // other value gives type 1053, creates the thread with status -11 if needed, and
                // requests info only while its creator is unknown.
                String eid = (String) bson.get("eid");
                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(eid);
                if (ns == null) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    TalkSGUtil.w("I am not in this enterprise yet. eid = " + eid);
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();

                ArrayList<EnterpriseRecipient> recip = TalkSGUtil.readEnRecipFromBson((BSONObject) bson.get("recip"), eid);
                EnterpriseRecipient from = TalkSGUtil.readEnRecipFromBson((BSONObject) bson.get("sender"), eid).get(0);
                String delRecip = (String) bson.get("delrecip");


                ConversationMessage message;
                message = enConversationHelper.getMessageById(ref);
                if (message == null) {
                    message = new ConversationMessage();
                    message.setThreadId(cid);
                    message.setEfrom(from);
                    message.setThreadType(1);
                    message.setMyself(from.getContactId().equals(myId));
                    message.setId(ref);
                    message.setText(msg);
                    message.setTimestamp(sendTime);
                    // delrecip = "Y" marks a deleted conversation
                    if (delRecip != null && delRecip.equals("Y")) {
                        message.setType(1070);
                    } else {
                        message.setType(1053);
                    }
                    enConversationHelper.createOrUpdateMessage(message);
                }


                EnConversationThread thread = enConversationHelper.getThreadById(cid);

                if (delRecip != null && delRecip.equals("Y")) {
                    if (thread != null) {
                        thread.setRecipients(recip);
                        thread.setPreview(msg);
                        thread.setReplyMode(2);
                        thread.setLastUpdated(sendTime);

                        enConversationHelper.createOrUpdateThread(thread);
                    }
                } else {
                    if (thread == null) {
                        thread = new EnConversationThread();
                        thread.setId(cid);
                        thread.setEid(eid);
                        thread.setStatus(-11);
                    }
                    thread.setRecipients(recip);
                    thread.setLastUpdated(sendTime);
                    thread.setPreview(msg);

                    enConversationHelper.createOrUpdateThread(thread);

                    if (thread.getCreator() == null) {

                        final EnConversationInfoMessage encInfoMsg = new EnConversationInfoMessage();
                        encInfoMsg.setCid(cid);
                        encInfoMsg.setEid(eid);
                        encInfoMsg.setSender(ns.getMyId());

                        //add additional message to retrieve thread creator and other missing info from server
                        final Map<String, Object> handlerParams = new HashMap<>();
                        handlerParams.put("eid", eid);
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                EnConversationInfoHandler handler = new EnConversationInfoHandler(getContext(), handlerParams);
                                engine.addMessage(encInfoMsg, handler);
                                return null;
                            }
                        }.execute();
                    }
                }

                unackToken.setMain(UnackToken.CHAT);
                unackToken.setRefId(cid);

            } else if ("en_poll_create".equals(type)) {
                // Poll creation goes on only for an unknown vote or one with status -1; a live
                // vote ends processing before the namespace check. The vote is saved with status
                // -2, the question from msg and its org. The chat thread is created or updated
                // with the pid and status 0 before the EnPollInfoMessage is queued.
                String eid = (String) bson.get("eid");
                String pcreator = (String) bson.get("p_creator");
                EnVoteThread vThread = enVoteHelper.getVoteThreadById(pid);
                if (vThread == null) {
                    vThread = new EnVoteThread();
                    vThread.setId(pid);
                } else if (vThread.getStatus() != -1) {
                    return unackToken;
                } else {
                    vThread.setStatus(0);
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();
                vThread.setCid(cid);
                vThread.setCreatedDate(sendTime == null ? DateUtil.getCurrentDate() : sendTime);
                vThread.setQuestion(msg);
                vThread.setStatus(-2);
                vThread.setEid(eid);

                EnConversationThread cThread = enConversationHelper.getThreadById(cid);
                //need to make sure thread exists too
                if (cThread == null) {
                    cThread = new EnConversationThread();
                    cThread.setId(cid);
                }

                cThread.setPid(pid);
                cThread.setStatus(0);
                cThread.setEid(eid);

                enConversationHelper.createOrUpdateThread(cThread);
                enVoteHelper.createOrUpdateVoteThread(vThread);


                EnPollInfoMessage pollInfoMessage = new EnPollInfoMessage();
                pollInfoMessage.setRefId(pid);
                pollInfoMessage.setCreator(pcreator);
                pollInfoMessage.setType(0);
                pollInfoMessage.setEid(eid);
                pollInfoMessage.setSender(myId);

                EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                engine.addMessage(pollInfoMessage, handler);


                unackToken.setMain(UnackToken.VOTE);
                HashSet<Integer> set = new HashSet<>();
                set.add(UnackToken.ENTERPRISE_VOTE);
                unackToken.setSub(set);
                unackToken.setRefId(pid);


            } else if ("en_poll_update".equals(type)) {
                String eid = (String) bson.get("eid");
                String pcreator = (String) bson.get("p_creator");
                EnVoteThread vThread = enVoteHelper.getVoteThreadById(pid);
                // An unknown vote is first created through a copy typed en_poll_create. The only
                // early stop on that path for a new vote is the namespace check, which repeats
                // below and returns before a null vThread is used.
                if (vThread == null) {
                    BSONObject createBson = new BasicBSONObject(bson.toMap());
                    createBson.put("type", "en_poll_create");
                    processBson(createBson);
                    vThread = enVoteHelper.getVoteThreadById(pid);
                } else if (vThread.getStatus() == -1) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();
                vThread.setLastUpdated(sendTime);
                enVoteHelper.createOrUpdateVoteThread(vThread);

                EnPollInfoMessage pollInfoMessage = new EnPollInfoMessage();
                pollInfoMessage.setRefId(pid);
                pollInfoMessage.setCreator(pcreator);
                pollInfoMessage.setType(0);
                pollInfoMessage.setEid(eid);
                pollInfoMessage.setSender(myId);
                EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                engine.addMessage(pollInfoMessage, handler);


                unackToken.setMain(UnackToken.VOTE);
                HashSet<Integer> set = new HashSet<>();
                set.add(UnackToken.ENTERPRISE_VOTE);
                unackToken.setSub(set);
                unackToken.setRefId(pid);


            } else if ("en_poll_end".equals(type)) {
                String eid = (String) bson.get("eid");
                String pcreator = (String) bson.get("p_creator");
                EnVoteThread vThread = enVoteHelper.getVoteThreadById(pid);
                // Same create-on-demand step as en_poll_update, with the same namespace check
                // guarding a null vThread.
                if (vThread == null) {
                    BSONObject createBson = new BasicBSONObject(bson.toMap());
                    createBson.put("type", "en_poll_create");
                    processBson(createBson);
                    vThread = enVoteHelper.getVoteThreadById(pid);
                } else if (vThread.getStatus() == -1) {
                    return unackToken;
                }

                Map<String, EnNameSpace> mapNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false);
                if (!mapNs.containsKey(eid)) {
                    return unackToken;
                }

                EnNameSpace myNamespace = mapNs.get(eid);
                String myId = myNamespace.getMyId();

                // The end notice is also stored as a chat message: a copy typed en_msg with sub
                // HSM-INTERNAL-OTHER-STATUS-MSG runs the general enterprise branch. That branch
                // gives it type 900 unless MsgType.contains rejects it, and updates the chat
                // thread.
                BSONObject execByBson = new BasicBSONObject(bson.toMap());
                execByBson.put("sub", "HSM-INTERNAL-OTHER-STATUS-MSG");
                execByBson.put("type", "en_msg");
                try {
                    processBson(execByBson);
                } catch (Throwable e) {
                    throw e;
                }


                vThread.setLastUpdated(sendTime);
                enVoteHelper.createOrUpdateVoteThread(vThread);

                EnPollInfoMessage pollInfoMessage = new EnPollInfoMessage();
                pollInfoMessage.setRefId(pid);
                pollInfoMessage.setCreator(pcreator);
                pollInfoMessage.setType(0);
                pollInfoMessage.setEid(eid);
                pollInfoMessage.setSender(myId);

                EnPollInfoHandler handler = new EnPollInfoHandler(getContext(), new HashMap<String, Object>());
                engine.addMessage(pollInfoMessage, handler);


                unackToken.setMain(UnackToken.VOTE);
                HashSet<Integer> set = new HashSet<>();
                set.add(UnackToken.ENTERPRISE_VOTE);
                set.add(UnackToken.ENTERPRISE_VOTE_CHAT);
                unackToken.setSub(set);
                unackToken.setRefId(pid);


            } else if ("en_edit".equals(type)) {
                // Only action msg_edit is handled; any other action yields a ref-only token. main
                // and sub are set before the lookup, so even an edit whose message is not found is
                // posted, with refId UUID_ALL_CONVERSATIONS rather than the cid.
                String action = (String) bson.get("action");
                if ("msg_edit".equals(action)) {

                    String msgRef = (String) bson.get("msgRef");
                    String conversationID = (String) bson.get("cid");
                    String enterpriseID = (String) bson.get("eid");

                    EnConversationHelper enConversationHelper = EnConversationHelper_.getInstance_(getContext());
                    ConversationMessage message = enConversationHelper.getMessageByIdThreadIdEnterpriseId(msgRef, conversationID, enterpriseID);
                    unackToken.setMain(UnackToken.CHAT);
                    HashSet<Integer> set = new HashSet<>();
                    set.add(UnackToken.ENTERPRISE_CHAT);
                    unackToken.setSub(set);
                    unackToken.setRefId(TalkSGConstants.UUID_ALL_CONVERSATIONS);

                    // The edited text replaces the old one and the image URL is cleared. The
                    // thread preview changes only when the edited message is the latest in its
                    // conversation.
                    if (message != null) {
                        message.setText(msg);
                        message.setImageURL(null);
                        enConversationHelper.createOrUpdateMessage(message);
                        ConversationMessage latestMessage = enConversationHelper.getLatestMessageForThreadId(conversationID);
                        if (latestMessage != null && latestMessage.getId().equals(message.getId())) {
                            EnConversationThread thread = enConversationHelper.getThreadById(conversationID);
                            thread.setPreview(msg);
                            enConversationHelper.createOrUpdateThread(thread);
                        }
                    } else {
                        TalkSGUtil.d("Received en_censor_edit for message ID \"" + msgRef + "\" in conversation \"" + conversationID + "\", but message cannot be found.");
                        return unackToken;
                    }
                }
            }
        }

        // notification guide on China-brand devices
        if (TalkSGUtil.isChinaBrand(Build.BRAND)) {
            // Reached only by documents that did not return early above, and also by nested calls
            // on copies, so one document can run the guide check more than once.
            handleShowNotifGuide(bson);
        }

        return unackToken;
    }

    /**
     * Appends the sender when recip does not already contain it, e.g. "a,b" and "c" give "a,b,c".
     * contains matches substrings, so a sender that is part of another entry counts as present. A
     * null recip or sender leaves recip as it is.
     */
    private String addSender(String recip, String sender) {
        if (recip != null && sender != null && !recip.contains(sender)) {
            recip += "," + sender;
        }
        return recip;
    }

    /**
     * Keeps each comma-separated group id unless a contact under that id has delRecip as its
     * canonical phone. Example: ids "11,12" where group 12 holds delRecip give "11", and if both
     * hold it the result is "". Each id is parsed as a long, so a non-numeric id throws
     * NumberFormatException; null or empty input gives "".
     */
    private String getGroupAfterDelRecip(String currentGroupIds, String delRecip) {
        if (currentGroupIds != null && currentGroupIds.length() > 0) {
            String[] existingGroupIds = currentGroupIds.split(",");
            StringBuilder sb = new StringBuilder();
            for (String id : existingGroupIds) {
                boolean keep = true;
                long groupId = Long.parseLong(id);
                List<Contact> contactList = contactHelper.getContactByAndroidId(groupId);
                if (contactList != null) {
                    for (Contact contact : contactList) {
                        //num in the list, not to keep
                        if (contact.getCanonicalPhone().equals(delRecip)) {
                            keep = false;
                            break;
                        }
                    }
                }
                if (keep) {
                    sb.append(",").append(id);
                }
            }
            if (sb.length() > 0) {
                return sb.substring(1);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * True when this conversation was deleted after the message was sent. With a delete at 10:00,
     * a message from 09:59 is dropped, while one from 10:01 or exactly 10:00 is kept. A true
     * result also saves the thread with the NO_MORE marker. No history, or no delete date, means
     * false.
     */
    private boolean isDeletedMessage(String conversationid, String enterpriseid, Date date) {
        boolean result = false;
        EnThreadDeleteHistory history = enConversationHelper.getDeleteHistory(conversationid, enterpriseid);
        if (history != null && history.getDeleteDate() != null && history.getDeleteDate().after(date)) {
            result = true;
            EnConversationThread thread = enConversationHelper.getEnThreadById(conversationid);
            if (thread != null) {
                // mark that no earlier messages are left for this thread
                thread.setEarliestMsgCreateTime("NO_MORE");
                enConversationHelper.createOrUpdateThread(thread);
            }
        }
        return result;
    }

    /**
     * Sets pending_ng and records now as last_ng_time only when every check passes; a failing
     * check returns without writing. The message's time drives the age and hour checks, and the
     * device clock drives the rest.
     */
    private void handleShowNotifGuide(BSONObject bson) {
        String timeString = TalkSGUtil.getStringValue(bson, "time");
        String msg = TalkSGUtil.getStringValue(bson, "msg");
        String cid = TalkSGUtil.getStringValue(bson, "cid");

        String last_ng_time = mPref.last_ng_time().getOr("");
        long currentTime = System.currentTimeMillis();
        // time must be present and numeric, since parseLong throws otherwise. That exception ends
        // processBson for this document.
        long timestamp = Long.parseLong(timeString);

        // skip within 30 mins of the last gcm registration
        long lastGcmRegistration = mPref.lastGcmRegistration().getOr(0L);
        // 30 minutes is 1800000 ms. A registration 20 minutes ago gives 1200000 < 1800000, so the
        // guide waits.
        long refreshInterval = 30 * 60 * 1000;
        if (currentTime - lastGcmRegistration < refreshInterval) {
            return;
        }

        // skip messages not older than 5 mins
        long msgInterval = 5 * 60 * 1000;
        // 5 minutes is 300000 ms. A message sent 4 minutes ago returns here; one sent 6 minutes
        // ago goes on.
        if (currentTime - timestamp <= msgInterval) {
            return;
        }

        if (mPref.dont_show_ng().getOr(false)) {
            return;
        }

        // At most one guide per day as judged by DateUtil.isToday; an empty value means none has
        // been recorded yet.
        if (!last_ng_time.isEmpty()) {
            if (DateUtil.isToday(Long.parseLong(last_ng_time))) {
                return;
            }
        }

        // between 0700 - 2200
        int hour = DateUtil.getHour(timestamp);
        // The hour comes from the message time, so a message sent at 06:30 returns even if handled
        // at noon; 22:00 and later also return.
        if (hour >= 22 || hour < 7) {
            return;
        }

        String disabled_data_latest = mPref.disabled_data_latest().getOr("");

        if (!disabled_data_latest.isEmpty()) {
            long difference = currentTime - Long.valueOf(disabled_data_latest);
            // A stored time exactly 3 days ago still returns, because the comparison is <=.
            if (difference <= 259200000L) {//3days
                return;
            }
        }

        EnConversationHelper enhelper = EnConversationHelper_.getInstance_(context);
        EnConversationThread eth = enhelper.getThreadById(cid);

        if (eth != null) {
            // Any non-zero muteUntil counts as muted, whatever its value.
            if (eth.getMuteUntil() != 0) {
                TalkSGUtil.d("chat id = " + cid + " is muted!");
                return;
            }
        }

        // Two separate edits: last_ng_time is applied first, then pending_ng.
        TalkSGPref_.TalkSGPrefEditor_ ed = mPref.edit();
        ed.last_ng_time().put(String.valueOf(currentTime));
        ed.apply();

        ed = mPref.edit();
        ed.pending_ng().put(true);
        ed.apply();
    }

    /**
     * With text, an empty subject and at most two recipients give the bare text, e.g. "hi".
     * Otherwise the text is prefixed with "You" for my own message or with the name, e.g. "Alice:
     * hi". Without text, the getMediaText(msgType) label in square brackets takes the text's
     * place, with the same prefix rule.
     */
    private String createPreview(EnConversationThread thread, boolean myself, String name, String subject, int msgType, String msg) {
        String result;

        if (!TextUtils.isEmpty(msg)) {
            if (TextUtils.isEmpty(subject) && thread.getRecipientsCount() <= 2) {
                result = String.format("%s", msg);
            } else {
                result = String.format("%s: %s", myself ? "You" : name, msg);
            }
        } else {
            if (TextUtils.isEmpty(subject) && thread.getRecipientsCount() <= 2) {
                result = String.format("[%s]", TalkSGUtil.getMediaText(msgType));
            } else {
                result = String.format("%s: [%s]", myself ? "You" : name, TalkSGUtil.getMediaText(msgType));
            }
        }

        return result;
    }
}
