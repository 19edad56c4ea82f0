package hello.talksg.activity.task;

import android.content.Context;

import hello.talksg.activity.base.BaseTask;
import hello.talksg.activity.base.UiCallBack;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.entity.BaseVoteThread;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Loads the vote list for the current threadType: the drafts first, then the sent votes (open,
 * closed or failed), each newest first.
 */
@EBean
public class VoteLoadingTask extends BaseTask<List<BaseVoteThread>, Void> {

    private Context context;

    @Bean
    VoteHelper voteHelper;

    @Bean
    EnVoteHelper enVoteHelper;

    public VoteLoadingTask(Context context) {
        this.context = context;
    }

    @Override
    @Background
    public void doInBackground(UiCallBack<List<BaseVoteThread>> uiCallBack) {
        TalkSGUtil.d("...VoteLoadingTask started...");
        super.doInBackground(uiCallBack);

        List<BaseVoteThread> votes = new ArrayList<BaseVoteThread>();
        // Type 0 loads personal votes and type 1 those of the current namespace. Any other value
        // reports null.
        switch (TalkSGCommonConstants.threadType) {
            case 0:
                addAll(votes, voteHelper.getAllDraftVotesOrderByLastUpdated());
                addAll(votes, voteHelper.getAllVotesOrderByLastUpdated());
                break;
            case 1:
                String eid = TsCacheHelper_.getInstance_(context).getCurrentNs(false).getNsId();
                addAll(votes, enVoteHelper.getDraftVotesByEidOrderByLastUpdated(eid));
                addAll(votes, enVoteHelper.getVotesByEidOrderByLastUpdated(eid));
                break;
            default:
                showResult(null);
                return;
        }
        showResult(votes);
    }

    /**
     * The helpers return null when their query fails; that part is left out.
     */
    private static void addAll(List<BaseVoteThread> votes, List<? extends BaseVoteThread> part) {
        if (part != null) {
            votes.addAll(part);
        }
    }

    @Override
    @UiThread
    public void showResult(List<BaseVoteThread> votes) {
        super.showResult(votes);
    }
}
