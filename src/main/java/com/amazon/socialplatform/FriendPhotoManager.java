package com.amazon.socialplatform;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FriendPhotoManager {
  private final String TAG = FriendPhotoManager.class.getName();
  private static FriendPhotoManager sInstance;

  public static FriendPhotoManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new FriendPhotoManager(context);
    }
    return sInstance;
  }

  /**
   * LRU Cache of bitmaps.
   */
  private final LruCache<String, Bitmap> mPhotosCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
      return bitmap.getByteCount();
    }
  };

  /**
   * Keyed by URL, so friends sharing a URL share one load. Only one ImageView is kept per URL, and
   * a later request replaces the earlier one. The loader tasks read and remove URLs on their own
   * threads, so the set is synchronized.
   */
  private final Set<String> mPendingLoads = Collections.synchronizedSet(new HashSet<String>());

  private final HashMap<String, ImageView> mPendingBitmapLoadRequests = new HashMap<String, ImageView>();
  private final Context mContext;

  private FriendPhotoManager(Context context) {
    mContext = context;
  }

  /**
   * Removes a BaseFacebookFriend from the pending queue if its there.
   * @param friend The download request to cancel
   */
  public void removeFromQueue(BaseFacebookUser friend) {
    // Removing the URL makes a task that has not started return without loading.
    if (mPendingLoads.contains(friend.getPictureUrl())) {
      mPendingLoads.remove(friend.getPictureUrl());
      mPendingBitmapLoadRequests.remove(friend.getPictureUrl());
    }
  }

  /**
   * Try to load a friend's photo. If the photo is already in the cache, it will update the
   * {@link ImageView} immediately (and synchronously). Otherwise, it will load it from the
   * raw contact's display photo in the background, and populate the {@link ImageView} when
   * the load completes.
   * 
   * @param friend The friend whose photo is loaded
   * @param imageView Optional {@link ImageView} to be populated with the photo when it's
   *        loaded
   */
  public void loadPhoto(BaseFacebookUser friend, ImageView imageView) {
    String photoUrl = friend.getPictureUrl();
    // A recycled view stops waiting for the photo it asked for before, so only this one is set.
    mPendingBitmapLoadRequests.values().remove(imageView);
    // LruCache does not accept null keys
    Bitmap bitmap = photoUrl != null ? mPhotosCache.get(photoUrl) : null;
    if (bitmap != null) {
      if (imageView != null) {
        imageView.setImageBitmap(bitmap);
      }
    } else {
      mPendingBitmapLoadRequests.put(photoUrl, imageView);

      // Only one task is started per URL; later callers just register their view.
      if (!mPendingLoads.contains(photoUrl)) {
        mPendingLoads.add(photoUrl);
        new PictureLoaderTask(friend).execute();
      }
    }
  }

  private class PictureLoaderTask extends AsyncTask<Void, Void, Bitmap> {
    private final String TAG = PictureLoaderTask.class.getName();

    public PictureLoaderTask(BaseFacebookUser facebookUser) {
      mUser = facebookUser;
    }

    private final BaseFacebookUser mUser;

    @Override
    protected void onPostExecute(Bitmap result) {
      if (result != null) {
        // The view registered last for this URL is the one that gets the bitmap.
        ImageView imageView = mPendingBitmapLoadRequests.get(mUser.getPictureUrl());
        if (imageView != null) {
          Log.d(TAG, "Now setting ImageView");
          imageView.setImageBitmap(result);
          
        }
        mPendingBitmapLoadRequests.remove(mUser.getPictureUrl());
      }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      Bitmap bitmap = null;
      boolean error = false;
      String photoUrl = mUser.getPictureUrl();
      long rawContactId = mUser.getRawContactId();

      if (TextUtils.isEmpty(photoUrl)) {
        return null;
      } else if (!mPendingLoads.contains(photoUrl)) {
        cancel(true);
        Log.d(TAG, "Cancelled loading");
        return null;
      } else {
        try {
          Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
          Uri photoUri = Uri.withAppendedPath(rawContactUri, RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
          bitmap = getDisplayPhoto(photoUri);
        } catch (IOException e) {
          Log.e(TAG, "Failed to load image", e);
          error = true;
          AmazonMetricsUtil.recordFailure(TAG, "GetFriendSmallPictureFacebookFailure");
        }
      }

      mPendingLoads.remove(photoUrl);

      if (!error && bitmap != null) {
        Log.d(TAG, "Picture loaded. Width: " + bitmap.getWidth() + " Height: " + bitmap.getHeight());
        synchronized (mPhotosCache) {
          mPhotosCache.put(photoUrl, bitmap);
        }
      } else {
        bitmap = null;
      }

      return bitmap;
    }
  }

  /**
   * A missing photo surfaces as FileNotFoundException, an IOException. decodeStream returns null
   * for undecodable data.
   */
  public Bitmap getDisplayPhoto(Uri contactUri)
      throws IOException {
    Log.d(TAG, "getDisplayPhoto");
    AssetFileDescriptor fd = null;
    try {
      ContentResolver resolver = mContext.getContentResolver();
      fd = resolver.openAssetFileDescriptor(contactUri, "r");
      return BitmapFactory.decodeStream(fd.createInputStream());
    } finally {
      if (fd != null) {
        fd.close();
      }
    }
  }
}
