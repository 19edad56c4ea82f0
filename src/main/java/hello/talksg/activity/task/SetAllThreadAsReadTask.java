/*
 * Stamps one current time as lastRead through the personal and enterprise conversation helpers and
 * the personal and enterprise vote helpers, passing null where a thread or vote id would go. The
 * constructor fetches the four helpers from its Context. doInBackground runs the update only when
 * all four were obtained, and logs the elapsed milliseconds.
 */
package hello.talksg.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import hello.talksg.core.helper.ConversationHelper;
import hello.talksg.core.helper.ConversationHelper_;
import hello.talksg.core.helper.EnConversationHelper;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.EnVoteHelper;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.core.helper.VoteHelper;
import hello.talksg.core.helper.VoteHelper_;
import hello.talksg.util.TalkSGUtil;

import java.util.Date;

public class SetAllThreadAsReadTask extends
    AsyncTask<Void, Void, Void> {

    private ConversationHelper conversationHelper;
    private EnConversationHelper encHelper;
    private VoteHelper voteHelper;
    private EnVoteHelper enVoteHelper;

    public SetAllThreadAsReadTask(Context context) {
        conversationHelper = ConversationHelper_.getInstance_(context);
        encHelper = EnConversationHelper_.getInstance_(context);
        voteHelper = VoteHelper_.getInstance_(context);
        enVoteHelper = EnVoteHelper_.getInstance_(context);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        TalkSGUtil.d("...UnreadCountLoadingTask started... arg0=" + arg0);
        long startTs = System.currentTimeMillis();

        // If any helper is null, no update runs at all, so no single helper is updated alone.
        if (conversationHelper != null && encHelper != null && voteHelper != null
            && enVoteHelper != null) {
            // One Date is shared, so all four updates record the same time.
            Date currDate = new Date();
            conversationHelper.updateLastReadForThread(null, currDate);
            encHelper.updateLastReadForThread(null, currDate);
            voteHelper.updateLastReadForVote(null, currDate);
            enVoteHelper.updateLastReadForVote(null, currDate);
            TalkSGUtil.d("Time elapsed by UnreadCountLoadingTask = "
                + (System.currentTimeMillis() - startTs));
        }

        return null;
    }
}
