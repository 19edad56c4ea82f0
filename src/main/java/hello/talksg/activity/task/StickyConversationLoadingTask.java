package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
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
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Loads the chat list for the current threadType as two groups, the shape
 * StickyChatListItemAdapter reads: index 0 the sticky threads and index 1 the normal ones.
 * Personal chats have no sticky threads, so their first group is empty. Expired stickies of the
 * namespace are unstuck before the load.
 */
@EBean
public class StickyConversationLoadingTask extends BaseTask<List<List<BaseConversationThread>>, Void> {

    private Context context;

    @Bean
    ConversationHelper conversationHelper;

    @Bean
    EnConversationHelper encHelper;

    public StickyConversationLoadingTask(Context context) {
        this.context = context;
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<List<List<BaseConversationThread>>> uiCallBack) {
        TalkSGUtil.d("...StickyConversationLoadingTask started...");
        super.doInBackground(uiCallBack);

        List<BaseConversationThread> stickies = new ArrayList<BaseConversationThread>();
        List<BaseConversationThread> normals = new ArrayList<BaseConversationThread>();
        // Type 0 loads personal threads and type 1 the threads of the current namespace. Any other
        // value reports null.
        switch (TalkSGCommonConstants.threadType) {
            case 0:
                normals.addAll(loadTalkSGThreads());
                break;
            case 1:
                String eid = TsCacheHelper_.getInstance_(context).getCurrentNs(false).getNsId();
                encHelper.updateStickyThreadsOfEidByCurrentTime(eid);
                Map<String, List<EnConversationThread>> threadMap = encHelper.getAllThreadsByEidOrderByLastUpdated(eid);
                List<EnConversationThread> enStickies = threadMap.get("sticky");
                List<EnConversationThread> enNormals = threadMap.get("normal");
                // The count query needs at least one thread.
                if (!enStickies.isEmpty()) {
                    encHelper.setUnreadCountForThreads(enStickies);
                }
                if (!enNormals.isEmpty()) {
                    encHelper.setUnreadCountForThreads(enNormals);
                }
                stickies.addAll(enStickies);
                normals.addAll(enNormals);
                break;
            default:
                showResult(null);
                return;
        }

        List<List<BaseConversationThread>> result = new ArrayList<List<BaseConversationThread>>(2);
        result.add(stickies);
        result.add(normals);
        showResult(result);
    }

    /**
     * Recounts the unread messages of a thread only when its latest message is newer than its
     * last read time.
     */
    private List<ConversationThread> loadTalkSGThreads() {
        List<ConversationThread> threads = conversationHelper.getAllThreadsOrderByLastUpdated();
        if (threads == null) {
            return new ArrayList<ConversationThread>();
        }
        for (ConversationThread thread : threads) {
            ConversationMessage message = conversationHelper.getLatestMessageForThreadId(thread.getId());
            if (message != null) {
                Date lastRead = thread.getLastRead();
                if (lastRead == null || message.getTimestamp().after(lastRead)) {
                    thread.setUnreadCount(conversationHelper.getUnreadCountForThreadId(thread.getId()));
                }
            }
        }
        return threads;
    }

    @Override
    @UiThread
    public void showResult(List<List<BaseConversationThread>> threads) {
        super.showResult(threads);
    }
}
