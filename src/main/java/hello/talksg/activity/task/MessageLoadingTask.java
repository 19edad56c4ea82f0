/*
 * Loads the messages and header details of one conversation thread on a background thread and
 * hands them to the UI as a map. A caller sets threadId, context and, if wanted, loadEarlierTimes
 * and the search fields, then calls doInBackground. TalkSGCommonConstants.threadType picks the
 * personal helpers (0) or the enterprise helpers (1). The task fetches up to loadEarlierTimes × 30
 * messages, marks the thread read, and fills keys such as msgData, msgCount, subject, recip and
 * recipCount. When a searched message id is set, loadPersonalMessages or loadEnterpriseMessages
 * widens the window 30 at a time until that message appears, and the row where it was found is
 * sent as searchRowNumber.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.TsCacheHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.DateUtil;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * The four helper beans are assigned by MessageLoadingTask_, so instances should come from
 * MessageLoadingTask_.getInstance_ for the helpers to be non-null.
 */
@EBean
public class MessageLoadingTask extends BaseTask<Map<String, Object>, Void> {

    @Bean
    ConversationHelper conversationHelper;
    @Bean
    EnConversationHelper encHelper;
    @Bean
    ContactHelper contactHelper;
    @Bean
    EnContactHelper enContactHelper;
    /**
     * Number of 30-message pages to load, so the default 1 loads 30 messages. The search loaders
     * leave it at the page count they needed, which getLoadEarlierTimes then reports.
     */
    private int loadEarlierTimes = 1;
    private String threadId;
    /**
     * Used only to reach TsCacheHelper for the user's mobile number and the enterprise namespaces.
     * It is set through setContext, not by the Context given to MessageLoadingTask_.
     */
    private Context context;

    // Conversation fields
    private String searchedCovMsgId;
    private String searchedText;
    /**
     * 1-based position of the searched message in the loaded list, or the list size when the
     * message was not found. It is sent to the UI as searchRowNumber.
     */
    private int searchedConvMsgRowNo;

    /**
     * Pages through a personal thread until the message whose id is searchedCovMsgId is in the
     * loaded list, then highlights the searched text in it via formatFilteredString. Example: with
     * loadEarlierTimes 1, the decrement and the pre-increment make the first query ask for 30. If
     * the message is not among them and 30 came back, the next pass asks for 60, and so on.
     */
    public List<ConversationMessage> loadPersonalMessages() {
        List<ConversationMessage> msgList = null;
        // Steps back one so that the pre-increment in the loop makes the first query use the
        // current page count rather than one more.
        --loadEarlierTimes;

        boolean gotMsg = false;
        while (!gotMsg) {
            // Reset on each pass because every pass reloads the whole, larger list from its start.
            searchedConvMsgRowNo = 0;
            msgList = conversationHelper.getMessagesByThreadId(threadId,
                    (++loadEarlierTimes) * 30L);
            msgList = TalkSGUtil.reverseList(msgList);

            for (ConversationMessage msg : msgList) {
                ++searchedConvMsgRowNo;
                if (msg.getId().equals(searchedCovMsgId)) {
                    String formattedStr = TalkSGUtil.formatFilteredString(msg.getText(), searchedText);
                    msg.setText(formattedStr);

                    gotMsg = true;
                    break;
                }
            }
            // Fewer rows than requested means there is nothing more to fetch, so the loop stops
            // rather than repeating. The last list is then returned with no highlighted match.
            if (!gotMsg && msgList.size() < loadEarlierTimes * 30L) {
                break;
            }
        }
        return msgList;
    }

    /**
     * Same paging search as loadPersonalMessages, but through the enterprise conversation helper.
     * Keep the two in step when changing either.
     */
    public List<ConversationMessage> loadEnterpriseMessages() {
        List<ConversationMessage> msgList = null;
        --loadEarlierTimes;

        boolean gotMsg = false;
        while (!gotMsg) {
            searchedConvMsgRowNo = 0;
            msgList = encHelper.getMessagesByThreadId(threadId,
                    (++loadEarlierTimes) * 30L);
            msgList = TalkSGUtil.reverseList(msgList);

            for (ConversationMessage msg : msgList) {
                ++searchedConvMsgRowNo;
                if (msg.getId().equals(searchedCovMsgId)) {
                    String formattedStr = TalkSGUtil.formatFilteredString(msg.getText(), searchedText);
                    msg.setText(formattedStr);

                    gotMsg = true;
                    break;
                }
            }
            if (!gotMsg && msgList.size() < loadEarlierTimes * 30L) {
                break;
            }
        }
        return msgList;
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<Map<String, Object>> callback) {
        TalkSGUtil.d("...MessageLoadingTask started...");
        super.doInBackground(callback);

        TalkSGUtil.d("MessageLoadingTask=" + this + ", loadEarlierTimes=" + loadEarlierTimes + ", total="
                + (loadEarlierTimes * 30L));

        // The keys put in this map depend on the thread type, and the UI reads them by name.
        Map<String, Object> map = new HashMap<String, Object>();
        // This time is written to the thread's lastRead below, which marks the thread read as of
        // this load.
        Date updateDate = DateUtil.getCurrentDate();
        updateDate.setTime(DateUtil.getCurrentTime());

        TalkSGUtil.i("searchedConvId=" + searchedCovMsgId);
        TalkSGUtil.i("searchedText=" + searchedText);

        // A type of -1 returns without calling showResult, so the callback gets no result. A type
        // other than -1, 0 or 1 skips both branches and sends an empty map.
        if (TalkSGCommonConstants.threadType == -1) {
            return;
        } else if (TalkSGCommonConstants.threadType == 0) {
            ConversationThread thread = conversationHelper.getThreadById(threadId);
            if (thread != null) {
                map.put("msgCount", conversationHelper.getMessageCountForThreadId(threadId));

                List<ConversationMessage> msgList = null;

                // A non-empty search id switches to the paging search. Otherwise one fetch of
                // loadEarlierTimes × 30 messages is made and reversed, the same way the search
                // path reverses its list.
                if (searchedCovMsgId != null && !searchedCovMsgId.isEmpty()) {
                    msgList = loadPersonalMessages();
                    map.put("searchRowNumber", searchedConvMsgRowNo);
                } else {
                    msgList = conversationHelper
                            .getMessagesByThreadId(threadId,
                                    loadEarlierTimes * 30L);

                    msgList = TalkSGUtil.reverseList(msgList);
                }

                map.put("msgData", msgList);
                // lastRead is updated and saved on every load, so loading the thread counts as
                // reading it.
                thread.setLastRead(updateDate);
                conversationHelper.createOrUpdateThread(thread);
                map.put("subject", thread.getSubject());

                TsCacheHelper cacheHelper = TsCacheHelper_.getInstance_(context);
                String mymb = cacheHelper.getUserMobile();

                // The user's own mobile number is removed from the recipients, so the header
                // counts only the other people.
                String recipients = TalkSGUtil.removeMyself(thread.getRecipients(), mymb);
                int recipCount = TalkSGUtil.countTokens(recipients);
                map.put("recipCount", recipCount);
                // Exactly one other recipient shows a name. Any other count, including zero, shows
                // text such as "3 others".
                if (recipCount == 1) {
                    map.put("recip", contactHelper.displayGroupAndRecipients(
                            thread.getGroupIds(), recipients, null));
                } else {
                    map.put("recip", recipCount + " others");
                }
            } else {
                // An unknown thread id ends the task with no result delivered.
                return;
            }
        } else if (1 == TalkSGCommonConstants.threadType) {
            EnConversationThread thread = encHelper.getThreadById(threadId);
            if (thread != null) {
                map.put("msgCount", encHelper.getMessageCountForThreadId(threadId));

                List<ConversationMessage> msgList = null;

                if (searchedCovMsgId != null && !searchedCovMsgId.isEmpty()) {
                    msgList = loadEnterpriseMessages();
                    map.put("searchRowNumber", searchedConvMsgRowNo);
                } else {
                    msgList = encHelper.getMessagesByThreadId(threadId,
                            loadEarlierTimes * 30L);

                    msgList = TalkSGUtil.reverseList(msgList);
                }

                map.put("msgData", msgList);
                thread.setLastRead(updateDate);
                encHelper.createOrUpdateThread(thread);
                map.put("replyMode", thread.getReplyMode());
                map.put("subject", thread.getSubject());
                map.put("creator", thread.getCreator());
                map.put("eid", thread.getEid());
                map.put("expireTime", thread.getPersistentExpire());

                // Namespace of the thread's enterprise, looked up by eid in the cached map. Its
                // getMyId is the current user's id in that enterprise.
                EnNameSpace ns = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false)
                        .get(thread.getEid());
                boolean isCreatorMyself = thread.getCreator() != null
                                && ns.getMyId().equals(thread.getCreator().getContactId());
                map.put("isCreatorMyself", isCreatorMyself);

                // Only a "force_ack" thread created by the current user needs the id of the first
                // outgoing text message. That id is sent as firstTextMsgId, or null if there is no
                // such message.
                boolean needAck = thread.getMsgMode().equals("force_ack")
                                && isCreatorMyself;

                if (needAck) {
                    ConversationMessage msg = getFirstOutgoingTextMsg(threadId);
                    map.put("firstTextMsgId", msg == null ? null : msg.getId());
                }

                // A null recipient list becomes an empty one, so the count below is 0.
                List<EnterpriseRecipient> recips = thread.getRecipients();
                if (recips == null) {
                    recips = new ArrayList<EnterpriseRecipient>();
                }


                List<String> recipGroupIds = new ArrayList<String>();
                EnNameSpace enNs = TsCacheHelper_.getInstance_(context).getEnterpriseNamespaces(false)
                        .get(thread.getEid());

                // Removes every entry whose contact id is the user's own. Stepping i back after a
                // removal rechecks the element that shifted into that index, so adjacent matches
                // are both removed.
                for (int i = 0; i < recips.size(); i++) {
                    EnterpriseRecipient recip = recips.get(i);
                    if (enNs.getMyId().equals(recip.getContactId())) {
                        recips.remove(i);
                        --i;
                    }
                }

                // Same rule as the personal branch: one recipient shows its name via
                // getEnRecipName, otherwise the count followed by " others".
                if (recips.size() == 1) {
                    map.put("recip",
                            getEnRecipName(recips.get(0)));
                } else {
                    map.put("recip", recips.size() + " others");
                }

                map.put("recipCount", recips.size());

                map.put("recip_group_id", recipGroupIds);
            } else {
                return;
            }
        }

        // Both thread branches end here. In MessageLoadingTask_ this call is posted to the UI
        // thread.
        showResult(map);
    }

    private ConversationMessage getFirstOutgoingTextMsg(String cid) {
        ConversationMessage msg = encHelper.getFirstOutgoingTextMessage(cid);
        return msg;
    }

    @UiThread
    @Override
    public void showResult(Map<String, Object> data) {
        super.showResult(data);
    }

    /**
     * corg 0 selects the contact's name. Any other value selects the group's name.
     */
    private String getEnRecipName(EnterpriseRecipient recip) {
        if (recip == null) {
            return null;
        } else if (recip.getCorg() == 0) {
            return recip.getContactDuo().getName();
        } else {
            return recip.getGroupDuo().getName();
        }
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * The setters for threadId and loadEarlierTimes return this, so they can be chained before
     * doInBackground.
     */
    public MessageLoadingTask setThreadId(String threadId) {
        this.threadId = threadId;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getLoadEarlierTimes() {
        return loadEarlierTimes;
    }

    public MessageLoadingTask setLoadEarlierTimes(int loadEarlierTimes) {
        this.loadEarlierTimes = loadEarlierTimes;
        return this;
    }

    public String getSearchedCovMsgId() {
        return searchedCovMsgId;
    }

    public void setSearchedCovMsgId(String searchedCovMsgId) {
        this.searchedCovMsgId = searchedCovMsgId;
    }

    public String getSearchedText() {
        return searchedText;
    }

    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }

    public int getSearchedConvMsgRowNo() {
        return searchedConvMsgRowNo;
    }

    public void setSearchedConvMsgRowNo(int searchedConvMsgRowNo) {
        this.searchedConvMsgRowNo = searchedConvMsgRowNo;
    }

}
