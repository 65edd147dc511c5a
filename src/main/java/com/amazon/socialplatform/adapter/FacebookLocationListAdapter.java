/*
 * Turns two caller-owned collections into the views of an expandable list: an ordered list of
 * group names and a map from each name to its rows. Group and child lookups go by position,
 * through the name, into the map. getChildView and isChildSelectable both read the row through
 * getChild. Recycled row views have their header visibility, enabled state and spinner reset on
 * every bind.
 */
package com.amazon.socialplatform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.amazon.socialplatform.R;
import com.amazon.socialplatform.adapter.FacebookLocationListItem.FacebookLocationListItemType;

import java.util.HashMap;
import java.util.List;

/**
 * Lists places by group (recent, nearby, search results). A place row can be picked; the progress
 * row shows a spinner and the not-found row only its text. The group named "DO_NOT_SHOW_HEADER"
 * shows no header. The groups and their children are the caller's own collections, read on every
 * call.
 */
public class FacebookLocationListAdapter extends BaseExpandableListAdapter {
    private static final String HIDDEN_HEADER_GROUP = "DO_NOT_SHOW_HEADER";

    private final LayoutInflater mInflater;
    private final List<String> mGroups;
    /**
     * Keyed by group name; a name with no entry is a group with no rows.
     */
    private final HashMap<String, List<FacebookLocationListItem>> mChildren;

    public FacebookLocationListAdapter(final Context context, final List<String> groups,
            final HashMap<String, List<FacebookLocationListItem>> children) {
        mInflater = LayoutInflater.from(context);
        mGroups = groups;
        mChildren = children;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // A group missing from the map reports 0 children instead of failing.
        final List<FacebookLocationListItem> children = mChildren.get(mGroups.get(groupPosition));
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // Unlike getChildrenCount, this has no guard for a group without rows, so it must only be
        // asked for positions within getChildrenCount.
        return mChildren.get(mGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so an id only holds until the lists
        // change.
        return groupPosition;
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
            final View convertView, final ViewGroup parent) {
        // A recycled row keeps whatever the last bind set, which is why each state below is set
        // both ways.
        final View row = convertView != null ? convertView
                : mInflater.inflate(R.layout.location_list_group_item, parent, false);
        final String group = mGroups.get(groupPosition);
        final TextView header = (TextView) row.findViewById(R.id.location_group_text);
        header.setText(group);
        // The hidden group's text is still set, only made invisible; every other group switches
        // the header back to visible, in case the row was recycled from a hidden group.
        header.setVisibility(HIDDEN_HEADER_GROUP.equals(group) ? View.GONE : View.VISIBLE);
        return row;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            final boolean isLastChild, final View convertView, final ViewGroup parent) {
        final View row = convertView != null ? convertView
                : mInflater.inflate(R.layout.location_list_item, parent, false);
        final FacebookLocationListItem item =
                (FacebookLocationListItem) getChild(groupPosition, childPosition);
        final TextView text = (TextView) row.findViewById(R.id.location_text);
        text.setText(item.mText);
        // Only a place can be picked; the other rows are shown as inactive.
        text.setEnabled(item.mType == FacebookLocationListItemType.TYPE_LOCATION);
        // The spinner is shown for the progress row and hidden for every other type, which also
        // undoes a recycled progress row.
        row.findViewById(android.R.id.progress).setVisibility(
                item.mType == FacebookLocationListItemType.TYPE_PROGRESS ? View.VISIBLE : View.GONE);
        return row;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        // This matches the enabled rule in getChildView, so only place rows react to a tap.
        return ((FacebookLocationListItem) getChild(groupPosition, childPosition)).mType
                == FacebookLocationListItemType.TYPE_LOCATION;
    }
}
