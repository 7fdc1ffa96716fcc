package com.meldavo.CM.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** Provides an automatic grid layout: on large screens it chooses the number
 * of columns whose column width comes closest to the preferred tile width. */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/** Reference to the RecyclerView to which this LayoutManager is attached. */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	/**
	 * One-shot listener: it removes itself on the first callback, then recomputes the span count
	 * once the width is known.
	 */
	protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public GridLayoutListener(RecyclerView recyclerView) {
			super();
			this.recyclerView = recyclerView;
		}

		/** Callback method to be invoked when the global layout state 
		 * or the visibility of views within the view tree changes. */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			// Called once the view has been laid out, so its width is known:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// removeOnGlobalLayoutListener is only available from API level 16.
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(
					ColumnGridLayoutManager.this.calculateSpanCount(
							ColumnGridLayoutManager.this.fixedSpanCount
						)
				);
		}
	}

	/** Most recently set span count. */
	protected int spanCount;
	/** The count given to the constructor, from which each recalculation starts. */
	protected final int fixedSpanCount;
	/**
	 * windowFixedCols is the lowest count tried and the fallback when the view is missing, not yet
	 * laid out, or not on a large screen. It must be above zero because it is used as a divisor.
	 */
	protected final int calculateSpanCount(int windowFixedCols) {
		Context context;
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) {
			return windowFixedCols;
		} else {
			if (recyclerView.getWidth() == 0) { 
				// Not laid out yet; recalculate once the width is known.
				recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
						new GridLayoutListener(recyclerView)
					);
				return windowFixedCols;
			}
			context = recyclerView.getContext();
		}
		if (DeviceUtils.isLargeScreen(context)) {
			int targetColWidth;
			int lowestPixelError = Integer.MAX_VALUE;
			int lowestPixelErrorSpan = windowFixedCols;
			int lastPixelError = Integer.MAX_VALUE;

			int recyclerViewWidth = recyclerView.getWidth();
			// Example: preferred width 1200 with 2 base columns gives a target of 600. At 1800 px,
			// 2 columns give an error of 300, 3 give 0 and 4 give 150. The error rises, so the
			// loop stops and returns 3.
			targetColWidth = DeviceUtils.getPreferredTileWidth(context) / windowFixedCols;
			final int lastSpanCountInc = 9;
			// Tries at most 9 counts, from windowFixedCols upwards.
			for (int iShownColumn = windowFixedCols; iShownColumn < (windowFixedCols + lastSpanCountInc); iShownColumn++) {
				int colWidth = recyclerViewWidth / iShownColumn;
				int pixelError = Math.abs(colWidth - targetColWidth);
				if (pixelError < lowestPixelError) {
					// Best so far.
					lowestPixelError = pixelError;
					lowestPixelErrorSpan = iShownColumn;
				} else if (pixelError > lastPixelError) {
					// Error growing again. The best candidate so far will do.
					break;
				}
				lastPixelError = pixelError;
			}
			return lowestPixelErrorSpan;
		} else {
			return windowFixedCols;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		this.setSpanCount(this.calculateSpanCount(fixedSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view,
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		// Cleared so that a detached view is not measured in calculateSpanCount().
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept as the most recently applied count.
		this.spanCount = spanCount;
	}

	public ColumnGridLayoutManager(Context context, int fixedSpanCount) {
		super(context, fixedSpanCount);
		this.fixedSpanCount = fixedSpanCount;
	}
}
