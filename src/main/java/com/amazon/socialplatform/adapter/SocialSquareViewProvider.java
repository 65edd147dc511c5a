/*
 * Builds the square gallery tiles for FriendItems, each showing a friend's name and photo. Tile
 * width, height and spacing are read from dimension resources once, in the constructor. getView
 * reuses a recycled FrameLayout or inflates a new tile, then binds the name, click listener and
 * photo. The item is stored as the view's tag, so the shared click listener can tell which friend
 * was tapped.
 */
package com.amazon.socialplatform.adapter;

import amazon.widget.compound.enhancedgallery.EnhancedGalleryItemViewProvider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.socialplatform.FriendPhotoManager;
import com.amazon.socialplatform.R;

/**
 * View provider for rendering the social squares of friends in a gallery.
 *
 */
public class SocialSquareViewProvider implements EnhancedGalleryItemViewProvider<FriendItem> {
    private final static String TAG = SocialSquareViewProvider.class.getSimpleName();
    private Context mContext;
    private int mPadding;
    private int mWidth;
    private int mHeight;
    private View.OnClickListener mOnClickListener;

    public SocialSquareViewProvider(Context ctx) {
        mContext = ctx;
        mPadding = mContext.getResources().getDimensionPixelSize(R.dimen.recent_tags_padding_between);
        mWidth = mContext.getResources().getDimensionPixelSize(R.dimen.social_square_width);
        mHeight= mContext.getResources().getDimensionPixelSize(R.dimen.social_square_height);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    @Override
    public int getViewWidth() {
        return mWidth;
    }

    @Override
    public int getViewHeight() {
        return mHeight;
    }

    @Override
    public int getViewHorizontalPadding() {
        return mPadding;
    }

    @Override
    public View getView(View recycledView, FriendItem item) {
        View socialSquare;

        // Only a FrameLayout is reused; any other recycled view is replaced by a freshly inflated
        // tile.
        if (recycledView != null && recycledView instanceof FrameLayout) {
            socialSquare = recycledView;
            FriendPhotoManager.getInstance(mContext).removeFromQueue(item);
            ImageView friendImageView = (ImageView) socialSquare.findViewById(R.id.friend_photo);
            // Clears the old photo so the tile shows no stale image before the new load.
            friendImageView.setImageBitmap(null);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            socialSquare = inflater.inflate(R.layout.social_square, null);
        }

        // The same listener instance serves every tile, and tiles already bound keep the listener
        // they got, so set it before tiles are built.
        socialSquare.setOnClickListener(mOnClickListener);
        socialSquare.setTag(item);

        TextView friendFirstName = (TextView) socialSquare.findViewById(R.id.friend_first_name);
        String friendFullName = item.getName();

        if (!TextUtils.isEmpty(friendFullName)) {
            // The full name returned by getName is shown.
            friendFirstName.setText(item.getName());
        } else {
            // A recycled square must not keep the previous friend's name.
            friendFirstName.setText("");
        }

        ImageView friendImageView = (ImageView) socialSquare.findViewById(R.id.friend_photo);

        FriendPhotoManager.getInstance(mContext).loadPhoto(item, friendImageView);
        return socialSquare;
    }

    @Override
    public View getLoadingView() {
        return null;
    }

}
