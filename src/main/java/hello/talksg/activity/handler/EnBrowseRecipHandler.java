/*
 * Reads the enterprise recipients from a browse response into a list that callers fetch with
 * getEnRecipList after the message is handled.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.util.List;
import java.util.Map;

public class EnBrowseRecipHandler extends AbstractHandler {


    /**
     * Null until a response has been handled.
     */
    List<EnterpriseRecipient> enRecipList;

    public EnBrowseRecipHandler() {
    }

    public EnBrowseRecipHandler(Context context, Map<String, Object> params) {
        super(context, params);
    }

    public EnBrowseRecipHandler(Context context) {
        super(Looper.getMainLooper(), context);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("resultData for en_browse_recip = " + getBsonObj());
        // The eid comes from the request params, not the response, and must be a String for the
        // cast to succeed.
        String eid = (String) getParams().get("eid");
        setEnRecipList(TalkSGUtil.readEnRecipFromBson(getBsonObj(), eid));
    }

    public List<EnterpriseRecipient> getEnRecipList() {
        return enRecipList;
    }

    public void setEnRecipList(List<EnterpriseRecipient> enRecipList) {
        this.enRecipList = enRecipList;
    }
}
