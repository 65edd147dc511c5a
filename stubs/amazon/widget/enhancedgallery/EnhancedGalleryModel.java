/*
 * Stand-in for the device framework's enhanced gallery data model: the items a gallery shows, and
 * the listeners it tells when items arrive.
 */
package amazon.widget.enhancedgallery;

public interface EnhancedGalleryModel<T> {
    int getItemCount();

    T getItem(int position);

    void addListener(Listener<T> listener);

    void removeListener(Listener<T> listener);

    interface Listener<T> {
        void onItemsAdded();
    }
}
