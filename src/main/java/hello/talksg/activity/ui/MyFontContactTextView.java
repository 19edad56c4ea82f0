/*
 * Single-line, end-ellipsized text view for one contact in a compose bubble, with its background
 * chosen from the Contact it holds. Only the constructors that take a Contact run init; the others
 * leave contact null and the default look.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import hello.talksg.R;
import hello.talksg.entity.Contact;

public class MyFontContactTextView extends MyFontTextView{
	
	private Contact contact;
	
	public MyFontContactTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyFontContactTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFontContactTextView(Context context) {
		super(context);
	}
	
	public MyFontContactTextView(Context context, AttributeSet attrs,
			int defStyle, Contact c) {
		super(context, attrs, defStyle);
		contact = c;
		init();
	}

	public MyFontContactTextView(Context context, AttributeSet attrs,Contact c) {
		super(context, attrs);
		contact = c;
		init();
	}

	public MyFontContactTextView(Context context,Contact c) {
		super(context);
		contact = c;
		init();
	}

	private void init(){
		setMaxLines(1);
		setEllipsize(TextUtils.TruncateAt.END);
		setBackground();
	}

	/**
	 * Group type wins first, then a registered contact, and anything else gets the unknown style;
	 * this needs a non-null contact.
	 */
	private void setBackground() {
		// type 1 is a group contact
		if(contact.getType() == 1){
			setBackgroundResource(R.drawable.compose_bubble_group_selector_vector);
		}else if(contact.isRegistered()){
			setBackgroundResource(R.drawable.compose_bubble_selector_vector);
		}else
			setBackgroundResource(R.drawable.compose_bubble_unknown_selector_vector);
	}

	public Contact getContact() {
		return contact;
	}

	/**
	 * Only stores the contact; the background chosen at construction is not recomputed.
	 */
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	

}
