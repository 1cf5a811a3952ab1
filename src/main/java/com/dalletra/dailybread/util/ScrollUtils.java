package com.dalletra.dailybread.util;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class ScrollUtils {

	public static final int SCROLL_DURATION_MSEC = 200;

	/**
	 * Smooth-scrolls position to the top, then on the first idle state puts listener back and
	 * snaps there with setSelection. A shown position that cannot move up only gets listener
	 * back. new Handler() binds to the calling thread's Looper, so call this on the UI thread.
	 */
	public static void smoothScrollToPositionFromTop(final AbsListView view, final int position, final AbsListView.OnScrollListener listener) {

		// Already at the top, or shown with the list at its end: no scroll follows and so no idle
		// state, so listener is put back now.
		final View child = getChildAtPosition(view, position);
		if (child != null && (child.getTop() == view.getPaddingTop()
				|| (child.getTop() > view.getPaddingTop() && !view.canScrollVertically(1)))) {
			view.setOnScrollListener(listener);
			return;
		}

		view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView absListView, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					Log.d("SCROLL", "IDLE: " + absListView.getId());
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							absListView.setOnScrollListener(listener);
							absListView.setSelection(position);
							Log.d("SCROLL", "SET SELECTION");
						}
					});
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				view.smoothScrollToPositionFromTop(position, 0, SCROLL_DURATION_MSEC);
			}
		});
	}

	/**
	 * Return the visible view of an adapter position, or null if it is not visible.
	 */
	private static View getChildAtPosition(final AdapterView adapterView, final int adapterPosition) {
		// With first visible position 10, adapter position 12 is child index 2.
		final int index = adapterPosition - adapterView.getFirstVisiblePosition();
		if (index >= 0 && index < adapterView.getChildCount()) {
			return adapterView.getChildAt(index);
		} else {
			return null;
		}
	}
}
