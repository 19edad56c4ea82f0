/*
 * An emoji-capable text view whose every constructor calls loadFont, a public method with an empty
 * body, so it behaves like its base class unless loadFont is overridden.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;

import io.github.rockerhieu.emojicon.EmojiconTextView;

public class MyFontTextView extends EmojiconTextView {

	public MyFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFont();
	}

	public MyFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont();
	}

	public MyFontTextView(Context context) {
		super(context);
		loadFont();
	}

	public void loadFont() {
	}
}
