package hello.talksg.directory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;
import hello.talksg.activity.ui.AddressBookNewFragment;
import server.Store;

/** A signed-in organisation member on Home, the organisation chosen in the drawer and a tab shown. */
class Org {

    /** Home of a user signed in earlier, showing the given tab of organisation "1". */
    static HomeActivity home(String mobile, String name, int tab) throws Exception {
        AppHost.signedIn(mobile, name);
        HomeActivity home = (HomeActivity) AppHost.follow(AppHost.launch(null), 3000);
        AppHost.drawer(home, "1");
        home.changeTab(tab);
        return home;
    }

    /** The texts of the drawer row whose item is the given namespace id (or label). */
    static String drawerRow(Activity home, String item) {
        ListView lv = home.findViewById(R.id.left_drawer);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (item.equals(lv.getAdapter().getItem(i))) {
                text(lv.getAdapter().getView(i, null, lv), sb);
            }
        }
        return sb.toString();
    }

    /** Taps the row showing the text, as the user's finger does: its nearest clickable view. */
    static void tap(Activity a, String text) {
        AppHost.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, 20000);
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            if (v.getParent() instanceof ListView) {
                ListView lv = (ListView) v.getParent();
                int p = lv.getPositionForView(v);
                lv.performItemClick(v, p, lv.getItemIdAtPosition(p));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    static void longTap(Activity a, String text) {
        AppHost.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, 20000);
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.performLongClick() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static AddressBookNewFragment directory(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof AddressBookNewFragment) {
                return (AddressBookNewFragment) f;
            }
        }
        return null;
    }

    /** Every row of the directory list, on screen or scrolled away: its texts. */
    static String rows(Activity a) {
        ExpandableListView epl = (ExpandableListView) a.findViewById(R.id.epl_addr_book_en);
        ExpandableListAdapter ad = epl.getExpandableListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int g = 0; g < ad.getGroupCount(); g++) {
            text(ad.getGroupView(g, true, null, epl), sb);
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                text(ad.getChildView(g, c, false, null, epl), sb);
            }
        }
        return sb.toString();
    }

    private static void text(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                text(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Another user's device sends a command to the server: pairs key, value, ... */
    static void post(Store.User u, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("user_id=" + u.userId);
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        c.getInputStream().close();
    }

    /** The child finished: its result goes back to the activity that started it for a result. */
    static void returnResult(Activity parent, Activity child) {
        AppHost.waitFor(child::isFinishing, 20000);
        ShadowActivity p = shadowOf(parent);
        p.receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The action-bar item as the window builds it, or null when it is not shown. */
    static RoboMenuItem menuItem(Activity a, int id) {
        int panel = android.view.Window.FEATURE_OPTIONS_PANEL;
        RoboMenu m = new RoboMenu(a);
        a.onCreatePanelMenu(panel, m);
        a.onPreparePanel(panel, null, m);
        RoboMenuItem item = (RoboMenuItem) m.findItem(id);
        return item != null && item.isVisible() ? item : null;
    }

    /** Taps an action-bar item that a fragment's click listener or the activity handles. */
    static void menu(Activity a, int id) {
        RoboMenuItem item = menuItem(a, id);
        item.click();
        if (!a.isFinishing()) {
            a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    /** The user pulls the directory to refresh it until it shows what the server now holds. */
    static void pullUntil(Activity home, java.util.function.BooleanSupplier shown) {
        AppHost.waitFor(() -> {
            pull(home);
            AppHost.waitFor(() -> true, 0);
            return shown.getAsBoolean();
        }, 20000);
    }

    /** The user scrolls the directory to its top and pulls it down to refresh it. */
    static void pull(Activity home) {
        ExpandableListView epl = (ExpandableListView) home.findViewById(R.id.epl_addr_book_en);
        epl.setSelection(0);
        AppHost.waitFor(() -> epl.getFirstVisiblePosition() == 0, 5000);
        AppHost.pull(epl);
    }

    /** The server's member links {ext id, role} of a group of organisation "1". */
    @SuppressWarnings("unchecked")
    static java.util.List<String[]> links(String grp) throws Exception {
        Object o = ((java.util.Map<String, ?>) field(AppHost.server().directory, "orgs")).get("1");
        return (java.util.List<String[]>) field(((java.util.Map<String, ?>) field(o, "g")).get(grp), "links");
    }

    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
