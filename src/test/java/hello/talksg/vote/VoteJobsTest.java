package hello.talksg.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.EnVoteHelper_;
import hello.talksg.entity.dao.enterprise.EnVoteThread;
import hello.talksg.entity.message.enterprise.EnPollInfoMessage;
import server.Store;

/** The vote jobs of an organisation, as Alice (admin of Headquarters) and Evelyn (in Volunteers) run them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class VoteJobsTest {

    /** What the server tells a recipient about the vote. */
    static BSONObject info(Store.User as, String myId, EnVoteThread v) throws Exception {
        EnPollInfoMessage m = new EnPollInfoMessage();
        m.setEid("1");
        m.setRefId(v.getId());
        m.setCreator("c1");
        m.setType(0);
        m.setSender(myId);
        return Wire.post(as, m);
    }

    static EnVoteThread onlyVote(Activity a) {
        return EnVoteHelper_.getInstance_(a).getVotesByEnterpriseId("1").get(0);
    }

    @Test
    public void organisationVoteIsCreatedWithItsDurationAndListed() throws Exception {
        Activity home = VoteUser.voteTab("91234567", "Alice Tan", "1");
        Store.User evelyn = Wire.user("6593456789", "Evelyn Koh");
        Activity compose = VoteUser.compose(home, "Volunteers", "Lunch on Friday?", "Pizza", "Sushi");
        compose.findViewById(R.id.rl_new_vote_duration).performClick();
        Activity duration = AppHost.follow(compose, 3000);
        ((kankan.wheel.widget.WheelView) duration.findViewById(R.id.time_duration_days)).setCurrentItem(1);
        AppHost.tapMenu(duration, R.id.mi_duration_picker_done);
        VoteUser.returnTo(compose, duration);
        VoteUser.tapText(compose, "Create vote");
        AppHost.waitFor(compose::isFinishing, 30000);
        AppHost.waitFor(() -> VoteUser.find(home.getWindow().getDecorView(), "Lunch on Friday?") != null, 30000);

        EnVoteThread v = onlyVote(home);
        AppHost.waitFor(() -> onlyVote(home).getStatus() == 0, 30000);
        assertEquals(1500, v.getDuration());
        BSONObject seen = info(evelyn, "c5", v);
        assertEquals("Lunch on Friday?", seen.get("sub"));
        assertEquals("1500", seen.get("remain"));
        String[] ids = ((String) seen.get("option")).split(",");
        assertEquals("Pizza", seen.get(ids[0]));
        assertEquals("Sushi", seen.get(ids[1]));
    }
}
