/*
 * Chronometer that ignores window visibility changes by always passing VISIBLE to the parent, so
 * it is never paused when its window is hidden.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {

	public MyChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyChronometer(Context context) {
		super(context);
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        // always report visible so the chronometer keeps ticking
        super.onWindowVisibilityChanged(View.VISIBLE);

    }

}
