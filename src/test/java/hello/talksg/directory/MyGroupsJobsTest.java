/*
 * Creates a personal group of picked people from Home and checks that it is saved. The user names
 * the group in a dialog, picks Benjamin Lim in a picker screen, and saves. Each screen's result is
 * passed back by hand: picker to create screen, then create screen to Home. The new group is then
 * opened from Home to confirm both its name and member.
 */
package hello.talksg.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import hello.talksg.activity.HomeActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MyGroupsJobsTest {

    @Test
    public void aSavedGroupOfPickedPeopleIsKeptOnThePhone() throws Exception {
        HomeActivity home = Org.home("91234567", "Alice Tan", 2);
        AppHost.waitFor(() -> AppHost.screen(home).contains("Headquarters"), 20000);
        ((android.widget.CompoundButton) home.findViewById(R.id.tcb_alias)).setChecked(true);
        // Org.menu builds the options menu the way the window would and clicks the item, which
        // starts the create screen.
        Org.menu(home, R.id.menu_create_grp);
        Activity create = AppHost.follow(home, 3000);
        assertEquals("EnMyGroupCreateActivity_", create.getClass().getSimpleName());
        create.findViewById(R.id.tv_my_group_name).performClick();
        // The name dialog's view is used as the text field; setting it and pressing the positive
        // button sets the group's name.
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(name).getView()).setText("Night shift");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.btn_en_my_group_add_member).performClick();
        Activity picker = AppHost.follow(create, 3000);
        // The Headquarters group must be expanded before its people are laid out in the picker.
        Org.tap(picker, "Headquarters");
        AppHost.waitFor(() -> Org.find(picker.getWindow().getDecorView(), "Benjamin Lim") != null, 20000);
        View row = Org.find(picker.getWindow().getDecorView(), "Benjamin Lim");
        // The name's TextView sits inside the row; climbing ancestors stops at the first one that
        // contains the checkbox, which is the whole row.
        while (row.findViewById(R.id.cb_en_addr_book_child_role) == null) {
            row = (View) row.getParent();
        }
        ((CheckBox) row.findViewById(R.id.cb_en_addr_book_child_role)).performClick();
        Org.menu(picker, R.id.menu_item_done);
        // Returns the picked people to the create screen, which then lists Benjamin Lim.
        Org.returnResult(create, picker);
        AppHost.waitFor(() -> AppHost.screen(create).contains("Benjamin Lim"), 20000);
        create.findViewById(R.id.btn_en_my_group_save).performClick();
        // Returns the create screen's result to Home, after which "Night shift" must be there to
        // tap.
        Org.returnResult(home, create);
        Org.tap(home, "Night shift");
        Activity detail = AppHost.follow(home, 3000);
        assertEquals("EnMyGroupDetailActivity_", detail.getClass().getSimpleName());
        String shown = AppHost.screen(detail);
        assertTrue(shown, shown.contains("Night shift") && shown.contains("Benjamin Lim"));
    }
}
