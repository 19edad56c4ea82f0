/*
 * Stands in for kankan.wheel.widget.WheelView (android-wheel library, not served here): a vertical picker
 * that draws its adapter's items around the current one. Dragging scrolls item by item, a tap above or
 * below the centre moves to that item, and each change of the current item (by touch or by
 * setCurrentItem) is reported to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
	/**
	 * Fixed at five; the library's WheelView also shows five items by default but lets
	 * setVisibleItems change the count.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final float itemHeight;
	private final float touchSlop;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	/** How far the items are dragged past the current one, in pixels (positive: upwards). */
	private float scrollOffset;
	private float lastY;
	private float downY;
	private boolean dragged;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFF888888);
		itemHeight = textPaint.getFontSpacing() * 2;
		touchSlop = itemHeight / 4;
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		// An index past either end is dropped, as in the library for a wheel that is not cyclic;
		// this stub has no cyclic mode, in which the library wraps the index round.
		if (adapter == null || index < 0 || index >= adapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float widest = 0;
		if (adapter != null) {
			for (int i = 0; i < adapter.getItemsCount(); i++) {
				widest = Math.max(widest, textPaint.measureText(adapter.getItemText(i).toString()));
			}
		}
		int width = (int) (widest + itemHeight) + getPaddingLeft() + getPaddingRight();
		int height = (int) (itemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
		if (adapter == null) {
			return;
		}
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			float y = centerY + i * itemHeight - scrollOffset;
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2 + 1)));
			textPaint.setColor(i == 0 ? 0xFF000000 : 0xFF666666);
			textPaint.setAlpha((int) (255 * (1f - distance)));
			canvas.drawText(adapter.getItemText(index).toString(), centerX, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			dragged = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - downY) > touchSlop) {
				dragged = true;
			}
			if (dragged) {
				dragBy(lastY - event.getY());
			}
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
				setCurrentItem(currentItem + Math.round((event.getY() - centerY) / itemHeight));
			}
			// Release snaps the offset straight back to zero, where the library flings on and then
			// animates the wheel to the nearest item.
			scrollOffset = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollOffset = 0;
			invalidate();
			break;
		}
		return true;
	}

	private void dragBy(float dy) {
		scrollOffset += dy;
		while (scrollOffset > itemHeight / 2 && currentItem < adapter.getItemsCount() - 1) {
			scrollOffset -= itemHeight;
			setCurrentItem(currentItem + 1);
		}
		while (scrollOffset < -itemHeight / 2 && currentItem > 0) {
			scrollOffset += itemHeight;
			setCurrentItem(currentItem - 1);
		}
		// The ends do not move past the first and last item.
		if ((currentItem == 0 && scrollOffset < 0) || (currentItem == adapter.getItemsCount() - 1 && scrollOffset > 0)) {
			scrollOffset = 0;
		}
		invalidate();
	}
}
