/*
 * Handles the reply to an acknowledgement request on the main looper. The response text "SUCCESS"
 * calls the hook myHandleSuccessMessage, and "FAIL" calls myHandleFailMessage with a new empty
 * Message and false. Any other reply is read as a BSON object whose comma-separated msgRef lists
 * message ids. Each id that getValidMessageById resolves is collected into cMessages, which
 * callers read through getcMessages.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

public class EnProcessAckHandler extends AbstractHandler {

    /**
     * Replaced with a fresh list only by the BSON branch; otherwise it keeps whatever setcMessages
     * gave it, or null.
     */
    private List<ConversationMessage> cMessages;
    private EnConversationHelper enConversationHelper;

    public EnProcessAckHandler(Context context) {
        super(Looper.getMainLooper(), context);
        init(context);
    }

    private void init(Context context){
        enConversationHelper = EnConversationHelper_.getInstance_(context);
    }

    public List<ConversationMessage> getcMessages() {
        return cMessages;
    }

    public void setcMessages(List<ConversationMessage> cMessages) {
        this.cMessages = cMessages;
    }

    @Override
    public void myHandleMessage(Message msg) {
        if(getResponseData().equals("SUCCESS")){
            myHandleSuccessMessage();
        } else if(getResponseData().equals("FAIL")){

            myHandleFailMessage(new Message(), false);
        } else {
            TalkSGUtil.d("bsonObj = " + getBsonObj());
            String msgRef = TalkSGUtil.getStringValue(getBsonObj(), "msgRef");
            // An empty or absent msgRef leaves cMessages unchanged. Ids with no valid message are
            // skipped, so "m1,m2" with only m1 found gives one entry.
            if(msgRef != null && !msgRef.isEmpty()){
                String[] mRefs = msgRef.split(",");
                cMessages = new ArrayList<>(mRefs.length);
                for(String ss : mRefs){
                    ConversationMessage cMessage = enConversationHelper.getValidMessageById(ss);
                    if(cMessage != null){
                        cMessages.add(cMessage);
                    }
                }
            }
        }
    }

    /**
     * Empty here; a subclass can override it to act on a successful acknowledgement.
     */
    public void myHandleSuccessMessage() {

    }

}
