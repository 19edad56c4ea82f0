/*
 * Variant of BaseSherlockActivity for modal screens. It repeats the base's context, recorder,
 * activity-count and Flurry steps, and uses overridePendingTransition to add modal enter
 * animations on resume and exit animations on pause.
 */
package hello.talksg.activity.base;

import android.os.Build;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import hello.talksg.R;
import hello.talksg.core.FlightRecorder;
import hello.talksg.core.FlightRecorder_;
import hello.talksg.util.TalkSGCommonConstants;
import hello.talksg.util.TalkSGConstants;
import hello.talksg.util.TalkSGUtil;

public class BaseModalSherlockActivity extends BaseSherlockActivity {
    protected FlightRecorder fr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkSGCommonConstants.cContext = this;
        fr = FlightRecorder_.getInstance_(this);
        fr.log("Create = " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onStartSession(this);
            }
        }
        TalkSGUtil.incActivityCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalkSGUtil.appLoadToForeground(this);
        // Runs after super.onResume, so the modal enter animations replace the default transition
        // for this screen coming to the front.
        overridePendingTransition(R.animator.entermodal_in, R.animator.entermodal_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sets the exit animations for the transition that starts while pausing, such as finishing
        // or opening another screen.
        overridePendingTransition(R.animator.exitmodal_in, R.animator.exitmodal_out);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // super.onDestroy has already unregistered this activity from EventBus.
        TalkSGUtil.dismissDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        TalkSGCommonConstants.isAppOnForeground = TalkSGUtil.isAppOnForeground(this);

        TalkSGUtil.decActivityCount();

        if (!TalkSGConstants.isUAT) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                FlurryAgent.onEndSession(this);
            }
        }
    }
}
