/*
 * Makes a ListView move one row per gesture when single scroll is on. At touch-down,
 * dispatchTouchEvent records the first visible row, its top offset and the finger's y. At
 * finger-up, onTouchEvent compares these with the list's current state. If the list moved, it
 * replaces the fling with a smooth scroll to a neighbouring row. With single scroll off, every
 * event goes straight to ListView.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that, with single scroll on, ends each drag or fling one row away from the row it
 * started on instead of flinging freely.
 */
public class SingleScrollListView extends ListView {
    private boolean singleScroll;
    private int downPosition;
    private int downTop;
    private float downY;

    public SingleScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleScroll(boolean singleScroll) {
        this.singleScroll = singleScroll;
    }

    /**
     * The down event is seen here even when a row takes it, before the list takes over the drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = getFirstVisiblePosition();
            downTop = getFirstTop();
            downY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!singleScroll || ev.getActionMasked() != MotionEvent.ACTION_UP
                || (getFirstVisiblePosition() == downPosition && getFirstTop() == downTop)) {
            return super.onTouchEvent(ev);
        }
        // The list moved: end the drag as cancelled so no fling starts, then settle on the next
        // row in the finger's direction, or back on a row that was partly scrolled off.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        int target;
        // Example: downPosition 4 with downTop -30. A finger moving down targets row 4 again
        // because that row was cut off, while downTop 0 would target row 3. A finger moving up
        // targets row 5.
        if (ev.getY() < downY) {
            target = downPosition + 1;
        } else {
            target = downTop < 0 ? downPosition : downPosition - 1;
        }
        // Clamped to 0 through getCount() - 1, so a gesture at the first or last row stays on it.
        smoothScrollToPositionFromTop(Math.max(0, Math.min(getCount() - 1, target)), 0);
        return true;
    }

    private int getFirstTop() {
        // An empty list reports 0, so its top never appears to change.
        return getChildCount() > 0 ? getChildAt(0).getTop() : 0;
    }
}
