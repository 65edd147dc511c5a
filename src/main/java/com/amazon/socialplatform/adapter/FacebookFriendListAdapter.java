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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows friends grouped into sections by the first character of their names, for fast scrolling.
 * The tagged set is kept apart from the shown list.
 */
public class FacebookFriendListAdapter extends BaseAdapter implements SectionIndexer {
    private static final String LOG_TAG = FacebookFriendListAdapter.class.getName();

    private final Activity mActivity;
    private String mPrefix;
    private List<BaseFacebookUser> mFriends;
    private Set<BaseFacebookUser> mTaggedFriends;
    private OnClickListener mOnClickListener;
    private List<String> mSections;
    private List<Integer> mSectionIndices;

    public FacebookFriendListAdapter(Activity activity) {
        mActivity = activity;
        mFriends = new ArrayList<BaseFacebookUser>();
        mTaggedFriends = new HashSet<BaseFacebookUser>();
        mSections = new ArrayList<String>();
        mSectionIndices = new ArrayList<Integer>();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rootView;
        if (convertView == null) {
            rootView = mActivity.getLayoutInflater().inflate(R.layout.friend_suggestion_item, null);
        } else {
            rootView = convertView;
        }

        // There are no additional data to be updated.
        final BaseFacebookUser friend = (BaseFacebookUser)getItem(position);
        rootView.setTag(friend);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        });

        // Updates the text view that displays the name of the friend.
        TextView textRootView = (TextView)rootView.findViewById(R.id.suggestion_name);

        final String friendName = friend.getName();
        // A value of -1 means no highlight. The prefix is already lower case, so matching ignores
        // case. For example, prefix "jo" in "Mary Johnson" gives index 5 and bolds "Jo".
        final int indexOfPrefix = TextUtils.isEmpty(mPrefix) ? -1 : friendName.toLowerCase().indexOf(mPrefix);

        if (TextUtils.isEmpty(mPrefix) || indexOfPrefix <= -1) {
            textRootView.setText(friendName);
        } else {
            SpannableString spanString = new SpannableString(friendName);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), indexOfPrefix,
                    indexOfPrefix + mPrefix.length(), 0);
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), indexOfPrefix,
                    indexOfPrefix + mPrefix.length(), 0);
            textRootView.setText(spanString);
        }

        return rootView;
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public long getItemId(int position) {
        // The raw contact id serves as the row id.
        return mFriends.get(position).getRawContactId();
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public Object getItem(int position) {
        return mFriends.get(position);
    }

    /**
     * {@inheritdoc}
     */
    @Override
    public int getCount() {
        // setFriends accepts null, and a null list shows as empty.
        return null == mFriends ? 0 : mFriends.size();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Sets the friend to be shown.
     *
     * @param friends A list of friends to be shown.
     * @param lowerCasePrefix A prefix, matched in lower case. If not null or empty, the prefix will be highlighted in each friend's name.
     */
    public void setFriends(final List<BaseFacebookUser> friends, final String lowerCasePrefix) {
        // Lower-cased here so callers may pass any case.
        mPrefix = lowerCasePrefix == null ? null : lowerCasePrefix.toLowerCase();
        setFriends(friends);
    }

    public void setFriends(final List<BaseFacebookUser> friends) {
        mFriends = friends;

        // Sections are rebuilt from scratch on every call. An empty or null list leaves none.
        mSections.clear();
        mSectionIndices.clear();
        if (friends != null && !friends.isEmpty()) {
            // Every name must be non-empty, or charAt(0) throws. A new section starts whenever the
            // first character differs from the previous row's, so the list should be sorted. For
            // example, "Ann, Amy, Bob, Al" gives sections A, B, A at positions 0, 2, 3. The
            // comparison is case-sensitive.
            char lastSection = mFriends.get(0).getName().charAt(0);
            mSections.add(Character.toString(lastSection));
            mSectionIndices.add(0);

            for (int i = 1; i < mFriends.size(); i++) {
                Log.d(LOG_TAG, "Setting friend: " + mFriends.get(i));

                final char section = mFriends.get(i).getName().charAt(0);
                if (section != lastSection) {
                    Log.d(LOG_TAG, "New section: " + i);
                    mSections.add(Character.toString(section));
                    mSectionIndices.add(i);

                    lastSection = section;
                }
            }
        }

        // Notified last so the list reads the new sections together with the new rows.
        notifyDataSetChanged();
    }

    public boolean isTagged(final BaseFacebookUser friend) {
        return mTaggedFriends.contains(friend);
    }

    public void addTaggedFriend(final BaseFacebookUser friend) {
        mTaggedFriends.add(friend);
    }

    public void removeTaggedFriend(final BaseFacebookUser friend) {
        mTaggedFriends.remove(friend);
    }

    public void setTaggedFriends(final Collection<BaseFacebookUser> taggedFriends) {
        mTaggedFriends.clear();
        // A null collection throws here. Each friend is held once, as decided by the friend's
        // equals and hashCode.
        mTaggedFriends.addAll(taggedFriends);
    }

    public ArrayList<BaseFacebookUser> getTaggedFriends() {
        // Returns a copy, so changing it leaves the tagged set alone. The order is unspecified.
        return new ArrayList<BaseFacebookUser>(mTaggedFriends);
    }

    /**
     * Returns a list of all the Section that is in the current show set of friends.
     *
     * @return A list of first name of friend to be grouped together.
     */
    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    /**
     * Returns the starting index in the list for the section.
     *
     * @param sectionIndex The index of the section.
     * @return The starting index in the list for the section.
     */
    @Override
    public int getPositionForSection(final int sectionIndex) {
        // sectionIndex must be below the number of sections, or get throws.
        return mSectionIndices.get(sectionIndex);
    }

    /**
     * Returns the index of the section that holds an index in the list.
     *
     * @param position The index of an item in the list.
     * @return The index of the section that holds it.
     */
    @Override
    public int getSectionForPosition(final int position) {
        for (int section = mSectionIndices.size() - 1; section > 0; section--) {
            if (mSectionIndices.get(section) <= position) {
                return section;
            }
        }
        return 0;
    }
}
