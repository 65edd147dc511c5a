/*
 * Wraps a BaseFacebookUser as an enhanced-gallery item by copying its raw contact id, id, name,
 * first and last names and picture URL into a new object.
 */
package com.amazon.socialplatform.adapter;

import amazon.widget.compound.enhancedgallery.EnhancedGalleryItem;

import com.amazon.social.types.fb.BaseFacebookUser;

public class FacebookFriendItem extends BaseFacebookUser implements EnhancedGalleryItem {
    public FacebookFriendItem(BaseFacebookUser baseFacebookUser) {
        mRawContactId = baseFacebookUser.getRawContactId();
        mId = baseFacebookUser.getId();
        mName = baseFacebookUser.getName();
        mFirstName= baseFacebookUser.getFirstName();
        mLastName = baseFacebookUser.getLastName();
        mPictureUrl = baseFacebookUser.getPictureUrl();
    }
}
