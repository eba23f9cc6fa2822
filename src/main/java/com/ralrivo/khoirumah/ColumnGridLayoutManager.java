package com.ralrivo.khoirumah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * In portrait, tries counts from spanCount to spanCount+8 and keeps the one whose column width
     * rvWidth/n is closest to screen width / spanCount. Example: a 1080 screen with spanCount 3
     * gives a target of 360. With rvWidth 1000, n=3 gives 333 (off by 27) and n=4 gives 250 (off
     * by 110), so 3 is returned. Landscape keeps the given count.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView rv = recyclerRef.get();
        if (null == rv) {
            return spanCount;
        } else if (rv.getWidth() == 0) {
            // Need the width of the RecyclerView in order to extrapolate
            // the spanCount. If it hasn't been initialised yet, then wait till
            // so
            rv.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanUpdateListener(rv));
            // Until the first layout the unadjusted count is used; the listener reruns the
            // calculation once a width exists.
            return spanCount;
        }

        final Context context = rv.getContext();
        if (ScreenUtils.isPortrait(context)) {
            // Portrait orientation
            final int rvWidth = rv.getWidth();
            final int spanWidth = ScreenUtils.getScreenWidth(context) / spanCount;

            // Try smoothing the segment width, and return a span count
            // that gives the smallest deviation from the expected span width
            int bestSpanCount = spanCount;
            int bestDev = Integer.MAX_VALUE;
            int prevDev = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                final int newSpanCount = spanCount + i;
                final int newSpanWidth = rvWidth / newSpanCount;
                final int newDeviance = Math.abs(newSpanWidth - spanWidth);
                if (newDeviance < bestDev) {
                    bestDev = newDeviance;
                    bestSpanCount = newSpanCount;
                } else if (newDeviance > prevDev) {
                    // The sequence has started increasing, so short-circuit
                    // the procedure to get the span count corresponding to
                    // the minimum deviance value
                    return bestSpanCount;
                }
                prevDev = newDeviance;
            }
            return bestSpanCount;
        }

        // Landscape orientation
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Weak so the manager does not keep a detached view alive; detaching clears it.
        recyclerRef = new WeakReference<RecyclerView>(view);
        // Adjust spanCount relative to the screen's width in pixels
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field is the base for the next recalculation, so each layout pass starts from the
        // last applied count.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rv;

        public SpanUpdateListener(RecyclerView rv) {
            this.rv = rv;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the recalculation runs once per registration. Below API 16 only
                // the older method name exists.
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) rv.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
