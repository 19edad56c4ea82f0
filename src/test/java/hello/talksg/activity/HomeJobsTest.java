package hello.talksg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hello.talksg.AppHost;
import hello.talksg.core.helper.TsCacheHelper_;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void homeListsTheUsersOrganisations() throws Exception {
        AppHost.signedIn("91234567", "Alice Tan");
        Activity home = AppHost.follow(AppHost.launch(null), 3000);
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        AppHost.waitFor(() -> !TsCacheHelper_.getInstance_(home).getEnterpriseNamespaces(true).isEmpty(), 10000);
        System.out.println(AppHost.screen(home));
    }
}
