/*
 * Supplies recently tagged friends to an enhanced gallery, wrapping each one in a new FriendItem
 * on every getItem call. Client registration and focus-window moves do nothing, and hasMoreItems
 * and fetchMoreItems always report true.
 */
package com.amazon.socialplatform.adapter;

import amazon.widget.compound.enhancedgallery.EnhancedGalleryModel;

import android.content.Context;

import com.amazon.social.types.fb.BaseFacebookUser;

import java.util.ArrayList;
import java.util.List;

public class FriendsModel implements EnhancedGalleryModel<FriendItem> {

    private final static String TAG = FriendsModel.class.getSimpleName();
    private Context mContext;
    private List<BaseFacebookUser> mRecentlyTaggedFriends;

    public FriendsModel(Context context) {
        mContext = context;
        mRecentlyTaggedFriends = new ArrayList<BaseFacebookUser>();
    }

    @Override
    public void addClient(Client client) {
    }

    @Override
    public void removeClient(Client client) {
    }

    @Override
    public int getItemCount() {
        // A null list passed to setFriends counts as zero items.
        return mRecentlyTaggedFriends == null ? 0 : mRecentlyTaggedFriends
                .size();
    }

    @Override
    public boolean hasMoreItems() {
        return true;
    }

    @Override
    public boolean fetchMoreItems() {
        return true;
    }

    @Override
    public FriendItem getItem(int position) {
        return new FriendItem(mRecentlyTaggedFriends.get(position));
    }

    @Override
    public void moveFocusWindow(int position) {

    }

    public void setFriends(List<BaseFacebookUser> friends) {
        // Stores the caller's list itself, and no client is told of the change.
        mRecentlyTaggedFriends = friends;
    }
}
