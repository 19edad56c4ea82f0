/*
 * Applies per-namespace account settings from a server reply to the stored enterprise namespaces,
 * then reloads the namespace cache. The reply's top-level keys are namespace ids. For each id the
 * contact helper already knows, the sticky, persist, force_ack and sms_reminder flags become true
 * only for a case-insensitive "Y"; an absent or any other value gives false. Namespaces the helper
 * does not return are skipped, not created.
 */
package hello.talksg.activity.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import hello.talksg.core.helper.EnContactHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.util.TalkSGUtil;

import java.util.Map;
import java.util.Set;

import org.bson.BSONObject;

public class EnProfileHandler extends AbstractHandler{
    //this handler will receive result from server and update enterprise account settings per namespace.
    public EnProfileHandler(Context context, Map<String, Object> params) {
        super(context, params);
    }

    /**
     * Main-looper constructor for callers that send no request params.
     */
    public EnProfileHandler(Context context){
        super(Looper.getMainLooper(), context);
    }

    public EnProfileHandler(Looper looper, Context context, Map<String, Object> params){
        super(looper, context, params);
    }

    @Override
    public void myHandleMessage(Message msg) {
        TalkSGUtil.d("resultData for enProfile = " + getBsonObj());

        EnContactHelper_ enContactHelper = EnContactHelper_.getInstance_(context);

        // Every top-level key is taken as a namespace id whose value is a BSON object of settings.
        Set<String> nsIds = getBsonObj().keySet();
        for(String nsId : nsIds){
            BSONObject nsData = (BSONObject)getBsonObj().get(nsId);
            String sticky = TalkSGUtil.getStringValue(nsData, "sticky");
            String persist = TalkSGUtil.getStringValue(nsData, "persist");
            String forceAck = TalkSGUtil.getStringValue(nsData, "force_ack");
            String smsReminder = TalkSGUtil.getStringValue(nsData, "sms_reminder");

            EnNameSpace enterpriseNameSpace = enContactHelper.getEnterpriseNameSpace(nsId);
            if (enterpriseNameSpace != null) {
                enterpriseNameSpace.setSticky(sticky != null && sticky.equalsIgnoreCase("Y"));
                enterpriseNameSpace.setPersist(persist != null && persist.equalsIgnoreCase("Y"));
                enterpriseNameSpace.setForceAck(forceAck != null && forceAck.equalsIgnoreCase("Y"));
                enterpriseNameSpace.setSmsReminder(smsReminder != null && smsReminder.equalsIgnoreCase("Y"));
                //update profile changes into memory and database.
                enContactHelper.updateEnterpriseNameSpace(enterpriseNameSpace);
            }
        }
        // Runs once after the loop, so a single reload covers every namespace updated above.
        TsCacheHelper_ tsCacheHelper = TsCacheHelper_.getInstance_(context);

        //get latest namespaces list from new data set. update previous cache.
        tsCacheHelper.getEnterpriseNamespaces(true);
    }

}
