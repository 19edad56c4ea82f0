package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;

/** A tall screen, so that every row of a group is on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AdminJobsTest {

    @Test
    public void anAdminCreatesAGroupAndRemovesAGroupAndAMember() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        Org.tap(home, "Headquarters");
        AppHost.waitFor(() -> Org.rows(home).contains("Operations"), 20000);
        Org.menu(home, R.id.menu_create_grp);
        Activity create = AppHost.follow(home, 3000);
        assertEquals("EnCreateGroupActivity_", create.getClass().getSimpleName());
        ((EditText) create.findViewById(R.id.et_en_create_group_name)).setText("Logistics");
        create.findViewById(R.id.btn_en_create_group_action).performClick();
        Org.returnResult(home, create);
        Org.pullUntil(home, () -> Org.rows(home).contains("Logistics"));

        Org.longTap(home, "Operations");
        Org.confirm();
        Org.pullUntil(home, () -> !Org.rows(home).contains("Operations"));
        Org.longTap(home, "Benjamin Lim");
        Org.confirm();
        Org.pullUntil(home, () -> !Org.rows(home).contains("Benjamin Lim"));
        String rows = Org.rows(home);
        assertTrue(rows, rows.contains("Logistics") && rows.contains("Finance") && rows.contains("Alice Tan"));
    }

    @Test
    public void aUserWhoIsNotAnAdminCannotCreateOrRemove() throws Exception {
        HomeActivity home = Org.home("98765432", "Ben Lim", 2);
        Org.tap(home, "Headquarters");
        AppHost.waitFor(() -> Org.rows(home).contains("Operations"), 20000);
        Org.longTap(home, "Alice Tan");
        Org.longTap(home, "Operations");
        assertFalse(AppHost.screen(home).contains("[dialog]"));
        assertNull(Org.menuItem(home, R.id.menu_create_grp));
    }
}
