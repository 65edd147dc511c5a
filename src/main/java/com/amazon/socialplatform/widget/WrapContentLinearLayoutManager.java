package com.amazon.socialplatform.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Override the RV.LayoutManager so that we can wrap content by measuring the size of the focused
 * scrap, or of several scraps around it, when we're about to lay them out.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private final RecyclerView mRecyclerView;

    /**
     * Measure a range of this many items around the currently focused item of
     * this RecyclerView to determine the wrap-content-width/height.
     */
    private static final int RANGE_OF_SCRAPS_TO_MEASURE = 3;

    private boolean mHasDifferentSizeScraps = false;

    /**
     * recyclerView supplies the layout params and focused child that drive measurement.
     * hasDifferentSizedScraps chooses between measuring one item and a range around it.
     */
    public WrapContentLinearLayoutManager(RecyclerView recyclerView, boolean hasDifferentSizedScraps, Context context) {
        super(context);
        mRecyclerView = recyclerView;
        mHasDifferentSizeScraps = hasDifferentSizedScraps;
    }

    public WrapContentLinearLayoutManager(RecyclerView recyclerView, boolean hasDifferentSizedScraps, Context context,
                                          int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        mRecyclerView = recyclerView;
        mHasDifferentSizeScraps = hasDifferentSizedScraps;
    }

    /**
     * Indices into the [WIDTH, HEIGHT] size arrays.
     */
    private static final int WIDTH = 0;
    private static final int HEIGHT = 1;

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Wrap behaviour is read from the RecyclerView's own layout params, so they must be set
        // before measuring.
        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();

        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthConstraint = View.MeasureSpec.getSize(widthSpec);
        int heightConstraint = View.MeasureSpec.getSize(heightSpec);

        // parent's desired width and height while honoring any mode and constraints
        int width;
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                // Parent has imposed an exact size on us, take it
                width = widthConstraint;
                break;
            case View.MeasureSpec.AT_MOST:
                // Child can be reasonably sized, but no more than specified requirement
                width = Math.min(widthConstraint, getMinimumWidth());
                break;
            case View.MeasureSpec.UNSPECIFIED:
                // Parent has no additional constraint, reasonably size ourselves
                width = getMinimumWidth();
                break;
            default:
                // this is unexpected
                width = getMinimumWidth(); // basic fallback
        }

        int height;
        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightConstraint;
                break;
            case View.MeasureSpec.AT_MOST:
                height = Math.min(heightConstraint, getMinimumHeight());
                break;
            case View.MeasureSpec.UNSPECIFIED:
                height = getMinimumHeight();
                break;
            default:
                // this is unexpected
                height = getMinimumHeight(); // basic fallback
        }

        // when we are to wrap content, we need to measure our contents to provide any reasonable size
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT
                || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Measure the currently focused item and, if scraps may differ in size, the few items
            // before and after it, to determine the size needed to wrap them.
            int positionOfFocusedChildCapped = Math.max(mRecyclerView.getChildPosition(mRecyclerView.getFocusedChild()), 0);

            // A negative focused position has already been raised to 0. For example, with focus at
            // 5 and a range of 3, positions 2 to 8 are measured, and the upper end is further
            // capped by the child count.
            int lowerBound;
            if (mHasDifferentSizeScraps) {
                lowerBound = Math.max(positionOfFocusedChildCapped - RANGE_OF_SCRAPS_TO_MEASURE, 0);
            } else {
                lowerBound = positionOfFocusedChildCapped;
            }
            int upperBound;
            if (mHasDifferentSizeScraps) {
                // Positions are adapter positions, so they are capped by the item count, not by the
                // attached children. With no items the upper bound is -1, so the loop below does not
                // run.
                upperBound = Math.min(positionOfFocusedChildCapped + RANGE_OF_SCRAPS_TO_MEASURE, getItemCount() - 1);
            } else {
                upperBound = positionOfFocusedChildCapped;
            }

            // [WIDTH, HEIGHT] of the scrap just measured
            int[] measuredSize = new int[2];
            // max size discovered around the focused item, [WIDTH, HEIGHT]
            int[] maxSizeAroundFocusedChild = new int[2];

            // Children are measured with UNSPECIFIED specs so each reports its natural size. The
            // loop condition repeats the item count check, so the bound holds even if the count
            // changes.
            for (int posToPreviewForHeightDetermination = lowerBound; posToPreviewForHeightDetermination <= upperBound && posToPreviewForHeightDetermination < getItemCount(); posToPreviewForHeightDetermination++) {
                // measure each scrap and keep the maximum dimensions seen
                measureScrapChild(recycler, posToPreviewForHeightDetermination,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), measuredSize);

                // measuredSize is reused across iterations. If the recycler returns no view, the
                // previous values stay, and since those were already counted the maxima do not
                // change. Both arrays start at 0.
                maxSizeAroundFocusedChild[WIDTH] = Math.max(maxSizeAroundFocusedChild[WIDTH], measuredSize[WIDTH]);
                maxSizeAroundFocusedChild[HEIGHT] = Math.max(maxSizeAroundFocusedChild[HEIGHT], measuredSize[HEIGHT]);
            }

            // Only the cross axis is wrapped. The scrolling axis keeps the size chosen by the mode
            // switches above. If every measured width is 0, the earlier width is kept.
            if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // wrap width only for a vertical list
                if (getOrientation() == LinearLayoutManager.VERTICAL) {
                    // With no children the width collapses to 0, even when the parent imposed an
                    // exact size.
                    if (mRecyclerView.getChildCount() == 0) {
                        // no children to wrap yet
                        width = 0;
                    } else if (maxSizeAroundFocusedChild[WIDTH] > 0) {
                        switch (widthMode) {
                            case View.MeasureSpec.AT_MOST:
                                // wrap, but no more than the specified max
                                width = Math.min(widthConstraint, maxSizeAroundFocusedChild[WIDTH]);
                                break;
                            case View.MeasureSpec.EXACTLY:
                                // keep the exact size imposed by the parent
                                width = widthConstraint;
                                break;
                            case View.MeasureSpec.UNSPECIFIED:
                            default:
                                // no constraint, wrap the measured children
                                width = maxSizeAroundFocusedChild[WIDTH];
                                break;
                        }
                    }
                }
            }
            // Mirrors the width case: height wraps only for horizontal lists, and collapses to 0
            // with no children.
            if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // wrap height only for a horizontal list
                if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    if (mRecyclerView.getChildCount() == 0) {
                        height = 0;
                    } else if (maxSizeAroundFocusedChild[HEIGHT] > 0) {
                        switch (heightMode) {
                            case View.MeasureSpec.AT_MOST:
                                height = Math.min(heightConstraint, maxSizeAroundFocusedChild[HEIGHT]);
                                break;
                            case View.MeasureSpec.EXACTLY:
                                height = heightConstraint;
                                break;
                            case View.MeasureSpec.UNSPECIFIED:
                            default:
                                height = maxSizeAroundFocusedChild[HEIGHT];
                                break;
                        }
                    }
                }
            }

        }
        // This replaces the default measurement, so both dimensions must always be set here,
        // including on the wrap path.
        setMeasuredDimension(width, height);
    } // end void onMeasure(..)

    /**
     * Return the native measured size of a scrap.
     *
     * @param recycler        recycler
     * @param position        requested position
     * @param widthSpec       specified width
     * @param heightSpec      specified height
     * @param measuredSizeOut int[2] WIDTH/HEIGHT return values for scrap's intended width/height
     */
    private void measureScrapChild(RecyclerView.Recycler recycler, int position, int widthSpec,
                                   int heightSpec, int[] measuredSizeOut) {
        // The view is handed back with recycleView after measuring so that layout can reuse it.
        View view = recycler.getViewForPosition(position);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            // The layout manager's padding is subtracted, and the child's own layout params decide
            // how the parent spec is narrowed.
            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    getPaddingLeft() + getPaddingRight(), p.width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(childWidthSpec, childHeightSpec);

            measuredSizeOut[WIDTH] = view.getMeasuredWidth();
            measuredSizeOut[HEIGHT] = view.getMeasuredHeight();
            recycler.recycleView(view);
        }
    }

    /**
     * @param hasDifferentSizeScraps If true, measure a range of items around the focused item when wrapping content;
     *                               if false, measure only the focused item.
     */
    public void setHasDifferentSizeScraps(boolean hasDifferentSizeScraps) {
        // Takes effect on the next measure pass.
        this.mHasDifferentSizeScraps = hasDifferentSizeScraps;
    }
}
