package hello.talksg.home;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** Taps as a user does: a row of a preference screen, a text on the screen, a row of a list. */
class Screens {

    static void tapPref(Activity a, String key) {
        PreferenceActivity pa = (PreferenceActivity) a;
        Preference p = pa.findPreference(key);
        tapRow(pa.getListView(), p);
    }

    static void tapRow(ListView lv, Object item) {
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (item.equals(ad.getItem(i))) {
                lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
                return;
            }
        }
        fail("no row " + item);
    }

    static TextView text(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Whether a visible text under the view contains the given text. */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A command that another user's phone sends to the server (a plain form, as the app sends it). */
    static void send(String form) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(hello.talksg.AppHost.server().url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        c.getInputStream().readAllBytes();
    }

    /** Lets the app's threads and the server work for the given time. */
    static void settle(long ms) {
        try {
            hello.talksg.AppHost.waitFor(() -> false, ms);
        } catch (AssertionError done) {
            // the time has passed
        }
    }
}
