/*
 * Stand-in for the device framework's enhanced gallery: a horizontally scrolling row with one view
 * per item of its model, made by its view provider and refreshed whenever the model reports new
 * items.
 */
package amazon.widget;

import amazon.widget.enhancedgallery.EnhancedGalleryModel;
import amazon.widget.enhancedgallery.EnhancedGalleryViewProvider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class EnhancedGalleryView extends HorizontalScrollView {
    private final LinearLayout mRow;
    private int mItemHorizontalPadding;
    private int mItemWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mItemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /** Detaches this gallery from the model it showed before. */
    private Runnable mDetachFromModel;

    public EnhancedGalleryView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setItemHorizontalPadding(final int padding) {
        mItemHorizontalPadding = padding;
    }

    public void setItemWidth(final int width) {
        mItemWidth = width;
    }

    public void setItemHeight(final int height) {
        mItemHeight = height;
    }

    public <T> void setGalleryData(final EnhancedGalleryModel<T> model,
            final EnhancedGalleryViewProvider<T> provider) {
        if (mDetachFromModel != null) {
            mDetachFromModel.run();
        }
        final EnhancedGalleryModel.Listener<T> listener = new EnhancedGalleryModel.Listener<T>() {
            @Override
            public void onItemsAdded() {
                showItems(model, provider);
            }
        };
        model.addListener(listener);
        mDetachFromModel = new Runnable() {
            @Override
            public void run() {
                model.removeListener(listener);
            }
        };
        showItems(model, provider);
    }

    private <T> void showItems(final EnhancedGalleryModel<T> model,
            final EnhancedGalleryViewProvider<T> provider) {
        final int count = model.getItemCount();
        for (int i = 0; i < count; i++) {
            final View recycled = i < mRow.getChildCount() ? mRow.getChildAt(i) : null;
            final View view = provider.getView(recycled, model.getItem(i));
            if (view != recycled) {
                if (recycled != null) {
                    mRow.removeViewAt(i);
                }
                final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(mItemWidth, mItemHeight);
                params.setMargins(mItemHorizontalPadding, 0, mItemHorizontalPadding, 0);
                mRow.addView(view, i, params);
            }
        }
        if (mRow.getChildCount() > count) {
            mRow.removeViews(count, mRow.getChildCount() - count);
        }
    }
}
