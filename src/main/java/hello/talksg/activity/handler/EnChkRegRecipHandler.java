/*
 * Applies an enterprise registered-recipient response. Each response key other than "ref" is a
 * namespace id, and its comma-separated value lists registered ids; the own id from params is
 * added for the matching namespace. If "ref" is present, a del_unack message is queued with the
 * DelUnackHandler from params. An address-book-change token is then posted on the EventBus.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import de.greenrobot.event.EventBus;

import hello.talksg.core.MessagingEngine_;
import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.message.DelUnackMessage;
import hello.talksg.util.TalkSGUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EnChkRegRecipHandler extends AbstractHandler {

    public EnChkRegRecipHandler(Looper mainLooper, Context context, Map<String, Object> params) {
        super(mainLooper, context, params);
    }

    public EnChkRegRecipHandler(Context context) {
        super(Looper.getMainLooper(), context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        // The Runnable is invoked directly with run(), so the work executes synchronously on this
        // handler's thread, not on a new one.
        new Runnable() {
            @Override
            public void run() {
                EnContactHelper_ enContactHelper = EnContactHelper_.getInstance_(context);
                Set<String> keySet = getBsonObj().keySet();

                // Both values are optional; when either is missing, no own id is added to any set.
                String myId = params.containsKey("my_id") ? (String) params.get("my_id") : null;
                String enNsId = params.containsKey("en_ns_id") ? (String) params.get("en_ns_id") : null;
                for (String key : keySet) {
                    if (key.equals("ref")) {
                        continue;
                    }
                    String enRespStr = TalkSGUtil.getStringValue(getBsonObj(), key);
                    String[] recips = enRespStr.split(",");
                    Set<String> idSet = new HashSet<>();
                    // The HashSet drops duplicates: "a,b,a" gives {a, b}.
                    Collections.addAll(idSet, recips);
                    // Example: with en_ns_id "E1" and my_id "u9", key "E1" with "u1,u2" updates
                    // {u1, u2, u9}, while other keys get only their listed ids.
                    if (enNsId != null && myId != null && enNsId.equals(key)) {
                        idSet.add(myId);
                    }
                    enContactHelper.updateEnContactRegStatus(key, idSet, true);
                }
                TalkSGUtil.i("finished processing enChkRegRecip.");

                String ref = TalkSGUtil.getStringValue(getBsonObj(), "ref");
                // With a ref, a priority del_unack message acknowledges it; the handler comes from
                // params under "delUnackHandler".
                if (ref != null) {
                    DelUnackMessage delUnackMsg = new DelUnackMessage();
                    delUnackMsg.setMsgRef(ref);
                    DelUnackHandler handler = (DelUnackHandler) getParams().get("delUnackHandler");

                    MessagingEngine_ messagingEngine = MessagingEngine_.getInstance_(context);
                    messagingEngine.addPriorityMessage(delUnackMsg, handler);
                }
                // Posted on every run, even when enNsId is null.
                NotiToken token = new NotiToken();
                token.setType(NotiToken.NOTI_TYPE.ADDR_BOOK_CHANGE);
                token.setEid(enNsId);
                EventBus.getDefault().post(token);
            }
        }.run();
    }
}
