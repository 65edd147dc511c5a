package com.amazon.socialplatform.adapter;

import amazon.widget.compound.enhancedgallery.EnhancedGalleryItem;

import com.amazon.social.types.fb.BaseFacebookUser;

/**
 * A tiny wrapper for BaseFacebookUser which implements the required interface
 * to be added in the gallery.
 */
public class FriendItem extends BaseFacebookUser implements EnhancedGalleryItem {

    /**
     * Copies the user's picture URL, name, raw contact id and id, so the gallery can show it as an
     * item.
     */
    public FriendItem(BaseFacebookUser user) {
        mPictureUrl = user.getPictureUrl();
        mName = user.getName();
        mRawContactId = user.getRawContactId();
        mId = user.getId();
    }

}
