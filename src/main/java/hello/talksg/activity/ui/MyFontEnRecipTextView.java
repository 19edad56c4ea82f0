/*
 * Single-line, end-ellipsized text view for one enterprise recipient in a compose bubble. The
 * background and cached name come from the recipient given to the constructor, and only the
 * constructors that take one run init.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import hello.talksg.R;
import hello.talksg.entity.dao.enterprise.EnterpriseRecipient;

public class MyFontEnRecipTextView extends MyFontTextView{

    private EnterpriseRecipient enRecip;
    /**
     * Filled only by setBackground from the group or contact name; it stays null when the
     * recipient has neither.
     */
    private String name;

	public MyFontEnRecipTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyFontEnRecipTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFontEnRecipTextView(Context context) {
		super(context);
	}
	
	public MyFontEnRecipTextView(Context context, AttributeSet attrs,
			int defStyle, EnterpriseRecipient enRecip) {
		super(context, attrs, defStyle);
		this.enRecip = enRecip;
		init();
	}

	public MyFontEnRecipTextView(Context context, AttributeSet attrs,EnterpriseRecipient enRecip) {
		super(context, attrs);
		this.enRecip = enRecip;
		init();
	}

	public MyFontEnRecipTextView(Context context,EnterpriseRecipient enRecip) {
		super(context);
        this.enRecip = enRecip;
		init();
	}

	private void init(){
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);
		setBackground();
	}

	/**
	 * A group takes precedence over a contact, and a recipient with neither gets the unknown style
	 * and no name; this needs a non-null recipient.
	 */
	private void setBackground() {
        if(enRecip.getGroupDuo()!= null){
            name = enRecip.getGroupDuo().getName();
            setBackgroundResource(R.drawable.compose_bubble_group_selector_vector);
        }else if(enRecip.getContactDuo()!= null){
            name = enRecip.getContactDuo().getName();
            setBackgroundResource(R.drawable.compose_bubble_selector_vector);
        }else{
            setBackgroundResource(R.drawable.compose_bubble_unknown_selector_vector);
        }
	}

    public EnterpriseRecipient getEnRecip() {
        return enRecip;
    }

    /**
     * Only stores the recipient; name and background are not updated.
     */
    public void setEnRecip(EnterpriseRecipient enRecip) {
        this.enRecip = enRecip;
    }

    public String getName() {
        return name;
    }
}
