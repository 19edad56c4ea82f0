/*
 * Emoji-aware edit text; the constructors do not call init, so the 14 sp text size applies only
 * once a caller invokes it.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;

import io.github.rockerhieu.emojicon.EmojiconEditText;

public class MyFontEditText extends EmojiconEditText{

	public MyFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyFontEditText(Context context) {
		super(context);
	}
	
	public void init(){
		setTextSize(14);
	}

	

}
