package com.pelrilia.inkachristiemp3offlinefullalbum;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The search starts from the current span count, so each attach keeps that count or raises
        // it.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is cleared so a detached view is not measured. The weak reference does not
        // keep the view alive.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount( final int spanCount) {
        super.setSpanCount(spanCount);
        // The value is mirrored here so calculateSpanCount can start from it.
        this.spanCount = spanCount;
    }

    /**
     * This picks a column count from defaultspanCount to defaultspanCount + 8 whose column width
     * in this view is closest to screen width / defaultspanCount. For example, a 1200 px screen
     * with a default of 2 gives a 600 px target. In a 1000 px view, 2 columns are 100 px off and 3
     * are 267 px off, so the search stops at 2. defaultspanCount must be at least 1.
     */
    protected final int calculateSpanCount( final int defaultspanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
           return defaultspanCount;
        }
        final int recyclerViewWidth = recyclerView.getWidth();

        // The width is 0 before the first layout, and the listener recomputes once it is known.
        // Each such call adds another listener.
        if (recyclerViewWidth == 0) {
          recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(recyclerView));
            return defaultspanCount;
            }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {

            // Column-width = (screen-width / number-of-columns).
            final int columnWidthPx = DisplayUtils.getScreenWidthPx(context) / defaultspanCount;

            // Search for the best number of columns.
            // Number-of-columns values checked extend from the default up to a maximum.
            final int range = 9;

            // Initially select the default.
            int bestSpanCount = defaultspanCount;
            int prevWidthDiff = Integer.MAX_VALUE;
            int bestWidthDiff = Integer.MAX_VALUE;
            int span;
            int absWidthDiff;
            int widthDiff;

            for (int spanCountOffset = 0; spanCountOffset < range; spanCountOffset++) {
                // Calculate the effect of one possible number-of-columns.
                span = defaultspanCount + spanCountOffset;
                widthDiff = recyclerViewWidth / span - columnWidthPx;
                absWidthDiff = Math.abs(widthDiff);

                // As this number-of-columns comes closer to the optimal value,
                // the effect value will get smaller.
                // As this value heads back up from the minimum, it means that
                // the optimal number-of-columns has been passed by.
                // So finish the search at the point.
                if (absWidthDiff < bestWidthDiff) {
                    bestSpanCount = span;
                    bestWidthDiff = absWidthDiff;
                    }
                else if (absWidthDiff > prevWidthDiff) {
                    break;
                    }

                prevWidthDiff = absWidthDiff;
                }

            // The number-of-columns has been optimized to the number which puts
            // the column-width closest to the target.
            return bestSpanCount;
            }

        return defaultspanCount;
    }

    protected final class SpanUpdateListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Since the recyclerView should have already been measured by android,
            // remove this listener.
            // The listener is removed first so it runs once per registration.
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // calculateSpanCount reads the manager's own view reference. A manager detached in the
            // meantime returns the current count unchanged.
            GridLayoutManager layoutManager =
                    (GridLayoutManager) this.recyclerView.getLayoutManager();

            // Recalculate the span-count now that the width of the view is known.
            layoutManager.setSpanCount( calculateSpanCount(spanCount));
        }
    }
}
