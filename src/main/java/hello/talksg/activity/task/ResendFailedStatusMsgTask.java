/*
 * Resends read-status reports for enterprise messages whose earlier status send failed. It loads
 * those messages and groups them by thread. For each thread it queues one EnSetMsgLstStatusMessage
 * on the MessagingEngine, with status READ and the message ids joined by commas. An
 * EnSetMsgLstStatusHandler receives that batch's ids and messages. Messages whose thread or
 * enterprise namespace cannot be found are skipped, and the params are only logged.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import hello.talksg.activity.handler.EnSetMsgLstStatusHandler;
import hello.talksg.core.MessagingEngine;
import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.message.enterprise.EnSetMsgLstStatusMessage;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ResendFailedStatusMsgTask extends AsyncTask<String, Void, Void> {
    @Bean
    protected EnContactHelper enContactHelper;

    private Context context;

    public ResendFailedStatusMsgTask(Context context) {
        this.context = context;
    }

    @Override
    protected synchronized Void doInBackground(String... params) {
        TalkSGUtil.d("ResendFailedStatusMsgTask params=" + params);

        EnConversationHelper enConvHelper = EnConversationHelper_.getInstance_(context);

        List<ConversationMessage> msgs = enConvHelper.getSentStatusFailedMessages();
        // If no status send failed, nothing is queued.
        if (msgs == null || msgs.isEmpty()) {
            return null;
        }

        // Grouping relies on the equals and hashCode of EnConversationThread. Messages share one
        // set only when their looked-up threads compare equal.
        Map<EnConversationThread, Set<ConversationMessage>> msgMap =
                new HashMap<EnConversationThread, Set<ConversationMessage>>();

        Map<String, String> senderMap = new HashMap<String, String>();
        for (ConversationMessage msg : msgs) {
            EnConversationThread thread = enConvHelper.getThreadById(msg.getThreadId());
            if (thread == null) {
                TalkSGUtil.d("No need to send read status because enThread is null. threadId=" +
                        msg.getThreadId());
                continue;
            }

            EnNameSpace ns = TsCacheHelper_.getInstance_(context).getNs(thread.getEid());
            if (ns == null) {
                TalkSGUtil.d("No need to send read status because enNs is null. eid=" +
                        thread.getEid());
                continue;
            }

            senderMap.put(ns.getNsId(), ns.getMyId());

            if (!msgMap.containsKey(thread)) {
                msgMap.put(thread, new HashSet<ConversationMessage>());
            }

            msgMap.get(thread).add(msg);
        }

        for (Map.Entry<EnConversationThread, Set<ConversationMessage>> entry : msgMap.entrySet()) {
            EnConversationThread th = entry.getKey();
            EnSetMsgLstStatusMessage msg = new EnSetMsgLstStatusMessage();
            msg.setCid(th.getId().toString());
            msg.setEid(th.getEid());
            msg.setSender(senderMap.get(th.getEid()));
            msg.setStatus(EnSetMsgLstStatusTask.STATUS.READ.toString());

            // Collecting the ids into a set drops duplicates, so each id appears at most once in a
            // status message.
            Set<String> msgIds = new HashSet<String>();
            for (ConversationMessage cm : entry.getValue()) {
                msgIds.add(cm.getId());
            }

            msg.setMsgIds(TalkSGUtil.getConcatStringByCollection(msgIds, ","));

            MessagingEngine engine = MessagingEngine_.getInstance_(context);
            Map<String, Object> metaInfo = new HashMap<String, Object>();
            // metaInfo carries this batch's ids and message objects to the handler.
            metaInfo.put("msgIds", msgIds);
            metaInfo.put("messages", entry.getValue());
            // Each thread's report is queued on its own. The handler gets the global cContext
            // rather than this task's context.
            engine.addMessage(msg, new EnSetMsgLstStatusHandler(TalkSGCommonConstants.cContext, metaInfo));

            TalkSGUtil.d("Sent read status for msgIds=" + msg.getMsgIds());
        }

        return null;
    }
}
