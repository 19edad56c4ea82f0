/*
 * Tests the audio call screen against the test server: an outgoing call placed from a contact's
 * detail screen, an incoming call delivered as a push, a busy answer to a second call, a callee's
 * decline, and a contact with no account. Peer makes other server users and sends or reads
 * messages as them. The server's room states and the RTC cloud's listener are reached through
 * reflection, so the test can read the room state and play remote events. home() waits until the
 * signed-in user's organisation namespaces are cached before any call starts.
 */
package hello.talksg.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudListener;

import org.bson.BSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.EnCallRTCActivity_;
import hello.talksg.activity.EnContactDetailNewActivity_;
import hello.talksg.core.MyFirebaseMessagingService;
import hello.talksg.core.Peer;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.entity.message.enterprise.EnCallMessage;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    static Activity home() {
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        // The launch is followed to its screen, then the wait lasts up to 10 s for the cache to
        // hold at least one enterprise namespace.
        AppHost.waitFor(() -> !TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty(), 10000);
        return home;
    }

    static String status(Activity call) {
        return ((TextView) call.findViewById(R.id.tv_connection_status)).getText().toString();
    }

    /** The room's state on the server (calling, ended or busy); null: the only room. */
    static String room(String id) throws Exception {
        // rooms is private in the server's Directory; with a null id the first value is taken,
        // which only means one room when the map holds one.
        Field f = server.Directory.class.getDeclaredField("rooms");
        f.setAccessible(true);
        Map<?, ?> rooms = (Map<?, ?>) f.get(AppHost.server().directory);
        Object rm = id == null ? rooms.values().iterator().next() : rooms.get(id);
        Field state = rm.getClass().getDeclaredField("state");
        state.setAccessible(true);
        // String.valueOf turns the state into text so it compares with "calling", "ended" or
        // "busy".
        return String.valueOf(state.get(rm));
    }

    /** The RTC cloud reports what happens in the room to the screen's listener. */
    static TRTCCloudListener cloud() throws Exception {
        // The listener on the shared TRTCCloud instance is whatever the call screen registered;
        // calling its methods plays room events to that screen.
        Field f = TRTCCloud.class.getDeclaredField("listener");
        f.setAccessible(true);
        return (TRTCCloudListener) f.get(TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()));
    }

    static void push(Intent data) {
        // A push is delivered by building the messaging service with the intent and running one
        // start command; the payload travels as intent extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, data).create().startCommand(0, 1);
    }

    @Test
    public void anOutgoingCallRingsConnectsHangsUpAndSendsItsRecord() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        // Peer.user creates the callee on the server; the contact "c2" in namespace "1" is the one
        // this call dials.
        Store.User ben = Peer.user("6598765432");
        home();
        Activity detail = AppHost.start(EnContactDetailNewActivity_.intent(RuntimeEnvironment.getApplication())
                .enNsId("1").enContactId("c2").enContactName("Benjamin Lim").get());
        detail.findViewById(R.id.b_en_contact_detail_call_audio).performClick();
        // The call screen is built from the intent the detail screen started, and setup takes it
        // through create, start and resume.
        ActivityController<EnCallRTCActivity_> ac = AppHost.build(EnCallRTCActivity_.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        EnCallRTCActivity_ call = ac.get();
        AppHost.waitFor(() -> "Calling…".equals(status(call)), 20000);
        assertEquals("Benjamin Lim", ((TextView) call.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("calling", room(null));

        // The remote user entering the room counts as connected, which shows the call timer.
        cloud().onRemoteUserEnterRoom(ben.userId);
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer).getVisibility());
        call.findViewById(R.id.iv_hang_up_btn).performClick();
        AppHost.waitFor(call::isFinishing, 5000);
        // The screen is taken through pause, stop and destroy, after which the peer's pending
        // messages must hold the call record.
        ac.pause().stop().destroy();
        AppHost.waitFor(() -> {
            try {
                return !Peer.pending(ben).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000);
        BSONObject record = Peer.pending(ben).values().iterator().next();
        assertEquals("ok", record.get("audio_call"));
        // A message starting "Audio call, 00:0" means a duration of 0 minutes and under 10
        // seconds.
        assertTrue(String.valueOf(record.get("msg")).startsWith("Audio call, 00:0"));
    }

    @Test
    public void anIncomingCallPushOpensTheCallScreenRejectAndBusyAreAnswered() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Store.User ben = Peer.user("6598765432");
        Activity home = home();
        // calls reach the user in the organisation they are in
        hello.talksg.util.TokTokUtil_.getInstance_(home).updateCurrentNs(home, "1");
        // The caller places the call on the server, and the room_id it gets back is the one the
        // push carries with msg_type "150".
        String roomId = (String) Peer.send(ben, dialFrom("c2")).get("room_id");

        push(new Intent().putExtra("msg", "Incoming call").putExtra("msg_type", "150").putExtra("room_id", roomId)
                .putExtra("ext_id", "c2").putExtra("name", "Benjamin Lim").putExtra("eid", "1"));
        // The service starts the call screen from the application context, so that is where the
        // started intent is read.
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<EnCallRTCActivity_> ac = AppHost.build(EnCallRTCActivity_.class, ring).setup();
        EnCallRTCActivity_ call = ac.get();
        assertEquals("Incoming call", status(call));
        assertEquals("Benjamin Lim", ((TextView) call.findViewById(R.id.tv_name)).getText().toString());

        // a second call while this one rings is answered busy
        String second = (String) Peer.send(Peer.user("6581234567"), dialFrom("c3")).get("room_id");
        push(new Intent().putExtra("msg", "Incoming call").putExtra("msg_type", "150").putExtra("room_id", second)
                .putExtra("ext_id", "c3").putExtra("name", "Chloe Ng").putExtra("eid", "1"));
        AppHost.waitFor(() -> {
            try {
                return "busy".equals(room(second));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000);

        // Rejecting shows "Call declined" at once; the wait then needs both the room ended on the
        // server and the screen finishing.
        call.findViewById(R.id.iv_reject_btn).performClick();
        assertEquals("Call declined", status(call));
        AppHost.waitFor(() -> {
            try {
                return "ended".equals(room(roomId)) && call.isFinishing();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 20000);
    }

    /** Another user's call to me, as the app's call screen places it. */
    static EnCallMessage dialFrom(String ext) {
        // eid and ext_id give the caller's namespace and contact id, and recip "c1" is the contact
        // being called.
        EnCallMessage dial = new EnCallMessage();
        dial.setEid("1");
        dial.setExtId(ext);
        dial.setRecip("c1");
        return dial;
    }

    @Test
    public void theCalleesRejectEndsTheCallAndAnUnregisteredContactCannotBeCalled() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Peer.user("6598765432");
        home();
        Intent dial = EnCallRTCActivity_.intent(RuntimeEnvironment.getApplication()).enContactId("c2").enNsId("1")
                .enContactName("Benjamin Lim").isIncoming(false).get();
        EnCallRTCActivity_ call = AppHost.build(EnCallRTCActivity_.class, dial).setup().get();
        AppHost.waitFor(() -> "Calling…".equals(status(call)), 20000);
        // A msg_type "1013" push carrying this screen's room id ends the outgoing call, and the
        // screen finishes.
        push(new Intent().putExtra("msg", "Benjamin Lim declined the call").putExtra("msg_type", "1013")
                .putExtra("room_id", roomOf(call)).putExtra("eid", "1"));
        AppHost.waitFor(call::isFinishing, 20000);

        // Contact "c6" has no account, so the screen shows "not registered" and its status stays
        // empty.
        Intent farid = EnCallRTCActivity_.intent(RuntimeEnvironment.getApplication()).enContactId("c6").enNsId("1")
                .enContactName("Farid Rahman").isIncoming(false).get();
        EnCallRTCActivity_ none = AppHost.build(EnCallRTCActivity_.class, farid).setup().get();
        AppHost.waitFor(() -> AppHost.screen(none).contains("not registered"), 20000);
        assertEquals("", status(none));
    }

    static String roomOf(Activity call) throws Exception {
        // room_id is private to EnCallRTCActivity, so reflection reads the room the screen is in.
        Field f = hello.talksg.activity.EnCallRTCActivity.class.getDeclaredField("room_id");
        f.setAccessible(true);
        return (String) f.get(call);
    }
}
