/*
 * A grid layout manager that, on large screens, raises the column count so each column in the
 * attached RecyclerView stays near the width one column would have if the full screen were split
 * by the current span count. On attach it keeps a weak reference to the view and recomputes the
 * count. If the view has no width yet, a global layout listener retries once layout is done.
 * Overriding setSpanCount records each applied count, so later recomputations start from it.
 */
package com.mr.tda;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	protected int spanCount;
	/**
	 * Held weakly and cleared on detach so the manager does not keep a detached view alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
	}

	protected final int computeSpanCount(int spanCount) {

		int result = spanCount;

		// Incorporate desired column width into the calculation of span count.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView != null) {
			Context context = recyclerView.getContext();
			// A zero width means layout has not run, so the column maths would divide nothing
			// useful; the count is left unchanged until the listener fires.
			if (recyclerView.getWidth() == 0) {
				// Make sure the width has been calculated before continuing on.
				// The listener can be added multiple times without overwriting.
				final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
				viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			} else {
				if (DisplayUtils.isLargeScreen(context)) {
					int recyclerViewWidth = recyclerView.getWidth();
					int targetColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
					final int minSpanCount = spanCount;
					final int maxSpanCount = spanCount + 9;
					// Starting at the maximum makes the first tried count always win.
					int error, previousError = Integer.MAX_VALUE, minError = Integer.MAX_VALUE;
					// At most nine counts are tried. Example: span 3, screen 1200, so target 400;
					// view 1600 gives 3→533 (error 133), 4→400 (error 0, chosen), 5→320 (error 80,
					// rising, stop).
					for (int trySpanCount = minSpanCount; trySpanCount < maxSpanCount; trySpanCount++) {
						int columnWidth = recyclerViewWidth / trySpanCount;
						error = Math.abs(columnWidth - targetColumnWidth);
						if (error < minError) {
							result = trySpanCount;
							minError = error;
						} else if (error > previousError) {
							// error is getting bigger, so assume min is set appropriately
							break;
						}
						previousError = error;
					}
				} else {
					result = spanCount;
				}
			}
		}

		return result;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {

		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<>(recyclerView);
		setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(recyclerView, recycler);

		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {

		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			// Removing itself first makes each listener run only once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}
	}
}
