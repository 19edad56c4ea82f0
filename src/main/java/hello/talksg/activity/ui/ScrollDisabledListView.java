/*
 * A ListView subclass whose static helper sizes any ListView to the combined height of all its
 * rows, so every item is laid out at once without the list needing to scroll.
 */
package hello.talksg.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ScrollDisabledListView extends ListView {
    private int mPosition;

    public ScrollDisabledListView(Context context) {
        super(context);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollDisabledListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Measures each adapter row unconstrained and sums the heights, then adds one divider between
     * each pair of rows plus top and bottom padding. For example, three 40 px rows with a 2 px
     * divider and no padding give 124. The list must already have layout params, and the height
     * goes stale if the adapter's contents change.
     */
    public static void updateListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            return;
        }
        //set listAdapter in loop for getting final size
        int totalHeight = 0;
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1)) + myListView.getPaddingTop()
                            + myListView.getPaddingBottom();
        //setting height of view;
        myListView.setLayoutParams(params);
    }
}
