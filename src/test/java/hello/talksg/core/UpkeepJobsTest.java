/*
 * Checks that the app carries out commands the server attaches to a reply, and that its reports
 * reach the server. The home helper launches the app and waits until organisation namespaces are
 * cached. Peer.piggy attaches commands for Alice, and getUnack makes the app fetch the reply that
 * carries them. Effects are read back from preferences, Alice's stored device token or the
 * server's report list. The report helper finds the first report starting with a command name and
 * a colon; unzip reads the first entry of its zip_data.
 */
package hello.talksg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.acra.ACRA;
import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import hello.talksg.AppHost;
import hello.talksg.activity.pref.TalkSGPref_;
import hello.talksg.core.helper.EnConversationHelper_;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.TokTokUtil_;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class UpkeepJobsTest {

    static Activity home() {
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        // The home screen counts as ready only once the cache holds at least one organisation
        // namespace.
        AppHost.waitFor(() -> !TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty(), 10000);
        return home;
    }

    static String b64(BasicBSONObject doc) {
        return Base64.getEncoder().encodeToString(BSON.encode(doc));
    }

    static String report(String cmd) {
        // The report list is read under the store's lock, the same lock Peer holds when it changes
        // the store.
        synchronized (AppHost.server().store) {
            for (String r : AppHost.server().store.reports) {
                if (r.startsWith(cmd + ": ")) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The text of the zip a report carries (zip_data, Base64). */
    static String unzip(String report) throws Exception {
        // Keeps only the Base64 run after zip_data=, and (?s) lets .* cross newlines. With no
        // zip_data the whole report is kept, and its space and colon can't be decoded.
        String zip = report.replaceAll("(?s).*zip_data=([A-Za-z0-9+/=]+).*", "$1");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(zip)))) {
            // Only the first entry is read; getNextEntry moves the stream to the start of its
            // data.
            in.getNextEntry();
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void commandsCarriedOnAReplyAreCarriedOut() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Activity home = home();
        // poll_int 45 is checked twice later: in the pollInterval preference and in the flight
        // record's text.
        Peer.piggy(alice, "config_svr", b64(new BasicBSONObject("poll_int", 45)));
        Peer.piggy(alice, "update_device", "");
        Peer.piggy(alice, "flight_record", "gateway");
        TokTokUtil_.getInstance_(home).getUnack(home);
        // Both effects arrive through the server: a device token stored for Alice, and a
        // flight_record report.
        AppHost.waitFor(() -> alice.deviceToken != null && report("flight_record") != null, 30000);
        assertEquals(45, (int) new TalkSGPref_(home).pollInterval().get());
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), alice.deviceToken);
        assertTrue(unzip(report("flight_record")).contains("New poll interval: 45"));
    }

    @Test
    public void reconfigMovesTheAppToTheServersNewAddresses() throws Exception {
        Store.User alice = AppHost.signedIn("91234567", "Alice Tan");
        Activity home = home();
        // The same server reached as localhost instead of 127.0.0.1. The saved string then differs
        // from the old one, while requests still reach the same server.
        String urls = AppHost.server().url().replace("127.0.0.1", "localhost");
        Peer.piggy(alice, "reconfig", urls);
        // A message sent after the reconfig still arriving shows the app works against the new
        // address.
        Peer.send(Peer.user("6598765432"), PendingItemsJobsTest.chat("t-re", "c1", "After the move"));
        TokTokUtil_.getInstance_(home).getUnack(home);
        EnConversationHelper_ db = EnConversationHelper_.getInstance_(home);
        AppHost.waitFor(() -> db.getLatestMessageForThreadId("t-re") != null, 30000);
        assertEquals(urls, new TalkSGPref_(home).serverUrls().get());
    }

    @Test
    public void aCrashALatePushAndTheFlightLogReachTheServer() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Activity home = home();
        // The crash brings a crash_report and a flight_record to the server.
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom in the roster"));
        AppHost.waitFor(() -> report("crash_report") != null && report("flight_record") != null, 30000);
        assertTrue(unzip(report("crash_report")).contains("boom in the roster"));

        // Sent time ten minutes ago, 10 * 60 * 1000 = 600000 ms before now, passed as a string
        // like the other push data. A push this late is expected to produce a report_issue.
        Intent late = new Intent().putExtra("msg", "Benjamin Lim: hello").putExtra("google.sent_time",
                String.valueOf(System.currentTimeMillis() - 10 * 60 * 1000));
        Robolectric.buildService(MyFirebaseMessagingService.class, late).create().startCommand(0, 1);
        AppHost.waitFor(() -> report("report_issue") != null, 20000);
        assertTrue(report("report_issue").contains("message="));
    }
}
