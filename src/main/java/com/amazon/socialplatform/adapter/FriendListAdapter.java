/*
 * Backs a list of Facebook friends with per-row name highlighting, optional tag checkboxes and
 * alphabetical fast-scroll sections. setFriends replaces the list and rebuilds the sections that
 * getSections, getPositionForSection and getSectionForPosition read. The tagged set is kept apart
 * from the list, so tags survive a new friend list. Row clicks toggle the friend's tag when checks
 * are enabled, then forward to the external listener. Photos load through the FriendPhotoManager
 * singleton.
 */
package com.amazon.socialplatform.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.FriendPhotoManager;
import com.amazon.socialplatform.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An adapter for displaying a list of social networking friends.
 * Can be configured to allow multiple selections via checkboxes.
 *
 */
public class FriendListAdapter extends BaseAdapter implements SectionIndexer {
    private static final String TAG = FriendListAdapter.class.getSimpleName();
    private final Activity mActivity;
    private List<BaseFacebookUser> mFriends;
    /**
     * Membership relies on BaseFacebookUser's equals and hashCode.
     */
    private Set<BaseFacebookUser> mTaggedFriends;
    private View.OnClickListener mOnClickListener;
    private boolean mIsCheckEnabled;
    /**
     * Lowercase search text to highlight. It is set only by setFriends(List, String) and stays in
     * effect across later setFriends(List) calls.
     */
    private String mPrefix;

    /**
     * Parallel with mSectionIndices: entry k here is a first character, and entry k there is the
     * position of the first friend in that run.
     */
    private List<String> mSections;
    private List<Integer> mSectionIndices;


    public FriendListAdapter(Activity activity) {
        mActivity = activity;
        mFriends = new ArrayList<BaseFacebookUser>();
        mTaggedFriends = new HashSet<BaseFacebookUser>();
        mSections = new ArrayList<String>();
        mSectionIndices = new ArrayList<Integer>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rootView = convertView;
        BaseFacebookUser friend;

        if (rootView == null) {
            rootView = mActivity.getLayoutInflater().inflate(
                    R.layout.friend_suggestion_item, null);
        } else {
            // The recycled row's tag still holds the friend it last showed; that friend is taken
            // off the photo queue before the row is rebound.
            friend = (BaseFacebookUser) rootView.getTag();
            FriendPhotoManager.getInstance(mActivity).removeFromQueue(friend);
            // Reset the recycled image to make place for new image load
            ImageView friendPhotoView = (ImageView) rootView
                    .findViewById(R.id.friend_photo);
            friendPhotoView.setImageBitmap(null);
        }

        friend = (BaseFacebookUser) getItem(position);

        // Enable the item to be clickable
        rootView.setTag(friend);
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is toggled before the external listener runs, so that listener sees the
                // updated tagged state.
                if (mIsCheckEnabled)
                {
                    setCheckedItem(v);
                }
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });

        TextView nameView = (TextView) rootView.findViewById(R.id.friend_name);

        String name = friend.getName();
        int index;
        // mPrefix is already lowercase, so the match ignores case. For example, name "Maria" with
        // prefix "ar" gives index 1, and characters 1 to 3 ("ar") are bolded and coloured white.
        if (!TextUtils.isEmpty(mPrefix) && (index = name.toLowerCase().indexOf(mPrefix)) > -1) {
            SpannableString string = new SpannableString(name);
            StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
            string.setSpan(boldStyle, index, index + mPrefix.length(), 0);

            ForegroundColorSpan highlight = new ForegroundColorSpan(Color.WHITE);
            string.setSpan(highlight, index, index + mPrefix.length(), 0);
            nameView.setText(string);
        }
        else {
            nameView.setText(name);
        }

        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.friend_check);
        if (mIsCheckEnabled)
        {
            // Set on every bind because a recycled row may still show another friend's check.
            checkBox.setChecked(mTaggedFriends.contains(friend));
            checkBox.setVisibility(View.VISIBLE);
        }
        else
        {
            checkBox.setVisibility(View.GONE);
        }

        ImageView friendPhotoView = (ImageView) rootView
                .findViewById(R.id.friend_photo);
        FriendPhotoManager.getInstance(mActivity).loadPhoto(friend,
                friendPhotoView);
        return rootView;
    }

    public void setCheckEnabled(boolean isEnabled)
    {
        mIsCheckEnabled = isEnabled;
    }

    @Override
    public long getItemId(int position) {
        return mFriends.get(position).getRawContactId();
    }

    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
    }

    @Override
    public int getCount() {
        return mFriends == null ? 0 : mFriends.size();
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setFriends(List<BaseFacebookUser> friends, String prefix){
        // prefix must not be null, since it is lowercased here.
        mPrefix = prefix.toLowerCase();
        setFriends(friends);
    }

    public void setFriends(List<BaseFacebookUser> friends) {
        mFriends = friends;

        mSections.clear();
        mSectionIndices.clear();

        // Sections come from runs of equal first characters in list order, compared
        // case-sensitively, so one section per letter needs the list sorted by name. For example,
        // Ann, Bob, Bea, Cal gives sections A, B, C starting at positions 0, 1 and 3. A null or
        // empty list leaves no sections.
        if(friends != null && !friends.isEmpty()) {
            char lastFirstChar = mFriends.get(0).getName().charAt(0);
            mSections.add(Character.toString(lastFirstChar));
            mSectionIndices.add(0);
            for (int i = 1; i < mFriends.size(); i++) {
                Log.d(TAG, "Setting friend: " + mFriends.get(i));
                char firstChar = mFriends.get(i).getName().charAt(0);
                if (firstChar != lastFirstChar) {
                    Log.d(TAG, "New section: " + i);
                    mSections.add(Character.toString(firstChar));
                    mSectionIndices.add(i);
                    lastFirstChar = firstChar;
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isTagged(BaseFacebookUser friend) {
        return mTaggedFriends.contains(friend);
    }

    public void addTaggedFriend(BaseFacebookUser friend) {
        mTaggedFriends.add(friend);
    }

    public void removeTaggedFriend(BaseFacebookUser friend){
        mTaggedFriends.remove(friend);
    }

    public void setTaggedFriends(Collection<BaseFacebookUser> friends) {
        mTaggedFriends.clear();
        mTaggedFriends.addAll(friends);
    }

    public ArrayList<BaseFacebookUser> getTaggedFriends() {
        // Returns a copy, so changing the returned list leaves the tagged set unchanged.
        return new ArrayList<BaseFacebookUser>(mTaggedFriends);
    }

    private void toggleItemCheck(BaseFacebookUser friend)
    {
        if (!mTaggedFriends.contains(friend)) {
            mTaggedFriends.add(friend);
        }
        else
        {
            mTaggedFriends.remove(friend);
        }
    }

    private void setCheckedItem(View v) {

        Object tag = v.getTag();
        if(tag != null && tag instanceof BaseFacebookUser)
        {
            BaseFacebookUser friend = (BaseFacebookUser)tag;
            toggleItemCheck(friend);

            CheckBox cb = (CheckBox) v.findViewById(R.id.friend_check);
            // Updates the checkbox directly, so the row shows the toggle without a rebind.
            cb.setChecked(mTaggedFriends.contains(friend));
        }
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(int i) {
       // i must be below the section count; an empty list has no sections.
       return mSectionIndices.get(i);
    }

    @Override
    public int getSectionForPosition(int i) {
        int section = 0;
        // Scans from the last section down to section 1 for the first start position at or before
        // i, returning section 0 if none matches. With starts 0, 1, 3, position 2 stops at index 1
        // and returns section 1.
        for (int index = mSectionIndices.size() - 1; index > 0; index--) {
            if (mSectionIndices.get(index) <= i) {
                section = index;
                break;
            }
        }
        return section;
    }

}
