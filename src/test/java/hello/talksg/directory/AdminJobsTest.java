/*
 * Drives the organisation directory as an admin and as a non-admin. Each test starts from Org.home
 * for one user, then taps Headquarters to list its groups and members. Admin actions start from
 * menus, rows and long taps; confirm accepts the dialog. pullUntil refreshes until the rows show
 * the change. Results are checked on screen, and for the role also in the server's links for g1.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;

/** A tall screen, so that every row of a group is on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AdminJobsTest {

    /**
     * Alice creates Logistics, then removes the Operations group and the member Benjamin Lim by
     * long tap and confirm. Logistics, Finance and Alice herself must still be listed.
     */
    @Test
    public void anAdminCreatesAGroupAndRemovesAGroupAndAMember() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        Org.tap(home, "Headquarters");
        AppHost.waitFor(() -> Org.rows(home).contains("Operations"), 20000);
        Org.menu(home, R.id.menu_create_grp);
        // Follows the activity that home started from the menu, expected to be the create-group
        // screen.
        Activity create = AppHost.follow(home, 3000);
        assertEquals("EnCreateGroupActivity_", create.getClass().getSimpleName());
        ((EditText) create.findViewById(R.id.et_en_create_group_name)).setText("Logistics");
        create.findViewById(R.id.btn_en_create_group_action).performClick();
        // The create screen's result is handed back to home before the list is refreshed for the
        // new group.
        Org.returnResult(home, create);
        Org.pullUntil(home, () -> Org.rows(home).contains("Logistics"));

        // Each removal is confirmed, then the list is refreshed until the removed row is gone,
        // before the next one starts.
        Org.longTap(home, "Operations");
        Org.confirm();
        Org.pullUntil(home, () -> !Org.rows(home).contains("Operations"));
        Org.longTap(home, "Benjamin Lim");
        Org.confirm();
        Org.pullUntil(home, () -> !Org.rows(home).contains("Benjamin Lim"));
        String rows = Org.rows(home);
        assertTrue(rows, rows.contains("Logistics") && rows.contains("Finance") && rows.contains("Alice Tan"));
    }

    /**
     * Alice picks Chloe Ng from the directory picker inside Operations, gives her the Staff role,
     * and adds her to the group.
     */
    @Test
    public void anAdminAddsADirectoryContactToTheGroupWithARole() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        Org.tap(home, "Headquarters");
        Org.tap(home, "Add or invite members");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_from_directory).performClick();
        Activity add = AppHost.follow(home, 3000);
        assertEquals("EnAddContactActivity_", add.getClass().getSimpleName());
        add.findViewById(R.id.ib_new_msg_add_contacts).performClick();
        Activity picker = AppHost.follow(add, 3000);
        Org.tap(picker, "Headquarters");
        Org.tap(picker, "Operations");
        AppHost.waitFor(() -> Org.find(picker.getWindow().getDecorView(), "Chloe Ng") != null, 20000);
        View row = Org.find(picker.getWindow().getDecorView(), "Chloe Ng");
        // find returns the view that shows the name, so the loop climbs its parents until one
        // holds the role checkbox.
        while (row.findViewById(R.id.cb_en_addr_book_child_role) == null) {
            row = (View) row.getParent();
        }
        ((CheckBox) row.findViewById(R.id.cb_en_addr_book_child_role)).performClick();
        Org.menu(picker, R.id.menu_item_done);
        Org.returnResult(add, picker);
        assertTrue(AppHost.screen(add).contains("Chloe Ng"));
        add.findViewById(R.id.rl_role).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Org.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Staff") != null, 20000);
        Org.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Staff").performClick();
        add.findViewById(R.id.btn_en_add_contact_action).performClick();
        // A finishing add screen shows the add was sent. The server's links must then pair contact
        // c3 with Staff.
        assertTrue(add.isFinishing());
        Org.pullUntil(home, () -> Org.rows(home).contains("Chloe Ng"));
        assertTrue(Org.links("g1").stream().anyMatch(l -> l[0].equals("c3") && l[1].equals("Staff")));
    }

    /**
     * Ben gets no admin actions. His long taps on a member and on a group open no dialog, and
     * there is no create-group menu item and no add-members row.
     */
    @Test
    public void aUserWhoIsNotAnAdminCannotCreateOrRemove() throws Exception {
        HomeActivity home = Org.home("98765432", "Ben Lim", 2);
        Org.tap(home, "Headquarters");
        AppHost.waitFor(() -> Org.rows(home).contains("Operations"), 20000);
        Org.longTap(home, "Alice Tan");
        Org.longTap(home, "Operations");
        assertFalse(AppHost.screen(home).contains("[dialog]"));
        assertNull(Org.menuItem(home, R.id.menu_create_grp));
        assertNull(Org.find(home.getWindow().getDecorView(), "Add or invite members"));
    }
}
