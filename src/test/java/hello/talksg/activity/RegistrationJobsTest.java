package hello.talksg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import hello.talksg.AppHost;
import hello.talksg.R;
import server.TalkSGServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationJobsTest {

    @Test
    public void aNumberIsRegisteredVerifiedAndNamed() throws Exception {
        TalkSGServer server = AppHost.pointAtServer();
        Activity reg = AppHost.follow(AppHost.launch(null), 3000);
        ((EditText) reg.findViewById(R.id.et_reg_country)).setText("65");
        ((EditText) reg.findViewById(R.id.et_reg_mobile)).setText("91110001");
        reg.findViewById(R.id.b_reg_next).performClick();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity otp = AppHost.follow(reg, 15000);
        assertEquals("OtpActivity_", otp.getClass().getSimpleName());
        String code = server.store.otps.get("6591110001");
        EditText keypad = otp.findViewById(R.id.et_otp_fake);
        for (char c : code.toCharArray()) {
            keypad.append(String.valueOf(c));
        }
        Activity name = AppHost.follow(otp, 15000);
        assertEquals("EnterNameActivity_", name.getClass().getSimpleName());
        ((EditText) name.findViewById(R.id.et_enter_name)).setText("Tan Ah Kow");
        name.findViewById(R.id.b_enter_name_submit).performClick();
        Activity welcome = AppHost.follow(name, 15000);
        assertEquals("WelcomeGuideActivity_", welcome.getClass().getSimpleName());
        AppHost.tapMenu(welcome, R.id.mi_done);
        Activity home = AppHost.follow(welcome, 5000);
        System.out.println(AppHost.screen(home));
        assertEquals("HomeActivity_", home.getClass().getSimpleName());
        assertEquals("Tan Ah Kow", server.store.userByMobile("6591110001").name);
    }
}
