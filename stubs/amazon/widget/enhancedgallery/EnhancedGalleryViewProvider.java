/*
 * Stand-in for the device framework's enhanced gallery view provider: makes the view of one item,
 * reusing the view it is given when it can.
 */
package amazon.widget.enhancedgallery;

import android.view.View;

public interface EnhancedGalleryViewProvider<T> {
    View getView(View viewToRecycle, T item);
}
