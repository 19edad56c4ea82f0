/*
 * Periodically sends a registered-recipients check message for each cached enterprise namespace
 * while the app is in the foreground. One static Timer fires every 30 minutes, and each tick
 * refills the shared nsIds stack. sendMessage then pops one id at a time and sends the next only
 * after the previous message's handler finishes or the namespace is skipped, so checks run one
 * after another instead of in parallel. Since startTimer is private, restartTimer is the way to
 * start it, and it cancels any earlier timer first.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.Looper;

import hello.talksg.activity.handler.EnChkRegRecipHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.enterprise.EnCheckRegRecipMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class EnChkRegRecipTimerTask {
    /**
     * Static, so every instance restarts and cancels the same timer; cancelTimer sets it back to
     * null.
     */
    private static Timer timer;

    /**
     * Work queue for one tick, replaced on every tick. Ids are popped from the top, so the last
     * one pushed is sent first.
     */
    private Stack<String> nsIds = null;

    @Bean
    protected MessagingEngine engine;

    private Context context;

    public EnChkRegRecipTimerTask(Context context) {
        this.context = context;
    }

    public void stop() {
        TalkSGUtil.e("EnChkRegRecipTimerTask stop()");
        cancelTimer();
    }

    public void restartTimer() {
        cancelTimer();
        startTimer();
    }

    /**
     * start a timer. it runs the check every 30 mins, starting after 5 seconds.
     */
    private void startTimer() {
        TalkSGUtil.d("EnChkRegRecipTimerTask start timer.");

        // Each start creates a new Timer thread, so the previous one must already be cancelled,
        // which restartTimer does first.
        timer = new Timer("en_chk_reg_recip timer");

        // start polling, sending a check message for each namespace
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (TalkSGCommonConstants.isAppOnForeground) {
                    TalkSGUtil.d("EnChkRegRecipTimerTask timer is running.");
                    // push all ids in to this stack and exclude the current one
                    nsIds = new Stack<String>();
                    for (String nsId : TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false).keySet()) {
                        if (nsId.equals(TalkSGCommonConstants.enNsId))
                            continue;
                        nsIds.push(nsId);
                    }

                    // With threadType 1, the current namespace, which the loop above skipped, goes
                    // on top of the stack and so is checked first.
                    if (TalkSGCommonConstants.threadType == 1)
                        nsIds.add(TalkSGCommonConstants.enNsId);

                    sendMessage();
                }
                else {
                    TalkSGUtil.d("EnChkRegRecipTimerTask timer is skipped bc app is in background. isAppOnForeground="
                    + TalkSGCommonConstants.isAppOnForeground);
                }
            }
        }, 5 * 1000L, 30 * 60 * 1000L);
    }

    /**
     * The chain ends when the stack is empty; nothing else signals completion.
     */
    private void sendMessage() {
        if (!nsIds.isEmpty())
            sendMessage(nsIds.pop());
    }

    private void sendMessage(String enNsId) {
        // Checked again for each message because the app may move to the background mid-chain;
        // returning here drops the remaining ids until the next tick refills the stack.
        if (!TalkSGUtil.isAppOnForeground(context)) return;

        TalkSGUtil.d("EnChkRegRecipTimerTask sendMessage(String nsId=" + enNsId);

        EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(enNsId);
        // Namespaces missing from the cache or still syncing are skipped rather than waited for,
        // and the chain moves on.
        if (ns != null && !ns.isSyncing()) {
            EnCheckRegRecipMessage message = new EnCheckRegRecipMessage();
            message.setEid(ns.getNsId());
            message.setSender(ns.getMyId());

            Map<String, Object> reservedVariables = new HashMap<String, Object>();
            reservedVariables.put("my_id", ns.getMyId());
            reservedVariables.put("en_ns_id", ns.getNsId());

            // The handler runs on the main looper, so onPostExecute, and with it the next send,
            // happens on the main thread. The reserved variables pass my_id and en_ns_id along to
            // the handler.
            engine.addMessage(message, new EnChkRegRecipHandler(Looper.getMainLooper(), context,
                            reservedVariables) {

                @Override
                public void onPostExecute() {
                    super.onPostExecute();

                    TalkSGUtil.d("EnChkRegRecipTimerTask finished sendMessage(String nsId=" + enNsId);

                    // continue with the next namespace
                    EnChkRegRecipTimerTask.this.sendMessage();
                }
            });
        }
        else {
            // skip to the next namespace
            sendMessage();
        }
    }

    /**
     * Cancels and clears the running timer.
     */
    private void cancelTimer() {
        if (timer != null) {
            try {
                TalkSGUtil.d("EnChkRegRecipTimerTask stopped running timer.");

                // cancel stops future runs, purge drops the cancelled task, and clearing the field
                // makes later stop calls do nothing.
                timer.cancel();
                timer.purge();
                timer = null;
            }
            catch (Exception e) {
                TalkSGUtil.e("EnChkRegRecipTimerTask timer.cancel() failed.");
            }
        }
    }
}
