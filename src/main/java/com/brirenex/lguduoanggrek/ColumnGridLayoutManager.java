/*
 * Grid layout manager that, when ThemeUtils reports auto-fit, swaps the requested column count for
 * the count whose column width is closest to a preferred width derived from the theme's grid
 * width. The requested count is kept in spanCount, while computed counts go only to the
 * superclass. The count is recomputed on attach, and if the RecyclerView has no width yet, a
 * one-shot global-layout listener repeats the computation once layout has happened.
 */
package com.brirenex.lguduoanggrek;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
  /**
   * Mirrors the last value passed to setSpanCount. Auto-fit sets the computed count on the
   * superclass only, so every recompute starts from this value.
   */
  protected int spanCount;
  
  /**
   * Weak, so the manager does not hold a detached RecyclerView; while it is empty,
   * computeSpanCount returns the requested count unchanged.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
  
  protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    
    public ColumnLayoutListener(RecyclerView rv) {
      recyclerView = rv;
    }
    
    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        //noinspection deprecation
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      // Calls the superclass directly so the requested count in spanCount is not replaced by the
      // computed one.
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
    }
    
  }
  
  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
  }
  
  protected final int computeSpanCount(int columns) {
    final RecyclerView rv = recyclerRef.get();
    if (rv == null) {
      return columns;
    }
    
    // need to wait for the layout to be inflated before actually obtaining a width
    if (rv.getWidth() == 0) {
      rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
      return columns;
    }
    
    final Context context = rv.getContext();
    if (ThemeUtils.isAutoFitGrid(context)) {
      final int rvWidth = rv.getWidth();
      // Example: width 1080, grid width 600, 2 columns gives preferred 300; 2 columns are 540 wide
      // (off by 240), 3 are 360 (60), 4 are 270 (30), 5 are 216 (84), so 4 is returned.
      final int preferredColumnWidth = ThemeUtils.getGridWidth(context) / columns;
      final int startingColumnCount = columns;
      int proposedColumnCount = startingColumnCount;
      final int maxIncrease = 9;
      int minDifference = Integer.MAX_VALUE; // difference between proposed column width and preferred
      int idealColumnCount = startingColumnCount; // ideal number of columns (closest to preferred width)
      // Tries columns through columns+8 and stops at the first worse difference; a tie keeps the
      // smaller count, and the result is never below columns.
      for (int increase = 0; increase < maxIncrease; ++increase) {
        proposedColumnCount = startingColumnCount + increase;
        final int proposedColumnWidth = rvWidth / proposedColumnCount;
        final int currentDifference = Math.abs(proposedColumnWidth - preferredColumnWidth);
        if ((currentDifference) < minDifference) {
          minDifference = Math.abs(proposedColumnWidth - preferredColumnWidth);
          idealColumnCount = proposedColumnCount;
        }
        else if (currentDifference > minDifference) return idealColumnCount;
      }
      return idealColumnCount;
    } else return columns;
  }
  
  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Stored before computing, so computeSpanCount can measure this view.
    recyclerRef = new WeakReference<>(view);
    
    // scale the number of columns accordingly
    super.setSpanCount(computeSpanCount(spanCount));
  }
  
  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<>(null);
  }
  
  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // Records the requested count, so later auto-fit computations start from it and not from a
    // previously computed count.
    this.spanCount = spanCount;
  }
}
