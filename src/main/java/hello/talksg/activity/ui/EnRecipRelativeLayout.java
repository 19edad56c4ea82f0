/*
 * RelativeLayout that carries an EnterpriseRecipient, letting code holding the view get back to
 * the recipient it shows.
 */
package hello.talksg.activity.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

public class EnRecipRelativeLayout extends RelativeLayout {

	private EnterpriseRecipient enRecip;
	private String name;

	public EnRecipRelativeLayout(Context context) {
		super(context);
	}

	public EnRecipRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnRecipRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * This constructor needs API level 21 because it calls the matching four-argument
	 * RelativeLayout constructor.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EnRecipRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public EnterpriseRecipient getEnRecip() {
		return enRecip;
	}

	public void setEnRecip(EnterpriseRecipient enRecip) {
		this.enRecip = enRecip;
	}

	public String getName() {
		// Reads the name from the recipient, so setEnRecip must have been called with a non-null
		// recipient or this throws NullPointerException.
		return enRecip.getName();
	}
}
