package hello.talksg.entity.message;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateOptsMessageTest {

    @Test
    public void alertSettingsGoIntoTheRequestAsYesOrNo() {
        UpdateOptsMessage msg = new UpdateOptsMessage();
        msg.setVoteAlertsDisabled(true);
        Map<Object, Object> pairs = new HashMap<>();
        for (Pair p : msg.getPairList()) pairs.put(p.first, p.second);
        assertEquals("Y", pairs.get("do_not_alert_vote"));
        assertEquals("N", pairs.get("do_not_alert_1_to_1_chat"));
    }
}
