package hello.talksg;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: `mvn -q test -Dtest=Start` starts the stub server, points the app at
 * it, lets Robolectric create the manifest's Application and launch its launcher activity, and prints
 * the screen the app lands on. A new user lands on the registration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void aNewUserLandsOnRegistration() throws Exception {
        System.out.println("stub server: " + AppHost.pointAtServer().url());
        Activity screen = AppHost.follow(AppHost.launch(null), 3000);
        System.out.println("=== screen ===\n" + AppHost.screen(screen));
        assertEquals("RegistrationActivity_", screen.getClass().getSimpleName());
    }
}
