/*
 * Stand-in for the device framework's list widget: a ListView that also shows an expandable
 * adapter. Its groups are shown open, each group's row followed by its children's rows, and a tap
 * on a child row goes to the child click listener.
 */
package amazon.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

/**
 * Flattens an expandable adapter into plain list rows with every group open, in the order group 0,
 * its children, group 1 and so on; with child counts 2 and 0, rows 0 to 3 are group 0, its
 * children 0 and 1, then group 1.
 */
public class EnhancedListView extends ListView {
    private OpenGroupsAdapter mOpenGroupsAdapter;

    public EnhancedListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final ExpandableListAdapter adapter) {
        mOpenGroupsAdapter = new OpenGroupsAdapter(adapter);
        setAdapter(mOpenGroupsAdapter);
    }

    public void setOnChildClickListener(final ExpandableListView.OnChildClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {
                final int[] groupAndChild = mOpenGroupsAdapter.locate(position);
                if (groupAndChild[1] >= 0) {
                    // The listener gets null as its parent, where Android's ExpandableListView
                    // passes itself, and its return value is ignored.
                    listener.onChildClick(null, view, groupAndChild[0], groupAndChild[1], id);
                }
            }
        });
    }

    /** Every group is shown open; this tells whether the group exists. */
    public boolean expandGroup(final int groupPosition) {
        // Unlike Android's ExpandableListView.expandGroup, which gives false for a group already
        // open, this gives true for each existing group, and false before setAdapter.
        return mOpenGroupsAdapter != null && groupPosition >= 0
                && groupPosition < mOpenGroupsAdapter.mGroups.getGroupCount();
    }

    /** Lists the rows of every group and of all its children. */
    private static final class OpenGroupsAdapter extends BaseAdapter {
        private static final int GROUP_ROW = 0;
        private static final int CHILD_ROW = 1;

        private final ExpandableListAdapter mGroups;

        OpenGroupsAdapter(final ExpandableListAdapter groups) {
            mGroups = groups;
            mGroups.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        /** Returns {group, child} of a row; child is -1 for a group's own row. */
        int[] locate(final int position) {
            int row = position;
            for (int group = 0; group < mGroups.getGroupCount(); group++) {
                if (row == 0) {
                    return new int[] {group, -1};
                }
                row--;
                final int children = mGroups.getChildrenCount(group);
                if (row < children) {
                    return new int[] {group, row};
                }
                row -= children;
            }
            throw new IndexOutOfBoundsException("No row " + position);
        }

        @Override
        public int getCount() {
            int count = 0;
            for (int group = 0; group < mGroups.getGroupCount(); group++) {
                count += 1 + mGroups.getChildrenCount(group);
            }
            return count;
        }

        @Override
        public Object getItem(final int position) {
            final int[] groupAndChild = locate(position);
            return groupAndChild[1] < 0 ? mGroups.getGroup(groupAndChild[0])
                    : mGroups.getChild(groupAndChild[0], groupAndChild[1]);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(final int position) {
            return locate(position)[1] < 0 ? GROUP_ROW : CHILD_ROW;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            final int[] groupAndChild = locate(position);
            return groupAndChild[1] >= 0
                    && mGroups.isChildSelectable(groupAndChild[0], groupAndChild[1]);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final int[] groupAndChild = locate(position);
            final int group = groupAndChild[0];
            final int child = groupAndChild[1];
            if (child < 0) {
                return mGroups.getGroupView(group, true, convertView, parent);
            }
            return mGroups.getChildView(group, child, child == mGroups.getChildrenCount(group) - 1,
                    convertView, parent);
        }
    }
}
