/*
 * Right after the base onCreate, this activity points the shared static context at itself, hides
 * the action bar and adds window flags that turn the screen on, keep it on and make the window
 * fullscreen.
 */
package hello.talksg.activity.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;

import hello.talksg.util.TalkSGCommonConstants;

/**
 * Suppresses the lint warning about an activity class that is not declared in the manifest.
 */
@SuppressLint("Registered")
public class FullScreenActivity extends BaseSherlockActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkSGCommonConstants.cContext = this;
        fullScreen();
    }

    private void fullScreen() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
