/*
 * Expandable list whose group indicator is placed between 0 and 16 dp from the left edge, set the
 * same way by every constructor.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import hello.talksg.util.TalkSGUtil;

public class MyExpandableListView extends ExpandableListView {

	public MyExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public MyExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyExpandableListView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		// The 16 dp width goes through TalkSGUtil.convertDpToPixel, so it keeps the same physical
		// size on every screen density.
		int paddingPixel = (int) (TalkSGUtil.convertDpToPixel(16, context));
		setIndicatorBounds( 0,paddingPixel);
	}
	
	

}
