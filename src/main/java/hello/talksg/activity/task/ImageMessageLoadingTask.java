/*
 * Loads one conversation thread and its media messages on a background thread, then passes them to
 * the UI thread. TalkSGCommonConstants.threadType picks between two helpers. The result map holds
 * the thread under "bvThread" and the list under "messages", and showResult hands it to the base
 * class on the UI thread.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.entity.ImageConversationMessageDto;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class ImageMessageLoadingTask extends BaseTask<Map<String, Object>, Void> {

    private Context context;
    @Bean
    protected ConversationHelper conversationHelper;
    @Bean
    protected EnConversationHelper enConversationHelper;
    private String threadId;

    public ImageMessageLoadingTask() {

    }

    @Background
    public void doInBackground(UiCallBack<Map<String, Object>> tryCallBack) {
        TalkSGUtil.d("...ImageMessageLoadingTask started...");
        // Passes the callback to BaseTask first, so it is in place before showResult is called.
        super.doInBackground(tryCallBack);
        TalkSGUtil.d("ImageMessageLoadingTask=" + this);

        Map<String, Object> result = new HashMap<String, Object>();

        Object bvThread = null;
        List<ImageConversationMessageDto> messages = null;
        // threadType 1 reads from EnConversationHelper and gets all messages with media; any other
        // value uses ConversationHelper and gets messages with pictures.
        if (TalkSGCommonConstants.threadType == 1) {
            bvThread = enConversationHelper.getThreadById(threadId);
            if (null == bvThread) {
                // An unknown thread id returns without calling showResult, so the callback gets no
                // result for this run.
                return;
            }
            messages = enConversationHelper.getAllMessageWithMedia(threadId);

        } else {
            bvThread = conversationHelper.getThreadById(threadId);
            if (null == bvThread) {
                return;
            }

            messages = conversationHelper.getAllMessageWithPicture(threadId);
        }

        result.put("bvThread", bvThread);
        result.put("messages", messages);
        showResult(result);
    }

    @UiThread
    public void showResult(Map<String, Object> result) {
        super.showResult(result);
    }

    public String getThreadId() {
        return threadId;
    }

    /**
     * Returns this so calls can be chained; the id must be set before doInBackground, which reads
     * it.
     */
    public ImageMessageLoadingTask setThreadId(String threadId) {
        this.threadId = threadId;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
