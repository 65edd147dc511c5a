/*
 * Holds the friends shown in an enhanced gallery and tells registered listeners whenever a new
 * list is set. Each item is wrapped as a FacebookFriendItem only when it is requested.
 */
package com.amazon.socialplatform.adapter;

import amazon.widget.enhancedgallery.EnhancedGalleryModel;

import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.ArrayList;
import java.util.List;

public class FacebookFriendsModel implements EnhancedGalleryModel<FacebookFriendItem> {
    private List<BaseFacebookUser> mRecentlyTaggedFriends;
    private List<EnhancedGalleryModel.Listener<FacebookFriendItem>> mListeners;

    public FacebookFriendsModel() {
        mRecentlyTaggedFriends = new ArrayList<BaseFacebookUser>();
        mListeners = new ArrayList<EnhancedGalleryModel.Listener<FacebookFriendItem>>();
    }

    public int getItemCount() {
        // A null list from setFriends counts as zero items.
        return mRecentlyTaggedFriends == null ? 0 : mRecentlyTaggedFriends.size();
    }

    @Override
    public FacebookFriendItem getItem(int i) {
        // A new wrapper is made on every call, so two calls for the same index return distinct
        // objects.
        return new FacebookFriendItem(mRecentlyTaggedFriends.get(i));
    }

    public void setFriends(List<BaseFacebookUser> friends) {
        // The caller's list is kept by reference, so later changes to it appear here without any
        // listener being told.
        mRecentlyTaggedFriends = friends;
        for (EnhancedGalleryModel.Listener<FacebookFriendItem> listener : mListeners) {
            // Every listener gets onItemsAdded, even when the new list is shorter, empty or null.
            listener.onItemsAdded();
        }
    }

    public void addListener(EnhancedGalleryModel.Listener<FacebookFriendItem> listener) {
        mListeners.add(listener);
    }

    public void removeListener(EnhancedGalleryModel.Listener<FacebookFriendItem> listener) {
        mListeners.remove(listener);
    }
}
