/*
 * Loads one vote thread for a details screen and delivers it to a UI callback. doInBackground uses
 * voteType to choose between the enterprise and simple vote helpers, so setVoteType and setVoteId
 * must be called first. The thread found is placed in a map under the key bvThread and passed to
 * showResult, which the generated subclass runs on the UI thread.
 */
package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.dao.enterprise.EnNameSpace;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class EnVoteDetailLoadingTask extends BaseTask<Map<String, Object>, Void> {

    @Bean
    protected VoteHelper voteHelper;
    @Bean
    protected EnVoteHelper enVoteHelper;
    private int voteType;
    private String voteId;
    private Context context;

    @Override
    @Background
    public void doInBackground(UiCallBack<Map<String, Object>> back) {
        TalkSGUtil.d("...EnVoteDetailLoadingTask started...");
        // Hands the callback to BaseTask before any lookup is made.
        super.doInBackground(back);
        Object base = null;
        // vote type 21 is an enterprise (group) vote
        if(voteType == 21) {
            base = enVoteHelper.getVoteThreadById(voteId);
        } else {//simple
            // Any voteType other than 21, including the default 0 when setVoteType was never
            // called, reads from VoteHelper.
            base = voteHelper.getVoteThreadById(voteId);
        }

        // No thread exists for voteId: returns without calling showResult, so the callback
        // receives nothing.
        if(base == null) {
            return;
        }

        // The thread is stored as Object, so the caller must cast it to the thread type that
        // matches the vote type it set.
        Map<String, Object> result = new HashMap<String,Object>();
        result.put("bvThread", base);

        if(base instanceof EnVoteThread) {
            EnVoteThread vote = (EnVoteThread)base;

            List<EnterpriseRecipient> otherRecipients = new ArrayList<EnterpriseRecipient>();
            EnNameSpace ns = ((Map<String, EnNameSpace>)TsCacheHelper_.getInstance_(context)
                    .getEnterpriseNamespaces(false)).get(vote.getEid());
            if(vote.getRecipients() != null) {
                for(EnterpriseRecipient recp: vote.getRecipients()) {
                    if (ns.getMyId().equals(recp.getContactId())) {
                        continue;
                    }
                    otherRecipients.add(recp);
                }
            }

        }
        showResult(result);
    }
    @Override
    @UiThread
    public void showResult(Map<String, Object> param) {
        super.showResult(param);
    }
    public String getVoteId() {
        return voteId;
    }
    public void setVoteId(String voteId) {
        this.voteId = voteId;
    }

    public int getVoteType() {
        return voteType;
    }

    public void setVoteType(int voteType) {
        this.voteType = voteType;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
