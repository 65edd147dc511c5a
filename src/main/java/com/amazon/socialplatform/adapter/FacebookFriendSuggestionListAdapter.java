/*
 * Backs a list of friend suggestions. It holds the current friend list and draws each row with the
 * search text highlighted in the name. It also builds alphabetical sections for fast scrolling.
 * setFriends replaces the list, rebuilds the section tables from each name's first character and
 * notifies observers, so the section lookups match the list last passed in. A separate set of
 * tagged friends lives beside the list and is not cleared when the list changes; callers add,
 * remove or replace tagged entries and read back a copy.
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
 * Aids the display of a list of Facebook friend suggestions.
 */
public class FacebookFriendSuggestionListAdapter extends BaseAdapter implements SectionIndexer {
    private static final String LOG_TAG = FacebookFriendSuggestionListAdapter.class.getName();
    private final Activity mActivity;
    private List<BaseFacebookUser> mFriends;
    /**
     * First character of each run of equal leading characters, in list order; parallel to
     * mSectionIndices, so both are cleared and refilled together.
     */
    private List<String> mSections;
    /**
     * List position where each section starts, ascending, with 0 first whenever the list is
     * non-empty.
     */
    private List<Integer> mSectionIndices;
    private Set<BaseFacebookUser> mTaggedFriends;
    private View.OnClickListener mOnClickListener;
    /**
     * Lowercased search text to highlight; null or empty turns highlighting off.
     */
    private String mPrefix;

    public FacebookFriendSuggestionListAdapter(final Activity activity) {
        mActivity = activity;
        mFriends = new ArrayList<BaseFacebookUser>();
        mTaggedFriends = new HashSet<BaseFacebookUser>();
        mSections = new ArrayList<String>();
        mSectionIndices = new ArrayList<Integer>();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.friend_suggestion_item, null);
        }
        final BaseFacebookUser friend = (BaseFacebookUser) getItem(position);
        // The row is tagged with its friend so the shared click listener can find which suggestion
        // was clicked through v.getTag().
        convertView.setTag(friend);
        // The wrapper reads mOnClickListener at click time, so a listener set after rows were
        // bound still receives clicks.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(v);
                }
            }
        });
        final TextView suggestionName = (TextView) convertView.findViewById(R.id.suggestion_name);
        final String friendName = friend.getName();
        // Matching ignores case because the name is lowercased and mPrefix was lowercased in
        // setFriends; a match anywhere in the name counts, e.g. "son" in "Jackson" gives index 4
        // and characters 4 to 6 are bolded.
        int indexOfPrefix = TextUtils.isEmpty(mPrefix) ? -1 : friendName.toLowerCase().indexOf(mPrefix);
        if (!TextUtils.isEmpty(mPrefix) && indexOfPrefix > -1) {
            final SpannableString spanString = new SpannableString(friendName);
            spanString.setSpan(new StyleSpan(Typeface.BOLD), indexOfPrefix, indexOfPrefix + mPrefix.length(), 0);
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), indexOfPrefix, indexOfPrefix + mPrefix.length(),
                    0);
            suggestionName.setText(spanString);
        } else {
            suggestionName.setText(friendName);
        }
        return convertView;
    }

    @Override
    public long getItemId(final int position) {
        return mFriends.get(position).getRawContactId();
    }

    @Override
    public Object getItem(final int position) {
        return mFriends.get(position);
    }

    @Override
    public int getCount() {
        return mFriends == null ? 0 : mFriends.size();
    }

    public void setOnClickListener(final View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setFriends(final List<BaseFacebookUser> friends, final String prefix) {
        // The prefix must be non-null since it is lowercased here; it is stored before the list is
        // rebuilt so the notification redraws rows with the new highlight.
        mPrefix = prefix.toLowerCase();
        setFriends(friends);
    }

    public void setFriends(final List<BaseFacebookUser> friends) {
        mFriends = friends;
        // Sections come from comparing each name's first character with the previous one,
        // case-sensitively, so they group only when the list is sorted by name; for Ann, Amy, Bob
        // the sections are A and B starting at 0 and 2. A null or empty list leaves both tables
        // empty.
        mSections.clear();
        mSectionIndices.clear();
        if (friends != null && !friends.isEmpty()) {
            char lastSection = mFriends.get(0).getName().charAt(0);
            mSections.add(Character.toString(lastSection));
            mSectionIndices.add(0);

            for (int i = 1; i < mFriends.size(); ++i) {
                final char section = mFriends.get(i).getName().charAt(0);
                if (section != lastSection) {
                    Log.d(LOG_TAG, "New section: " + i);
                    mSections.add(Character.toString(section));
                    mSectionIndices.add(i);
                    lastSection = section;
                }
            }
        }
        notifyDataSetChanged();
    }

    public boolean isTagged(final BaseFacebookUser user) {
        return mTaggedFriends.contains(user);
    }

    public void addTaggedFriend(final BaseFacebookUser user) {
        mTaggedFriends.add(user);
    }

    public void removeTaggedFriend(final BaseFacebookUser user) {
        mTaggedFriends.remove(user);
    }

    public void setTaggedFriends(final Collection<BaseFacebookUser> taggedFriends) {
        mTaggedFriends.clear();
        mTaggedFriends.addAll(taggedFriends);
    }

    public ArrayList<BaseFacebookUser> getTaggedFriends() {
        // Returns a new list, so changes by the caller do not touch the tagged set; its order
        // follows the HashSet's iteration.
        return new ArrayList<BaseFacebookUser>(mTaggedFriends);
    }

    @Override
    public Object[] getSections() {
        return mSections.toArray();
    }

    @Override
    public int getPositionForSection(final int i) {
        return mSectionIndices.get(i);
    }

    @Override
    public int getSectionForPosition(final int i) {
        int section = 0;
        // Scans down from the last section to the first whose start is at or below the position;
        // index 0 is never tested, so positions before the second section map to 0. With starts 0
        // and 2, position 1 gives 0 and position 2 gives 1.
        for (int index = mSectionIndices.size() - 1; index > 0; index--) {
            if (mSectionIndices.get(index) <= i) {
                section = index;
                break;
            }
        }
        return section;
    }
}
