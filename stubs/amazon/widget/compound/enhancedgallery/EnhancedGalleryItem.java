/*
 * Stand-in for the device framework's marker interface of an item shown in an enhanced gallery.
 */
package amazon.widget.compound.enhancedgallery;

public interface EnhancedGalleryItem {
}
