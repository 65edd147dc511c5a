/*
 * Lets the user pick a Facebook album. It lists albums fetched in the background, checks the album
 * whose id arrived in the SELECTED_ALBUM_ID extra, and on a tap returns that album's id and name
 * with RESULT_OK. While the fetch runs, the heading shows placeholder text, the icon is hidden and
 * the progress bar is visible; the fetch listener undoes all three. Cancel finishes without
 * setting a result, so the caller sees the default cancelled result.
 */
package com.amazon.socialplatform.activities;

import amazon.widget.EnhancedListView;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.social.types.fb.Album;
import com.amazon.socialplatform.BaseActivity;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.adapter.FacebookAlbumListAdapter;
import com.amazon.socialplatform.tasks.FacebookFetchAlbumsTask;

import java.util.ArrayList;
import java.util.List;

public class FacebookAlbumSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String SELECTED_ALBUM_ID = "SelectedAlbumIdKey";
    public static final String SELECTED_ALBUM_NAME = "FacebookAlbumName";
    private static String TAG = FacebookAlbumSelectorActivity.class.getSimpleName();

    /**
     * Backing list handed to the adapter. ArrayAdapter keeps the list it is given, so the
     * adapter's clear and addAll change this list, and onItemClick reads the tapped album from it.
     */
    private List<Album> mFacebookAlbumList = new ArrayList<Album>();

    private FacebookAlbumListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_album_selector);
        initialize();
    }

    private void initialize() {
        TextView mainHeadingText = (TextView) findViewById(android.R.id.title);
        // Placeholder title until the albums have been fetched
        mainHeadingText.setText(R.string.fb_getting_albums);

        ImageView mainHeadingImage = (ImageView) findViewById(R.id.share_title_icon);

        if(mainHeadingImage != null) {
            mainHeadingImage.setImageResource(R.drawable.ic_unifiedshare_facebook_amazon_dark);
            // The icon is set now but stays hidden until the fetch listener makes it visible.
            mainHeadingImage.setVisibility(View.GONE);
        }

        // May be null when the caller passes no selection; then no row is checked.
        String selectedAlbumId = getIntent().getStringExtra(SELECTED_ALBUM_ID);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EnhancedListView list = (EnhancedListView) findViewById(R.id.list);
        mAdapter = new FacebookAlbumListAdapter(this,R.layout.facebook_album_listitem,mFacebookAlbumList,selectedAlbumId);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.share_title_progress);

        if(progressBar!=null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        new FacebookFetchAlbumsTask(this, new FacebookFetchAlbumsTask.Listener() {
            @Override
            public void onAlbumsFetched(List<Album> albumList) {


                ProgressBar progressBar = (ProgressBar) findViewById(R.id.share_title_progress);

                if(progressBar!=null) {
                    progressBar.setVisibility(View.GONE);
                }

                ImageView mainHeadingImage = (ImageView) findViewById(R.id.share_title_icon);
                if(mainHeadingImage != null) {
                    mainHeadingImage.setVisibility(View.VISIBLE);
                }

                TextView mainHeadingText = (TextView) findViewById(android.R.id.title);
                // Restores the activity's own title over the placeholder, whether or not the fetch
                // succeeded.
                mainHeadingText.setText(getTitle());

                // A failed fetch (null) has stopped the progress and leaves the list as it is.
                if (albumList == null) {
                    return;
                }

                // Clearing first means a repeated delivery replaces the albums instead of
                // appending duplicates.
                mAdapter.clear();
                mAdapter.addAll(albumList);
                mAdapter.notifyDataSetChanged();

            }
        }).execute();

        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.requestFocus();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int albumListIndex, long id) {
        Intent returnIntent = new Intent();
        // The position indexes the same list the adapter shows, so the returned id and name belong
        // to the tapped row.
        returnIntent.putExtra(SELECTED_ALBUM_ID,mFacebookAlbumList.get(albumListIndex).getId());
        returnIntent.putExtra(SELECTED_ALBUM_NAME,mFacebookAlbumList.get(albumListIndex).getName());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

}
