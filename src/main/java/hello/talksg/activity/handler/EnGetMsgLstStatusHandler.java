/*
 * Checks the read status of messages passed in the params under "messages". The response maps each
 * message id to its status string. A changed status is saved locally and copied onto the matching
 * item in the adapter's data. hasChanges then tells the caller whether anything changed.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Message;

import hello.talksg.activity.adapter.MessageListItemAdapter;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;
import java.util.Set;

public class EnGetMsgLstStatusHandler extends AbstractHandler {
    private static final String READ = "read";
    private static final String ACK = "ack";
    private static final String FETCH = "fetch";
    /**
     * Set to true when any status changes. This class never resets it.
     */
    private boolean hasChanges;
    private MessageListItemAdapter adapter;
    
    public EnGetMsgLstStatusHandler(Context context, MessageListItemAdapter adapter, Map<String, Object> params) {
        super(context, params);
        this.adapter = adapter;
    }
    
    public boolean isHasChanges() {
        return hasChanges;
    }

    public void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    @Override
    public void showNoConnectivityError(int msgType) {
        // stay silent, do not show dialog.
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("enGetMsgStatusHandler. bsonObj=" + getBsonObj());
        // stop handle msg if null. no exception is expected, so direct return.
        if (getBsonObj() == null)
            return;
        
        // msgIds is only logged. The loop works from the messages set.
        Set<String> msgIds = (Set<String>) params.get("msgIds");
        Set<ConversationMessage> messages = (Set<ConversationMessage>) params.get("messages");
        TalkSGUtil.d("enGetMsgStatusHandler. msgIds=" + msgIds);
        EnConversationHelper enConversationHelper = 
                EnConversationHelper_.getInstance_(context);
        
        // update local database
        for (ConversationMessage message : messages) {
            String newStatus = TalkSGUtil.getStringValue(getBsonObj(), message.getId());
            // A null, empty or unchanged status leaves the message untouched.
            boolean statusEqual = (newStatus == null || newStatus.isEmpty() ||
                    newStatus.equals(message.getReadStatus()));
            if (statusEqual) {
                continue;
            }
            hasChanges = true;
            message.setReadStatus(newStatus);
            enConversationHelper.createOrUpdateMessage(message);
            
            // update ui (the messages in adapter)
            if (adapter != null && adapter.getData().contains(message)) {
                TalkSGUtil.d("enGetMsgStatusHandler adapter.contain="
                        + adapter.getData().contains(message));
                // Scans from the last item to the first and stops at the first equal item.
                for (int i = adapter.getData().size(); i > 0; i--) {
                    TalkSGUtil.d("enGetMsgStatusHandler loop adapter.data");
                    ConversationMessage currentMsg = (ConversationMessage) adapter.getData().get(i - 1);
                    if (currentMsg.equals(message)) {
                        currentMsg.setReadStatus(newStatus);
                        TalkSGUtil.d("enGetMsgStatusHandler " + currentMsg + ", id=" + currentMsg.getId() + ", status=" + currentMsg.getReadStatus());
                        break;
                    }
                }
            }
        }
        
        TalkSGUtil.d("enGetMsgStatusHandler. hasChanges=" + hasChanges);
    }
}
