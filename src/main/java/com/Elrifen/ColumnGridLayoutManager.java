/*
 * A grid layout manager that, once attached to a RecyclerView, may swap its span count for one
 * whose column width best matches the screen width divided by the requested count. It holds the
 * attached RecyclerView through a weak reference, which detaching clears. If the view has no width
 * yet, a one-shot global layout listener repeats the computation after layout. setSpanCount keeps
 * the spanCount field equal to the parent's count, so each recomputation starts from the last
 * count applied.
 */
package com.Elrifen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the fallback when detached, unmeasured or when dynamic counts are off; otherwise
     * tries up to 9 counts from the fallback upward. Example: screen 1080, fallback 3 gives target
     * 360; on a 1440-wide view, 3 gives 480 (off by 120), 4 gives 360 (off by 0), 5 gives 288 (off
     * by 72, worse), so the loop breaks and 4 is returned. fallbackSpanCount must be above zero or
     * the target division throws.
     */
    protected final int computeSpanCount(int fallbackSpanCount) {
        RecyclerView rw = recyclerViewRef.get();
        if (rw == null) return fallbackSpanCount;
        // A zero width means the view is not laid out yet, so the real count is applied later by
        // the listener.
        if (rw.getWidth() == 0) {
            rw.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rw));
            return fallbackSpanCount;
        }

        int spanCount_ = fallbackSpanCount;
        Context c = rw.getContext();
        if (DisplayUtils.useDynamicSpanCount(c)) {
            spanCount_ = fallbackSpanCount;
            int rwWidth = rw.getWidth();
            int targetColumnWidth = DisplayUtils.getScreenWidth(c) / fallbackSpanCount;
            // Starting at Integer.MAX_VALUE makes the first candidate always win.
            int closeness = Integer.MAX_VALUE;
            int previousCloseness = closeness;
            int iMax = 9;
            // try up to iMax span counts, stop once the column width moves away from the target
            for (int i = 0, spanCountCandidate = fallbackSpanCount; i<iMax; i++, spanCountCandidate++) {
                int actualColumnWidth = rwWidth / spanCountCandidate;
                closeness = Math.abs(actualColumnWidth - targetColumnWidth);
                // On a tie the smaller count already stored is kept and the search goes on.
                if (closeness < previousCloseness) {
                    previousCloseness = closeness;
                    spanCount_ = spanCountCandidate;
                } else if (closeness > previousCloseness) {
                    break;
                }// else continue looking for a better spanCountCandidate
            }
        } else {
            spanCount_ = fallbackSpanCount;
        }
        return spanCount_;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is stored before recomputing, since computeSpanCount reads it.
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount returns its fallback until the next attach.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * One-shot listener that removes itself and then reapplies the span count once the view has
     * been laid out.
     */
    protected final class SpanCountUpdater  implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;
        public SpanCountUpdater(RecyclerView r) {
            recyclerView = r;
        }

        @Override
        public final void onGlobalLayout() {
            // Removing first ensures later layout passes do not recompute again; the pre-Jelly
            // Bean name is used on older platforms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
