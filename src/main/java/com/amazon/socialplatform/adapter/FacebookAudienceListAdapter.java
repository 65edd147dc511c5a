/*
 * Binds a list of Audience options to rows that each show the option's name and icon. getView
 * inflates a row only when no recycled view is passed in, caches the row's image and text views in
 * a holder stored as the row's tag, and reuses that holder when the row comes back.
 */
package com.amazon.socialplatform.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.social.types.fb.Audience;
import com.amazon.socialplatform.R;

import java.util.List;

/**
 * This class defines ArrayAdapter to display Facebook audience options
 */
public class FacebookAudienceListAdapter extends ArrayAdapter<Audience> {
    private Context mContext;
    private int mLayoutResourceId;

    public FacebookAudienceListAdapter(Context context, int layoutResourceId, List<Audience> audiences) {
        super(context, layoutResourceId, audiences);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AudienceItemDataHolder holder;

        if (row == null)
        {
            // The context is cast to Activity to get its inflater, so the adapter must be built
            // with an Activity or this throws ClassCastException.
            final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Passing the parent with attachToRoot false applies the row layout's params without
            // adding the row to the list itself.
            row = inflater.inflate(mLayoutResourceId, parent, false);

            holder = new AudienceItemDataHolder();
            holder.audienceImage = (ImageView)row.findViewById(R.id.audience_image);
            holder.audienceName = (TextView)row.findViewById(R.id.audience_name);
            row.setTag(holder);
        }
        else
        {
            // A recycled row always has a holder, because the only branch that creates rows sets
            // one as its tag.
            holder = (AudienceItemDataHolder)row.getTag();
            // Drops the previous audience's bitmap before the new icon resource is applied.
            holder.audienceImage.setImageBitmap(null);
        }

        final Audience audienceItem = getItem(position);
        holder.audienceName.setText(audienceItem.getName());
        holder.audienceImage.setImageResource(audienceItem.getResourceId());

        return row;
    }


    /**
     * Caches the row's views so findViewById runs once per inflated row rather than on every bind.
     */
    static class AudienceItemDataHolder
    {
        ImageView audienceImage;
        TextView audienceName;
    }
}
