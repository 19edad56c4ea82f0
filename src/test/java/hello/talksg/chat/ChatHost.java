package hello.talksg.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.TsCacheHelper_;
import hello.talksg.util.TalkSGCommonConstants;

/** The chat jobs' way in (a signed-in user at Home in an organisation) and a user's taps by visible text. */
class ChatHost {

    /** Home of the signed-in user, once its organisation arrived, with that organisation chosen in the drawer. */
    static Activity homeIn(String eid) {
        return homeIn(AppHost.launch(null), eid);
    }

    /** Home, reached from the given first screen, with the organisation chosen in the drawer. */
    static Activity homeIn(Activity first, String eid) {
        Activity home = AppHost.follow(first, 3000);
        AppHost.waitFor(() -> TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(false).containsKey(eid), 20000);
        AppHost.drawer(home, eid);
        AppHost.waitFor(() -> eid.equals(TalkSGCommonConstants.enNsId), 5000);
        return home;
    }

    /** The compose screen from the chat tab's new-chat button, with a reply mode chosen in its first-time dialog. */
    static Activity compose(Activity home, String replyMode) {
        home.findViewById(R.id.compose_button).performClick();
        Activity compose = AppHost.follow(home, 3000);
        tap(compose, replyMode);
        tap(compose, "OK");
        return compose;
    }

    /** Picks recipients in the address-book picker from compose: opens the group, ticks the rows, taps Done. */
    static void pick(Activity compose, String group, String... rows) {
        compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(compose, 3000);
        if (group != null) {
            tap(picker, group);
            settle(2000);
        }
        for (String row : rows) {
            tick(picker, row);
        }
        tap(picker, "Done");
        result(compose, picker);
    }

    /** Writes subject and text, taps Send (and the summary's Send, where one shows); returns the conversation that opens. */
    static Activity send(Activity compose, String subject, String text) {
        ((android.widget.EditText) compose.findViewById(R.id.et_new_msg_subject)).setText(subject);
        ((android.widget.EditText) compose.findViewById(R.id.et_conversation_list_msg)).setText(text);
        compose.findViewById(R.id.b_conversation_list_send).performClick();
        // an organisation chat shows its summary to confirm with Send; a personal chat sends at once
        Dialog summary = ShadowDialog.getLatestDialog();
        TextView confirm = summary != null && summary.isShowing() ? find(summary.getWindow().getDecorView(), "Send") : null;
        if (confirm != null) {
            tap(confirm);
        }
        return AppHost.follow(compose, 3000);
    }

    /** Lets the app and the server work for a while. */
    static void settle(long ms) {
        try {
            AppHost.waitFor(() -> false, ms);
        } catch (AssertionError enough) {
            // waited
        }
    }

    /**
     * Waits until a chat that reached Alice's phone is ready and shown in the list; until then its info is asked for
     * again (its reply refreshes the list), as the chat list's timer does for one still waiting.
     */
    static void ready(Activity home, String cid, String row) {
        hello.talksg.core.helper.EnConversationHelper_ db = hello.talksg.core.helper.EnConversationHelper_.getInstance_(home);
        long[] asked = {System.currentTimeMillis()};
        AppHost.waitFor(() -> {
            hello.talksg.entity.dao.enterprise.EnConversationThread t = db.getThreadById(cid);
            boolean shown = t != null && t.getStatus() == 0 && find(home.getWindow().getDecorView(), row) != null;
            if (t != null && !shown && System.currentTimeMillis() - asked[0] > 3000) {
                asked[0] = System.currentTimeMillis();
                hello.talksg.entity.message.enterprise.EnConversationInfoMessage info = new hello.talksg.entity.message.enterprise.EnConversationInfoMessage();
                info.setCid(cid);
                info.setEid("1");
                info.setSender("c1");
                hello.talksg.core.MessagingEngine_.getInstance_(home).addMessage(info,
                        new hello.talksg.activity.handler.EnConversationInfoHandler(home, new java.util.HashMap<>(java.util.Map.of("eid", "1"))));
            }
            return shown;
        }, 120000);
    }

    /** Hands the result of a screen started for a result back to its caller, as the system does when it finishes. */
    static void result(Activity caller, Activity callee) {
        if (!callee.isFinishing()) {
            throw new AssertionError(callee.getClass().getSimpleName() + " did not finish:\n" + AppHost.screen(callee));
        }
        org.robolectric.shadows.ShadowActivity c = org.robolectric.Shadows.shadowOf(callee);
        org.robolectric.Shadows.shadowOf(caller).receiveResult(callee.getIntent(), c.getResultCode(), c.getResultIntent());
        settle(500);
    }

    /** What another user's device sends: the form pairs (values URL-encoded here) and its user id; the reply document. */
    static org.bson.BSONObject post(server.Store.User u, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppHost.server().url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write((body + "user_id=" + u.userId).getBytes());
        return org.bson.BSON.decode(java.util.Base64.getDecoder().decode(c.getInputStream().readAllBytes()));
    }

    /** The user's pending items of a type, fetched as its device does (get_unack). */
    static java.util.List<org.bson.BSONObject> pending(server.Store.User u, String type) throws Exception {
        java.util.List<org.bson.BSONObject> out = new java.util.ArrayList<>();
        org.bson.BSONObject reply = post(u, "cmd", "get_unack", "startup", "N");
        for (String k : reply.keySet()) {
            if (reply.get(k) instanceof org.bson.BSONObject && type.equals(((org.bson.BSONObject) reply.get(k)).get("type"))) {
                out.add((org.bson.BSONObject) reply.get(k));
            }
        }
        return out;
    }

    /** The list row that shows the text. */
    static View row(Activity a, String text) {
        View v = text(a, text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** A long press on the list row that shows the text, as the list reports it. */
    static void longPress(Activity a, String text) {
        View row = row(a, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int p = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, p, list.getItemIdAtPosition(p));
        AppHost.waitFor(() -> true, 0);
    }

    /** Organisation "1" chat from the other user's device. */
    static String enSend(server.Store.User from, String fromExt, String cid, String sub, String recip, String text) throws Exception {
        return (String) post(from, "cmd", "en_send", "eid", "1", "cid", cid, "sub", sub, "recip", recip, "reply", "all", "sender", fromExt,
                "m_creator", fromExt, "msg", text, "msg_type", "1000").get("ref");
    }

    /** The visible view showing exactly this text, in the top dialog or else the activity. */
    static TextView text(Activity a, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : null;
        v = v != null ? v : find(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on\n" + AppHost.screen(a));
        }
        return v;
    }

    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // "Staff*" matches any text that starts with "Staff"
        if (v instanceof TextView && (text.contentEquals(((TextView) v).getText())
                || text.endsWith("*") && ((TextView) v).getText().toString().startsWith(text.substring(0, text.length() - 1)))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps what shows the text: the view or its nearest clickable parent, or its row of a list. */
    static void tap(Activity a, String text) {
        tap(text(a, text));
        AppHost.waitFor(() -> true, 0);
    }

    static void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int p = list.getPositionForView(c);
                list.performItemClick(c, p, list.getItemIdAtPosition(p));
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + v);
    }

    /** Ticks the checkbox on the row that shows the text. */
    static void tick(Activity a, String text) {
        for (View row = text(a, text); row != null; row = (View) row.getParent()) {
            CheckBox cb = row instanceof ViewGroup ? checkbox((ViewGroup) row) : null;
            if (cb != null) {
                cb.performClick();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no checkbox by " + text);
    }

    private static CheckBox checkbox(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof CheckBox && c.getVisibility() == View.VISIBLE) {
                return (CheckBox) c;
            }
            if (c instanceof ViewGroup && !(c instanceof AdapterView)) {
                CheckBox cb = checkbox((ViewGroup) c);
                if (cb != null) {
                    return cb;
                }
            }
        }
        return null;
    }
}
