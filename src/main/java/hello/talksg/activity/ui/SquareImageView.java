/*
 * ImageView that measures itself square, using the width from its measure spec as both width and
 * height.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height follows the measured width so the view stays square
		int size = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    // Passes the width as the new height too, so size-change handling in ImageView sees a
	    // square even if the height given differs.
	    super.onSizeChanged(w, w, oldw, oldh);
	}
}
