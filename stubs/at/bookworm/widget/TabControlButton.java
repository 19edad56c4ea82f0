/*
 * Stands in for at.bookworm.widget.TabControlButton (the segmented-control widget library, not served
 * here): a checkable segment of a segmented control. It is a RadioButton drawn without the radio circle,
 * its text centred; placed in a RadioGroup, checking one segment unchecks the others.
 */
package at.bookworm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

public class TabControlButton extends RadioButton {

	public TabControlButton(Context context) {
		this(context, null);
	}

	public TabControlButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.radioButtonStyle);
	}

	public TabControlButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
	}
}
