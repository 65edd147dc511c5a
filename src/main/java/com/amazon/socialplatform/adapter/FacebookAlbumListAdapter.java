/*
 * Renders each Album as a row with its name and a checkbox that is checked only for the album
 * whose id equals the selected id given at construction. Rows are reused through a holder stored
 * in the view tag, so view lookups happen only when a row is first inflated.
 */
package com.amazon.socialplatform.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amazon.social.types.fb.Album;
import com.amazon.socialplatform.R;

import java.util.List;

public class FacebookAlbumListAdapter extends ArrayAdapter<Album> {

    private static final String TAG = FacebookAlbumListAdapter.class.getName();

    private Context mContext;
    private int mLayoutResourceId;
    private String mSelectedAlbumId;

    public FacebookAlbumListAdapter(Context context, int layoutResourceId, List<Album> albumData, String selectedAlbumId) {
        super(context, layoutResourceId, albumData);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSelectedAlbumId = selectedAlbumId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AlbumDataHolder holder;

        if (row == null) {
            // The context must be an Activity, because its layout inflater is taken by casting.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new AlbumDataHolder();
            holder.albumName = (TextView) row.findViewById(R.id.album_name);
            holder.albumCheckbox = (CheckBox) row.findViewById(R.id.album_selection_checkbox);
            row.setTag(holder);
        } else {
            holder = (AlbumDataHolder) row.getTag();
        }

        Album albumDataItem = getItem(position);
        holder.albumName.setText(albumDataItem.getName());

        // Both branches set the checkbox because a reused row still carries the previous album's
        // state; a null selected id checks no row.
        if (albumDataItem.getId().equals(mSelectedAlbumId)) {
            holder.albumCheckbox.setChecked(true);
        } else {
            holder.albumCheckbox.setChecked(false);
        }
        return row;
    }

    /**
     * Holder for Album data item
     */
    static class AlbumDataHolder {
        TextView albumName;
        CheckBox albumCheckbox;
    }
}
