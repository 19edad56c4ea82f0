/*
 * A scroll view that notifies an optional Handler each time its scroll position changes.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private Handler scrollChangedHandler;

	public Handler getScrollChangedHandler() {
		return scrollChangedHandler;
	}

	public void setScrollChangedHandler(Handler scrollChangedHandler) {
		this.scrollChangedHandler = scrollChangedHandler;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Sends an empty Message that carries no offsets, so the receiver must read the scroll
		// position itself. With no handler set, the view behaves like a plain ScrollView.
		if (scrollChangedHandler != null)
			scrollChangedHandler.sendMessage(new Message());
	}
}
