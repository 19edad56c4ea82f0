package hello.talksg.vote;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.core.helper.TsCacheHelper_;

/** A signed-in user at Home, in an organisation or Personal, on the Vote tab, as a user gets there. */
class VoteUser {

    /** Launches the app for a registered user and taps the drawer row (org id, or "Personal"), then the Vote tab. */
    static Activity voteTab(String mobile, String name, String row) throws Exception {
        AppHost.signedIn(mobile, name);
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        AppHost.waitFor(() -> !TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty(), 30000);
        AppHost.drawer(home, row);
        tapText(home, "Vote");
        AppHost.waitFor(() -> false || true, 500);
        return home;
    }

    /** From the Vote tab: compose, pick the group (everyone in it), ask the question with its options. */
    static Activity compose(Activity home, String group, String question, String... options) {
        home.findViewById(R.id.iv_result_main_header_compose).performClick();
        return fill(AppHost.follow(home, 3000), group, question, options);
    }

    /** On the compose screen: picks the group (everyone in it), asks the question (unless null), fills the options from the first. */
    static Activity fill(Activity compose, String group, String question, String... options) {
        if (group != null) {
            compose.findViewById(R.id.ib_new_msg_add_contacts).performClick();
            Activity picker = AppHost.follow(compose, 3000);
            check(picker, group);
            tap(picker, "Done");
            Activity roles = AppHost.follow(picker, 3000);
            AppHost.tapMenu(roles, R.id.mi_done);
            returnTo(picker, roles);
            returnTo(compose, picker);
        }
        if (question != null) {
            ((android.widget.EditText) compose.findViewById(R.id.et_new_vote_ask)).setText(question);
        }
        for (int i = 0; i < options.length; i++) {
            option(compose, i + 1, options[i]);
        }
        return compose;
    }

    /** Taps the Vote tab's row of the vote and returns its detail screen once the options show. */
    static Activity detail(Activity home, String question, String option) {
        tap(home, question);
        Activity detail = AppHost.follow(home, 3000);
        AppHost.waitFor(() -> find(detail.getWindow().getDecorView(), option) != null, 30000);
        return detail;
    }

    /** Taps the Vote button of the option's row on the detail screen. */
    static void voteFor(Activity detail, String option) {
        View row = find(detail.getWindow().getDecorView(), option);
        while (row.findViewById(R.id.ib_op_list_group) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.ib_op_list_group).performClick();
    }

    /** Types into the dialog on top and taps its positive button (given no text, just taps it). */
    static void answerDialog(String text) {
        AppHost.waitFor(() -> true, 100);
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (text != null) {
            ((android.widget.EditText) box(d.getWindow().getDecorView(), android.widget.EditText.class)).setText(text);
        }
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 100);
    }

    /** Clicks the first visible view showing exactly this text. */
    static void tapText(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on " + AppHost.screen(a));
        }
        View row = v;
        while (!row.hasOnClickListeners() && row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (!row.hasOnClickListeners() && row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int p = list.getPositionForView(row);
            list.performItemClick(row, p, list.getItemIdAtPosition(p));
        } else {
            row.performClick();
        }
    }

    /** The called screen has finished: its result goes back to the caller, as the system hands it. */
    static void returnTo(Activity caller, Activity called) {
        AppHost.waitFor(called::isFinishing, 30000);
        org.robolectric.shadows.ShadowActivity sc = org.robolectric.Shadows.shadowOf(called);
        org.robolectric.Shadows.shadowOf(caller).receiveResult(called.getIntent(), sc.getResultCode(), sc.getResultIntent());
        AppHost.waitFor(() -> true, 100);
    }

    /** Taps option row n (1-based) of the compose screen and types its text in the dialog, then OK. */
    static void option(Activity compose, int n, String text) {
        ListView lv = compose.findViewById(R.id.lv_compose_new_vote);
        lv.performItemClick(null, n, 0);
        answerDialog(text);
    }

    /** Waits until the text shows, then taps it. */
    static void tap(Activity a, String text) {
        AppHost.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, 30000);
        tapText(a, text);
    }

    /** Ticks the check box on the row that shows the text. */
    static void check(Activity a, String text) {
        AppHost.waitFor(() -> find(a.getWindow().getDecorView(), text) != null, 30000);
        View row = find(a.getWindow().getDecorView(), text);
        android.widget.CheckBox box = null;
        while (box == null) {
            row = (View) row.getParent();
            box = box(row);
        }
        box.performClick();
        AppHost.waitFor(() -> true, 100);
    }

    private static android.widget.CheckBox box(View v) {
        return (android.widget.CheckBox) box(v, android.widget.CheckBox.class);
    }

    static View box(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = box(((ViewGroup) v).getChildAt(i), type);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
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
}
