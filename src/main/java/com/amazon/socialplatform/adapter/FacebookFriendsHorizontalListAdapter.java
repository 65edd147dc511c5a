/*
 * Feeds a horizontal RecyclerView of friend tiles and keeps their profile pictures in an image
 * cache sized to what is on screen. A scroll listener, CachingPolicy, computes a window of
 * positions around the visible items. In one cache transaction it asks the cache to make those
 * images available and moves images that left the window to the downloaded state. Binding a tile
 * reads its picture from the cache; on a miss it requests the image and hides the picture, and
 * when the cache later reports that image as available, onSicsImageChanged maps its URL back to a
 * friend and rebinds that row. setFriends swaps in data on the main thread, and hit and miss
 * counts are kept for metrics.
 */
package com.amazon.socialplatform.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.sau.IObjectPool;
import com.amazon.sau.IndexRange;
import com.amazon.sau.UnboundedObjectPool;
import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.ISicsObserver;
import com.amazon.sics.SicsError;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.utils.SicsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookFriendsHorizontalListAdapter extends RecyclerView.Adapter<FacebookFriendsHorizontalListAdapter.ViewHolder>
        implements ISicsObserver {

    private static final String TAG = FacebookFriendsHorizontalListAdapter.class.getName();
    private static final String METRIC_SOURCE = FacebookFriendsHorizontalListAdapter.class.getSimpleName();
    private static final boolean DEBUG_CACHE = false;
    private final ISicsCache mISicsCache;
    private final Handler mMainThreadHandler;
    private final LinearLayoutManager mLayoutManager;
    /**
     * Number of items whose images are kept available around the visible center, read from a
     * resource integer.
     */
    private final int mAvailableCacheSize;
    private List<BaseFacebookUser> mFriends = new ArrayList<BaseFacebookUser>();
    /**
     * Maps picture URL to friend so an image reported by the cache can be traced back to its row;
     * keys are compared with the filename of the cache's file identifier.
     */
    private Map<String, BaseFacebookUser> mPhotoUrlToFriendsMap = new HashMap<String, BaseFacebookUser>();
    private View.OnClickListener mChildOnClickListener;
    private Map<ISicsImage, Long> mDebugTimingMap;

    /**
     * Bind-time cache statistics gathered since the last call to emitAndResetCacheHitMetrics.
     */
    private int mCacheHits = 0;
    private int mCacheMisses = 0;

    public FacebookFriendsHorizontalListAdapter(Context ctx, final ISicsCache isicsCache, final Handler mainThreadHandler,
            final RecyclerView recyclerView, final LinearLayoutManager layoutManager) {
        mISicsCache = isicsCache;
        // Registering as observer routes onSicsReady and onSicsImageChanged to this adapter from
        // construction on.
        mISicsCache.registerObserver(this);
        mMainThreadHandler = mainThreadHandler;
        // The listener replaces any scroll listener already on the RecyclerView and reads the
        // layout manager through this adapter each time it runs.
        recyclerView.setOnScrollListener(new CachingPolicy());
        mLayoutManager = layoutManager;
        mAvailableCacheSize = ctx.getResources().getInteger(R.integer.sics_available_cache_size);
    }

    /**
     * Keeps cache state in step with scrolling: it remembers the last visible and available ranges
     * and on each scroll issues only the difference between old and new. Temporary ranges are
     * drawn from and returned to a pool rather than allocated on every scroll event.
     */
    private class CachingPolicy extends RecyclerView.OnScrollListener {
        /**
         * Items this many positions beyond the previous window are also moved to downloaded, so
         * images left just outside it are caught.
         */
        private static final int EXTENDED_EVICTION_RANGE = 8;
        private final FacebookFriendsHorizontalListAdapter mAdapter;
        private IndexRange mPreviousAvailableRange;
        private IndexRange mPreviousVisibleRange;
        private final IObjectPool<IndexRange> mIndexRangePool;

        CachingPolicy() {
            mAdapter = FacebookFriendsHorizontalListAdapter.this;
            mPreviousAvailableRange = new IndexRange();
            mPreviousVisibleRange = new IndexRange();
            mIndexRangePool = new UnboundedObjectPool<IndexRange>(new IObjectPool.IFactory<IndexRange>() {
                @Override
                public IndexRange create() {
                    return new IndexRange();
                }

                @Override
                public IndexRange[] createArray(int size) {
                    return new IndexRange[size];
                }

                @Override
                public void destroy(IndexRange indexRange) {
                    // noop
                }
            });
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Nothing is computed before the cache is ready or after it shuts down, and the
            // previous ranges stay as they were.
            if (!mAdapter.mISicsCache.isReady() || mAdapter.mISicsCache.isShutdown()) {
                return;
            }
            final int visibleRangeStart = mAdapter.mLayoutManager.findFirstVisibleItemPosition();
            // The layout's last visible position is inclusive; the range's end is exclusive.
            final int lastVisible = mAdapter.mLayoutManager.findLastVisibleItemPosition();
            // Keeping NO_POSITION as the end leaves the range at (-1, -1) rather than (-1, 0).
            final int visibleRangeEnd = lastVisible == RecyclerView.NO_POSITION ? lastVisible : lastVisible + 1;
            final IndexRange visibleRange = new IndexRange(visibleRangeStart, visibleRangeEnd);
            if (visibleRange.isEmpty()) {
                // With nothing laid out yet, the first items up to the cache size are treated as
                // visible, e.g. 0..12 for a cache size of 20 and 12 items.
                final int numItems = Math.min(mAdapter.mAvailableCacheSize, mAdapter.getItemCount());
                visibleRange.set(0, numItems);
            }
            // Scroll events that leave the visible items unchanged do no cache work; a range
            // reaching past the current item count, as when the list has just shrunk, is skipped
            // too.
            if (visibleRange.equals(mPreviousVisibleRange) || visibleRange.getEnd() > mAdapter.getItemCount()) {
                return;
            }
            final int numItems = mAdapter.getItemCount();
            // determine the new available window and the ranges to load and evict
            int availableStart = Math.max(0, visibleRange.getCenter() - mAdapter.mAvailableCacheSize / 2);
            int availableEnd = Math.min(numItems, availableStart + mAdapter.mAvailableCacheSize);
            IndexRange availableRange = mIndexRangePool.obtain();
            availableRange.set(availableStart, availableEnd);
            IndexRange targetAvailableLeft = mIndexRangePool.obtain();
            IndexRange targetAvailableRight = mIndexRangePool.obtain();
            // Parts of the new window before and after the visible range; visible items are
            // handled by their own ranges below.
            availableRange.except(visibleRange, targetAvailableLeft, targetAvailableRight);

            IndexRange visibleLoadLeft = mIndexRangePool.obtain();
            IndexRange visibleLoadRight = mIndexRangePool.obtain();
            // Newly visible items are those that were not visible on the previous event.
            visibleRange.except(mPreviousVisibleRange, visibleLoadLeft, visibleLoadRight);
            IndexRange availableLoadLeftLeft = mIndexRangePool.obtain();
            IndexRange availableLoadLeftRight = mIndexRangePool.obtain();
            // Window items outside the visible range that were also outside the previous window
            // still need loading.
            targetAvailableLeft.except(mPreviousAvailableRange, availableLoadLeftLeft, availableLoadLeftRight);
            IndexRange availableLoadRightLeft = mIndexRangePool.obtain();
            IndexRange availableLoadRightRight = mIndexRangePool.obtain();
            targetAvailableRight.except(mPreviousAvailableRange, availableLoadRightLeft, availableLoadRightRight);
            IndexRange availableEvictLeft = mIndexRangePool.obtain();
            IndexRange availableEvictRight = mIndexRangePool.obtain();
            // The old window is widened by EXTENDED_EVICTION_RANGE on each side before the new
            // window is taken out: with 100 items, an old window of 3..23 and a new one of 10..30,
            // the widened 0..31 leaves 0..10 and 30..31 to evict.
            mPreviousAvailableRange.set(Math.max(0, mPreviousAvailableRange.getStart() - EXTENDED_EVICTION_RANGE),
                    Math.min(numItems, mPreviousAvailableRange.getEnd() + EXTENDED_EVICTION_RANGE));
            mPreviousAvailableRange.except(availableRange, availableEvictLeft, availableEvictRight);
            // The split parts of the new window are no longer needed once the load ranges are
            // derived from them.
            mIndexRangePool.release(targetAvailableLeft);
            mIndexRangePool.release(targetAvailableRight);
            try {
                // All evictions and loads go through one transaction, evictions first; a
                // SicsException only writes a log line, and the previous ranges are still replaced
                // below.
                mAdapter.mISicsCache.startTransaction("updateWindow()");
                // remove from available:
                makeDownloaded(availableEvictLeft);
                makeDownloaded(availableEvictRight);
                mIndexRangePool.release(availableEvictLeft);
                mIndexRangePool.release(availableEvictRight);
                // add to available AND visible:
                makeAvailable(visibleLoadLeft);
                makeAvailable(visibleLoadRight);
                mIndexRangePool.release(visibleLoadLeft);
                mIndexRangePool.release(visibleLoadRight);
                // add to available:
                makeAvailable(availableLoadLeftLeft);
                makeAvailable(availableLoadLeftRight);
                makeAvailable(availableLoadRightLeft);
                makeAvailable(availableLoadRightRight);
                mAdapter.mISicsCache.commitTransaction();
            } catch (final SicsException ex) {
                Log.e(TAG, "Error while updating window");
            }
            mIndexRangePool.release(availableLoadLeftLeft);
            mIndexRangePool.release(availableLoadLeftRight);
            mIndexRangePool.release(availableLoadRightLeft);
            mIndexRangePool.release(availableLoadRightRight);
            // and update
            mPreviousVisibleRange.set(visibleRange);
            mPreviousAvailableRange.set(availableRange);
            mIndexRangePool.release(visibleRange);
            mIndexRangePool.release(availableRange);
        }

        /**
         * Builds one slot per index in the range; slots stay null past the current item count,
         * where no file identifier is produced, or after a SicsException stops the loop early.
         */
        private ISicsImage[] getWindowContent(IndexRange indexRange) {
            final int windowStart = indexRange.getStart();
            final int windowEnd = indexRange.getEnd();
            final ISicsImage[] result = new ISicsImage[windowEnd - windowStart];
            try {
                for (int i = windowStart; i < windowEnd && i < mAdapter.getItemCount(); ++i) {
                    // The identifier uses the same URL and 0L as in onBindViewHolder, so both look
                    // up the same cache entry.
                    final IFileIdentifier fileIdentifier = FileIdentifiers.valueOf(
                            mAdapter.mFriends.get(i).getPictureUrl(), 0L);
                    if (fileIdentifier != null) {
                        final ISicsImage image = mAdapter.mISicsCache.get(fileIdentifier);
                        result[i - windowStart] = image;
                    }
                }
            } catch (final SicsException ex) {
                Log.e(TAG, "Error determining window contents");
            }
            return result;
        }

        private void makeAvailable(IndexRange indexRange) {
            SicsManager.makeAvailable(mISicsCache, getWindowContent(indexRange));
        }

        private void makeDownloaded(IndexRange indexRange) {
            SicsManager.download(mISicsCache, getWindowContent(indexRange));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.social_square, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Holds a tile's views and the friend last bound to it; onBindViewHolder tags the tile's root
     * view with this holder so click handlers can read mCurrentFriend.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mFirstNameView;
        public TextView mLastNameView;
        public TextView mFullNameView;
        public ImageView mPictureView;
        public View mLayout;
        public BaseFacebookUser mCurrentFriend;
        public ViewHolder(View v) {
            super(v);
            mLayout = v;
            mPictureView = (ImageView) v.findViewById(com.amazon.socialplatform.R.id.friend_photo);
            mFirstNameView = (TextView) v.findViewById(com.amazon.socialplatform.R.id.friend_first_name);
            mLastNameView = (TextView) v.findViewById(com.amazon.socialplatform.R.id.friend_last_name);
            mFullNameView = (TextView) v.findViewById(com.amazon.socialplatform.R.id.friend_full_name);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every tile gets the same listener, which finds the friend through the holder tag set at
        // the end of this method.
        holder.mLayout.setOnClickListener(mChildOnClickListener);
        holder.mCurrentFriend = mFriends.get(position);
        final String friendFirstName = holder.mCurrentFriend.getFirstName();
        if (!TextUtils.isEmpty(friendFirstName)) {
            holder.mFirstNameView.setText(friendFirstName);
            holder.mFirstNameView.setVisibility(View.VISIBLE);
        } else {
            holder.mFirstNameView.setText("");
            holder.mFirstNameView.setVisibility(View.GONE);
        }

        final String friendLastName = holder.mCurrentFriend.getLastName();
        if (!TextUtils.isEmpty(friendLastName)) {
            holder.mLastNameView.setText(friendLastName);
            holder.mLastNameView.setVisibility(View.VISIBLE);
        } else {
            holder.mLastNameView.setText("");
            holder.mLastNameView.setVisibility(View.GONE);
        }

        // The full name shows only when both first and last names are empty, so a tile shows
        // either the split name or the full name, never both.
        if (TextUtils.isEmpty(friendFirstName) && TextUtils.isEmpty(friendLastName)) {
            final String friendFullName = holder.mCurrentFriend.getName();
            if (!TextUtils.isEmpty(friendFullName)) {
                holder.mFullNameView.setText(friendFullName);
                holder.mFullNameView.setVisibility(View.VISIBLE);
            } else {
                holder.mFullNameView.setText("");
                holder.mFullNameView.setVisibility(View.GONE);
                Log.w(TAG, "A Facebook friend doesn't have any name information");
            }
        } else {
            holder.mFullNameView.setText("");
            holder.mFullNameView.setVisibility(View.GONE);
        }
        IFileIdentifier newImageIdentifier = FileIdentifiers.valueOf(holder.mCurrentFriend.getPictureUrl(), 0L);
        try {
            Drawable drawable = null;
            // When the cache is not ready the drawable stays null and the picture is cleared;
            // onSicsReady later rebinds every row.
            if (mISicsCache.isReady()) {
                ISicsImage image = mISicsCache.get(newImageIdentifier);
                drawable = image.getDrawable();
                if (null == drawable) {
                    Log.v(TAG, "Image cache miss");
                    mCacheMisses++;
                    // Both counters are flushed whenever either reaches Integer.MAX_VALUE, so
                    // neither can wrap around.
                    if (mCacheMisses == Integer.MAX_VALUE) {
                        emitAndResetCacheHitMetrics();
                    }
                    // A miss requests the image and hides the view with INVISIBLE, which keeps its
                    // space so the tile does not change size; when the image becomes available,
                    // onSicsImageChanged rebinds this position.
                    SicsManager.makeAvailable(mISicsCache, image);
                    holder.mPictureView.setVisibility(View.INVISIBLE);
                } else {
                    mCacheHits++;
                    if (mCacheHits == Integer.MAX_VALUE) {
                        emitAndResetCacheHitMetrics();
                    }
                    holder.mPictureView.setVisibility(View.VISIBLE);
                }
            } else {
                Log.v(TAG, "Image cache isn't ready");
            }
            // Also runs when the cache is not ready, clearing any picture left from a recycled
            // tile.
            holder.mPictureView.setImageDrawable(drawable);
        } catch (final SicsException ex) {
            Log.w(TAG, "Caught exception while making image loading request", ex);
        }
        holder.mLayout.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return mFriends == null ? 0 : mFriends.size();
    }

    public void setChildOnClickListener(View.OnClickListener childOnClickListener) {
        mChildOnClickListener = childOnClickListener;
        notifyDataSetChanged();
    }

    public void setFriends(final List<BaseFacebookUser> friends, final Map<String, BaseFacebookUser> photoToFriendMap) {
        // The lists are changed and observers notified through the main-thread handler, so callers
        // on other threads never change the data while the RecyclerView reads it; the given
        // collections are copied into the adapter's own.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setFriends(...)");
                mFriends.clear();
                mFriends.addAll(friends);
                mPhotoUrlToFriendsMap.clear();
                mPhotoUrlToFriendsMap.putAll(photoToFriendMap);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSicsImageChanged(ISicsImage iSicsImage) {
        // Only a change into Available reaches the rebind below; unchanged states and Downloaded
        // to NotLoaded return early, and other pairs break out to the final check.
        switch (iSicsImage.getImageState(SicsOperationProgress.Previous)) {
            case Available:
                switch (iSicsImage.getImageState(SicsOperationProgress.Current)) {
                    case Available:
                        // ignore
                        return;
                    case NotLoaded:
                        // should never directly transition from available to not loaded
                        Log.w(TAG, "An image became available without being downloaded?");
                        return;
                }
                break;
            case Downloaded:
                switch (iSicsImage.getImageState(SicsOperationProgress.Current)) {
                    case Downloaded:
                        // ignore
                        return;
                    case NotLoaded:
                        Log.d(TAG, "Deleted an image from the on-disk cache");
                        return;
                }
                break;
            case NotLoaded:
                switch (iSicsImage.getImageState(SicsOperationProgress.Current)) {
                    case Available:
                        // should never directly transition from not loaded to available
                        Log.w(TAG, "An image was directly deleted from the in-memory cache?");
                        break;
                    case Downloaded:
                    case NotLoaded:
                        // ignore
                        return;
                }
                break;
        }

        // For example Downloaded to Available rebinds the row whose friend has this URL, while
        // Available to Downloaded gets past the switch but fails this test.
        if (iSicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available &&
                iSicsImage.getImageState(SicsOperationProgress.Previous) != SicsImageState.Available) {
            IFileIdentifier cachedImageIdentifier = iSicsImage.getFileIdentifier();
            String cachedImageUrl = cachedImageIdentifier.getFilename();
            if (!mPhotoUrlToFriendsMap.containsKey(cachedImageUrl)) {
                Log.w(TAG, "Cache finished loading an image that isn't currently associated with a Friend");
            } else {
                BaseFacebookUser cachedImageFriend = mPhotoUrlToFriendsMap.get(cachedImageUrl);
                notifyItemChanged(mFriends.indexOf(cachedImageFriend));
            }
        }
    }

    @Override
    public void onSicsReady() {
        Log.i(TAG, "onSicsReady()");
        // Rebinding every row lets tiles bound before the cache was ready request their pictures
        // now.
        notifyDataSetChanged();
    }

    @Override
    public void onSicsError(ISicsImage iSicsImage, SicsError sicsError) {
    }

    /**
     * Records both counts and then zeros them, so each emission covers only the binds since the
     * previous one.
     */
    public void emitAndResetCacheHitMetrics() {
        AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_ImageCacheMiss", mCacheMisses);
        AmazonMetricsUtil.recordCount(METRIC_SOURCE, "FB_ImageCacheHit", mCacheHits);
        mCacheMisses = 0;
        mCacheHits = 0;
    }
}
