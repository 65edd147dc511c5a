/*
 * Builds or reuses the gallery tile for one friend, which shows the first and last name labels, a
 * click listener and a photo loaded through the shared FriendPhotoManager. A passed-in view is
 * reused only if it is a FrameLayout; otherwise the social_square layout is inflated. The friend
 * is stored as the view's tag so the listener given to setOnClickListener can tell which friend
 * was tapped. The listener is read on each getView call, so tiles built before setOnClickListener
 * keep whatever listener they were given.
 */
package com.amazon.socialplatform.adapter;

import amazon.widget.enhancedgallery.EnhancedGalleryViewProvider;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.socialplatform.FriendPhotoManager;
import com.amazon.socialplatform.R;

public class FacebookFriendGalleryViewProvider implements EnhancedGalleryViewProvider<FacebookFriendItem> {
    /**
     * May be null, in which case tiles get a null click listener.
     */
    private View.OnClickListener mOnClickListener;
    private final Context mContext;

    public FacebookFriendGalleryViewProvider(Context context) {
        this.mContext = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public View getView(View viewToRecycle, FacebookFriendItem facebookFriendItem) {
        View socialSquare;
        // Only FrameLayout views count as reusable tiles; a null or any other view is ignored and
        // a fresh tile is inflated.
        if (viewToRecycle != null && viewToRecycle instanceof FrameLayout) {
            socialSquare = viewToRecycle;

            // Since the view will be reused, remove the friend from the
            // photo loading queue.
            FriendPhotoManager.getInstance(mContext).removeFromQueue(facebookFriendItem);

            // Also clear the reference to the previous friend's photo.
            ImageView friendImageView = (ImageView)socialSquare.findViewById(R.id.friend_photo);
            friendImageView.setImageBitmap(null);
        } else {
            LayoutInflater layoutInflater =
                    (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the inflater does not apply the tile root's layout
            // params.
            socialSquare = layoutInflater.inflate(R.layout.social_square, null);
        }

        // Saves the friend onto the view such that the click listener could determine
        // which friend was selected.
        socialSquare.setOnClickListener(mOnClickListener);
        socialSquare.setTag(facebookFriendItem);

        // Updates the name
        TextView friendFirstNameTextView = (TextView)socialSquare.findViewById(R.id.friend_first_name);
        String friendFirstName = facebookFriendItem.getFirstName();
        // A null or empty first name clears the text and hides the label (GONE), so a reused tile
        // never shows the previous friend's name.
        if (!TextUtils.isEmpty(friendFirstName)) {
            friendFirstNameTextView.setText(friendFirstName);
            friendFirstNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendFirstNameTextView.setText("");
            friendFirstNameTextView.setVisibility(View.GONE);
        }

        TextView friendLastNameTextView = (TextView)socialSquare.findViewById(R.id.friend_last_name);
        String friendLastName = facebookFriendItem.getLastName();
        // The last name follows the same rule as the first name.
        if (!TextUtils.isEmpty(friendLastName)) {
            friendLastNameTextView.setText(friendLastName);
            friendLastNameTextView.setVisibility(View.VISIBLE);
        } else {
            friendLastNameTextView.setText("");
            friendLastNameTextView.setVisibility(View.GONE);
        }

        // Starts loading the photo
        ImageView friendImageView = (ImageView)socialSquare.findViewById(R.id.friend_photo);
        // The load targets this tile's own ImageView, so a reused tile is filled with the current
        // friend's photo.
        FriendPhotoManager.getInstance(mContext).loadPhoto(facebookFriendItem, friendImageView);

        return socialSquare;
    }
}
