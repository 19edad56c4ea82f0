/*
 * An emoji-capable edit text that fixes its text size and reports taps on its compound drawables
 * to a DrawableClickListener. setCompoundDrawables remembers the drawables it is given.
 * onTouchEvent inspects only ACTION_DOWN and hit-tests a single remembered side, using areas
 * widened by fuzz. When consumeEvent is set, a hit turns the touch into a cancel and returns
 * false, so the base edit text never acts on it. The listener is called directly, so it must be
 * set before any drawable can be tapped.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import io.github.rockerhieu.emojicon.EmojiconEditText;

public class MyFontPictureEditText extends EmojiconEditText {

	private boolean consumeEvent = false;
	private int fuzz = 0;

	public MyFontPictureEditText(Context context) {
		super(context);
		loadFont();
	}

	public MyFontPictureEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont();
	}

	public MyFontPictureEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadFont();
	}

	/**
	 * Sets only the text size. The value 18 is in scaled pixels, the unit setTextSize(float) uses,
	 * so it follows the user's font scale.
	 */
	private void loadFont() {
		setTextSize(18);
	}

	public void consumeEvent() {
		setConsumeEvent(true);
	}

	public void setConsumeEvent(boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}

	/**
	 * The number of pixels by which each drawable's hit area is shifted or widened in
	 * onTouchEvent. A value of 0 means the exact bounds are used.
	 */
	public void setFuzz(int fuzz) {
		this.fuzz = fuzz;
	}

	public int getFuzz() {
		return fuzz;
	}

	private Drawable drawableRight;
	private Drawable drawableBottom;
	private Drawable drawableLeft;
	private Drawable drawableTop;

	/**
	 * Remembers each non-null drawable for hit-testing. A null argument keeps whatever was
	 * remembered for that side, while super still receives the null.
	 */
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		if (right != null) {
			drawableRight = right;
		}
		if (left != null) {
			drawableLeft = left;
		}
		if (top != null) {
			drawableTop = top;
		}
		if (bottom != null) {
			drawableBottom = bottom;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect bounds;
			// Sides are tested in the order left, right, top, and only the first one with a
			// remembered drawable is checked. A view with both left and right drawables therefore
			// never reports right taps.
			if (drawableLeft != null) {
				bounds = drawableLeft.getBounds();
				// Drawable bounds are in the drawable's own coordinates, and the point is shifted
				// rather than the rect grown. Bounds 0,0,40,40 with fuzz 10 accept x from 10 up to
				// 49.
				if (bounds.contains(x - fuzz, y - fuzz)) {
					clickListener
							.onClick(DrawableClickListener.DrawablePosition.LEFT);
					if (consumeEvent) {
						// Rewriting the event as a cancel and returning false keeps the base edit
						// text from handling the tap. It also tells the framework that this view
						// wants no further events from the gesture.
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			} else if (drawableRight != null) {
				bounds = drawableRight.getBounds();
				int bw = bounds.width();
				// Example: getWidth() 500, drawable width 40, fuzz 10, right padding 8 gives a hit
				// band of x 450 to 502.
				if (x >= (getWidth() - bw - fuzz)
						&& x <= (getWidth() - getPaddingRight() + fuzz)
						&& y >= (getPaddingTop() - fuzz)
						&& y <= ((getHeight() - getPaddingBottom()) + fuzz)) {
					clickListener
							.onClick(DrawableClickListener.DrawablePosition.RIGHT);
					if (consumeEvent) {
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			} else if (drawableTop != null) {
				bounds = drawableTop.getBounds();
				// The lower edge of the top band is the drawable's height less the bottom padding,
				// measured from the top of the view.
				int bw = bounds.width();
				// Horizontally centred band: getWidth() 500 and width 40 give x 230 to 270,
				// widened by fuzz on each side.
				if (x >= (getWidth() - bw) / 2 - fuzz
						&& x <= (getWidth() + bw) / 2 + fuzz
						&& y >= (getPaddingTop() - fuzz)
						&& y <= ((bounds.height() - getPaddingBottom()) + fuzz)) {
					clickListener
							.onClick(DrawableClickListener.DrawablePosition.TOP);
					if (consumeEvent) {
						event.setAction(MotionEvent.ACTION_CANCEL);
						return false;
					}
				}
			} else if (drawableBottom != null) {
				// clicks on the bottom drawable are not handled
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void finalize() throws Throwable {
		drawableRight = null;
		drawableBottom = null;
		drawableLeft = null;
		drawableTop = null;
		super.finalize();
	}

	/**
	 * Invoked without a null check whenever a remembered drawable is hit.
	 */
	private DrawableClickListener clickListener;

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

}
