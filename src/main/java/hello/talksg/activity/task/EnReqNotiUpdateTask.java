/*
 * Rebuilds the unread request counts per enterprise and namespace from a packed string, then posts
 * an IN_SUB_REQUEST token on the EventBus.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import de.greenrobot.event.EventBus;

import hello.talksg.core.helper.EnContactHelper;
import hello.talksg.entity.NotiToken;
import hello.talksg.entity.dao.enterprise.EnReqNotiCountMap;
import hello.talksg.util.TalkSGUtil;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class EnReqNotiUpdateTask extends AsyncTask<String, Void, Void>{

    @Bean
    protected EnContactHelper enContactHelper;

    private Context context;

    public EnReqNotiUpdateTask(Context context){
        this.context = context;
    }

    /**
     * With an argument, the counts are cleared and params[0] is split on ";" into entries, each
     * split on "," into enId, nsId and count. Entries without exactly three fields are skipped;
     * for example, "e1,n1,2;e2,n2" stores only e1/n1 with count "2". An empty string only clears
     * the counts. With no argument nothing is cleared, and a single "My Requests" entry with count
     * "1" is stored.
     */
    @Override
    synchronized protected Void doInBackground(String... params) {
        TalkSGUtil.d("EnReqNotiUpdateTask params="+params);
        if(params.length>0){
            EnReqNotiCountMap.getInstance().clearIncomingReqCount();
            if(!params[0].isEmpty()){
                String[] unreadReq = params[0].split(";");
                for(String reqString : unreadReq ){
                    String[] reqInfo = reqString.split(",");
                    if(reqInfo.length==3){
                        String enId = reqInfo[0];
                        String nsId = reqInfo[1];
                        String count = reqInfo[2];
                        EnReqNotiCountMap.getInstance().putRequestNotiCount(enId, nsId, count);
                    }
                }
            }

        }else{
            EnReqNotiCountMap.getInstance().putRequestNotiCount("My Requests", "My Requests", String.valueOf(1));
        }

        // The token is posted on every path; a failure is logged and the task still returns.
        try {
            NotiToken notiToken = new NotiToken();
            notiToken.setType(NotiToken.NOTI_TYPE.IN_SUB_REQUEST);
            EventBus.getDefault().post(notiToken);
        }catch (Exception e){
            TalkSGUtil.e("NotiToken EXCEPTION!!!!", e);
        }

        return null;
    }
}
