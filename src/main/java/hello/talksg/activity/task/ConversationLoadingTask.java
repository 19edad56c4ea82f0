/*
 * Builds the conversation list for the current mode and hands it to the UI callback. Based on
 * TalkSGCommonConstants.threadType, doInBackground picks either personal threads or the enterprise
 * threads of the current namespace. It refreshes unread counts for threads that have newer
 * messages, collects the threads into baseThreadList and passes the list to showResult. Both
 * loaders read the latest message through ConversationHelper.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ContactHelper;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.BaseConversationThread;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class ConversationLoadingTask extends BaseTask<List<BaseConversationThread>, Void> {

    private Context context;

    @Bean
    ConversationHelper conversationHelper;

    @Bean
    EnConversationHelper encHelper;

    @Bean
    ContactHelper contactHelper;

    /**
     * Shared by both loaders and only ever appended to, so one instance should hold a single
     * load's results; getInstance_ gives a fresh instance per call.
     */
    List<BaseConversationThread> baseThreadList = new ArrayList<BaseConversationThread>();

    public ConversationLoadingTask(Context context) {
        this.context = context;
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<List<BaseConversationThread>> uiCallBack) {
        TalkSGUtil.d("...ConversationLoadingTask started...");
        super.doInBackground(uiCallBack);

        // 0 loads personal threads and 1 loads the enterprise threads of the current namespace;
        // any other value reports null and skips the list.
        switch (TalkSGCommonConstants.threadType) {
            case 0:
                loadTalkSGThreadList();
                break;
            case 1:
                // getCurrentNs(false) must return a namespace here, since getNsId is called on it
                // directly.
                loadEnterpriseThreadByEid(TsCacheHelper_.getInstance_(context).getCurrentNs(false).getNsId());
                break;
            default:
                showResult(null);
                return;
        }

        showResult(baseThreadList);
    }

    // load tokTok conversation thread list
    private void loadTalkSGThreadList() {
        List<ConversationThread> conThreadList = conversationHelper.getAllThreadsOrderByLastUpdated();
        if (null != conThreadList) {
            TalkSGUtil.i("thread size = " + conThreadList.size());
            // get unread count of threads with messages newer than the last read time
            Date from;
            for (ConversationThread cThread : conThreadList) {
                String threadId = cThread.getId();
                ConversationMessage message = conversationHelper.getLatestMessageForThreadId(threadId);
                if (null != message) {
                    from = cThread.getLastRead();
                    // The count is queried only when the thread was never read or its latest
                    // message is newer than lastRead. With lastRead at t, a latest message at t
                    // plus five minutes refreshes the count, while one at t minus five minutes
                    // keeps the stored count; threads without messages are skipped.
                    if (null == from || message.getTimestamp().after(from)) {
                        long unreadCount = conversationHelper.getUnreadCountForThreadId(threadId);
                        cThread.setUnreadCount(unreadCount);
                    }
                }
            }
            // The threads keep the order the helper returned them in.
            baseThreadList.addAll(conThreadList);
        }
    }

    private void loadEnterpriseThreadByEid(String eid) {
        List<EnConversationThread> encThreadList = encHelper.getEnThreadsByEidOrderByLastUpdated(eid);
        if (null != encThreadList) {
            TalkSGUtil.i("enThread size = " + encThreadList.size());
            // get unread count of threads with messages newer than the last read time
            Date from;
            for (EnConversationThread encThread : encThreadList) {
                String threadId = encThread.getId();
                // The latest message comes from ConversationHelper, while the unread count comes
                // from EnConversationHelper.
                ConversationMessage message = conversationHelper.getLatestMessageForThreadId(threadId);
                if (null != message) {
                    from = encThread.getLastRead();
                    if (null == from || message.getTimestamp().after(from)) {
                        long unreadCount = encHelper.getUnreadCountForThreadId(threadId);
                        encThread.setUnreadCount(unreadCount);
                    }
                }
            }
            baseThreadList.addAll(encThreadList);
        }
    }

    @Override
    @UiThread
    public void showResult(List<BaseConversationThread> baseThreads) {
        // Declared here with @UiThread so that its subclass runs the delivery on the UI thread,
        // even when it is called from the background load.
        super.showResult(baseThreads);
    }

}
