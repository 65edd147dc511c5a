package com.amazon.socialplatform.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsCaches;
import com.amazon.sics.SicsConfigs;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsLogLevel;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.socialplatform.R;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers around one SICS image cache. Every operation first checks isReady. When the cache
 * isn't ready or a SicsException occurs, it logs and returns false, null or an empty set instead
 * of throwing.
 */
public class SicsManager {

    public static final boolean DEBUG_CACHE = false;

    private static final String TAG = SicsManager.class.getName();

    /**
     * Name of the SICS cache
     */
    private static final String CACHE_NAME = "FriendPickerSicsCache";

    /**
     * Constant string value used to organize transactions during cache operations
     */
    private static final String CACHE_TRANSACTION_NAME_DOWNLOAD = "Download";

    /**
     * Constant string value used to organize transactions during cache operations
     */
    private static final String CACHE_TRANSACTION_NAME_MAKE_AVAILABLE = "MakeAvailable";

    /**
     * Constant string value used to organize transactions during cache operations
     */
    private static final String CACHE_TRANSACTION_NAME_EVICT = "Evict";

    /**
     * Constant string value used to organize transactions during cache operations
     */
    private static final String CACHE_TRANSACTION_NAME_DELETE = "Delete";

    /**
     * Constant string value used to organize transactions during cache operations
     */
    private static final String CACHE_TRANSACTION_NAME_CLEAR = "ClearCache";

    /**
     * Class is only used for utility functions and cannot be instantiated
     */
    private SicsManager() {
    }

    /**
     * @param context Valid ApplicationContext reference
     * @return a valid ISicsCache object or if errors are encountered, null
     */
    public static ISicsCache getISicsCache(final Context context) {
        final Resources resources = context.getResources();
        final SicsConfigs.Builder builder;

        // Cache sizes come from integer resources. The maximum image size uses
        // getDimensionPixelSize, so the dimension is converted to whole pixels for the device
        // density.
        builder = new SicsConfigs.Builder(context, CACHE_NAME, resources.getInteger(R.integer.sics_download_cache_size),
                resources.getInteger(R.integer.sics_available_cache_size),
                resources.getDimensionPixelSize(R.dimen.sics_max_image_width),
                resources.getDimensionPixelSize(R.dimen.sics_max_image_height));
        builder.setLogLevel(SicsLogLevel.Warning);

        // Stays null if creation fails, so callers must check the result before use.
        ISicsCache localISicsCache = null;
        try {
            localISicsCache = SicsCaches.createCache(builder.build());
        } catch (final SicsException ex) {
            Log.w(TAG, "Caught SicsException while trying to initialize the image cache", ex);
        }

        return localISicsCache;
    }

    /**
     * @param cache Required, non-null ISicsCache reference
     * @return true if the cache was successfully purged, false otherwise
     */
    public static boolean evictAll(final ISicsCache cache) {
        boolean cacheCleared = false;
        if (!cache.isReady()) {
            Log.i(TAG, "cache isn't ready");
        } else {
            try {
                // Both queries and all state requests run inside one transaction, so the demotions
                // are committed together.
                cache.startTransaction(CACHE_TRANSACTION_NAME_CLEAR);
                // Pending requests are covered as well as current ones, so no image is left headed
                // for Available.
                for (final ISicsImage imageInUse : cache
                        .query(SicsOperationProgress.Pending, SicsImageState.Available)) {
                    imageInUse.requestImageState(SicsImageState.Downloaded);
                }

                for (final ISicsImage imageInUse : cache
                        .query(SicsOperationProgress.Current, SicsImageState.Available)) {
                    imageInUse.requestImageState(SicsImageState.Downloaded);
                }
                cache.commitTransaction();

                // Runs only after a successful commit. A SicsException anywhere above skips it and
                // leaves the result false.
                cache.trimMemory();
                cacheCleared = true;
            } catch (final SicsException ex) {
                Log.w(TAG, "Caught an exception while attempting to clear the cache", ex);
            }

        }
        return cacheCleared;
    }

    /**
     * @param cache   required, non-null ISicsCache reference
     * @param targets collection of ISicsImage objects that will be redirected to Downloaded state upon success
     * @return true if the transaction was committed successfully, false otherwise
     */
    public static boolean evict(final ISicsCache cache, final ISicsImage... targets) {
        // Same target state as download; the two differ only in the transaction tag.
        return requestImageState(cache, CACHE_TRANSACTION_NAME_EVICT, SicsImageState.Downloaded, targets);
    }

    /**
     * @param cache   required, non-null ISicsCache reference
     * @param targets collection of ISicsImage objects that will be redirected to Downloaded state upon success
     * @return true if the transaction was committed successfully, false otherwise
     */
    public static boolean download(final ISicsCache cache, final ISicsImage... targets) {
        return requestImageState(cache, CACHE_TRANSACTION_NAME_DOWNLOAD, SicsImageState.Downloaded, targets);
    }

    /**
     * @param cache   required, non-null ISicsCache reference
     * @param targets collection of ISicsImage objects that will be redirected to Available state upon success
     * @return true if the transaction was committed successfully, false otherwise
     */
    public static boolean makeAvailable(final ISicsCache cache, final ISicsImage... targets) {
        return requestImageState(cache, CACHE_TRANSACTION_NAME_MAKE_AVAILABLE, SicsImageState.Available, targets);
    }

    /**
     * @param cache   required, non-null ISicsCache reference
     * @param targets collection of ISicsImage objects that will be redirected to NotLoaded state upon success
     * @return true if all targets were successfully deleted, false otherwise
     */
    public static boolean delete(final ISicsCache cache, final ISicsImage... targets) {
        return requestImageState(cache, CACHE_TRANSACTION_NAME_DELETE, SicsImageState.NotLoaded, targets);
    }

    /**
     * Requests a SicsImageState on the cache for a collection of targets -- caller only needs to provide ISicsCache and
     * these which must be a collection of valid ISicsImage objects. Helper function.
     *
     * @param cache          cache to operate on, required
     * @param transactionTag transaction tag value for organizational/debugging purposes
     * @param requestedState SicsImageState value to request for each target
     * @param targets        collection of ISicsImage objects that will change state upon success
     * @return true if all targets successfully changed state, false otherwise
     */
    private static boolean requestImageState(final ISicsCache cache, final String transactionTag,
            final SicsImageState requestedState, final ISicsImage... targets) {
        boolean operationCompletedSuccessfully = false;
        if (!cache.isReady()) {
            Log.i(TAG, "cache isn't ready");
        } else if (targets != null && targets.length != 0) {
            try {
                cache.startTransaction(transactionTag);
                // Null entries can come from urlCollectionToISicsImageArray when a lookup fails.
                // They don't make the result false.
                for (final ISicsImage image : targets) {
                    if (image != null) {
                        // Skip null entries in the targets array
                        image.requestImageState(requestedState);
                    }
                }
                cache.commitTransaction();
                // True means the commit succeeded. An array holding only nulls still commits an
                // empty transaction and returns true.
                operationCompletedSuccessfully = true;
            } catch (final SicsException ex) {
                Log.w(TAG, transactionTag + ": Caught an exception while attempting to modify the image cache", ex);
            }

        }
        return operationCompletedSuccessfully;
    }

    /**
     * @param cache Required, non-null SicsCache reference
     * @return list of filename strings (url strings, actually) presently downloaded via the cache
     */
    public static Set<String> getDownloadedImageUrls(final ISicsCache cache) {
        // Never null. An unready cache gives an empty set, and a SicsException returns whatever
        // was collected before it.
        final Set<String> downloadedUrls = new HashSet<String>();
        if (cache.isReady()) {
            try {
                for (final ISicsImage downloadedImage : cache.query(SicsOperationProgress.Current,
                        SicsImageState.Downloaded)) {
                    downloadedUrls.add(downloadedImage.getFileIdentifier().getFilename());
                }

                // Available images are counted as downloaded too. The set keeps a URL once even if
                // both queries report it.
                for (final ISicsImage downloadedImage : cache.query(SicsOperationProgress.Current,
                        SicsImageState.Available)) {
                    downloadedUrls.add(downloadedImage.getFileIdentifier().getFilename());
                }
            } catch (final SicsException ex) {
                Log.w(TAG, "Caught an exception while collecting list of downloaded cache files", ex);
            }
        }
        return downloadedUrls;
    }

    /**
     * Sadly necessary utlity method to convert Collection&lt;String&gt; to ISicsImage[] - helpful for SicsCache
     * batching operations.
     *
     * @param cache       Required, non-null ISicsCache reference
     * @param targetUrls  Required, populated collection of <strong>FileIdentifier filenames (URLs)</strong> that
     *                    correspond to ISicsImage objects in the cache
     * @return ISicsImage[] equalivalent of Collection&lt;String&gt; targetUrls, or null if the cache isn't ready or
     *         targetUrls is empty
     */
    public static ISicsImage[] urlCollectionToISicsImageArray(final ISicsCache cache, final Collection<String> targetUrls) {
        // Null, not an empty array, when the cache isn't ready or targetUrls is empty;
        // ISicsCacheRunnable.run relies on this to skip the operation.
        ISicsImage[] targetImages = null;

        if (!cache.isReady()) {
            Log.i(TAG, "cache isn't ready");
        } else if (!targetUrls.isEmpty()) {
            // Sized to the collection, but a failed lookup doesn't advance index. Each failure
            // therefore leaves a null at the tail rather than a gap. Example: URLs a, b, c with b
            // failing give [a, c, null].
            targetImages = new ISicsImage[targetUrls.size()];
            int index = 0;
            for (final String url : targetUrls) {
                final IFileIdentifier fileIdentifier = FileIdentifiers.valueOf(url, 0L);
                try {
                    targetImages[index] = cache.get(fileIdentifier);
                    index++;
                } catch (final SicsException ex) {
                    Log.w(TAG, "Caught exception while preparing list of images to modify", ex);
                }
            }
        }

        return targetImages;
    }

    /**
     * Base class for SicsCache Runnables that can perform bulk-cache operations on a collection of URLs. The URLs in
     * mTargetUrls are converted to ISicsImage references when run, and handed to
     * performBulkCacheOperation(ISicsImage[] targets) in the subclass.
     */
    public static abstract class ISicsCacheRunnable implements Runnable {
        /** ISicsCache reference to operate on when this Runnable is executed -- remains stable for this object */
        protected final ISicsCache mISicsCache;
        /** Set of ISicsImage URLs that will be modified by this Runnable when executed */
        protected final Set<String> mTargetUrls = new HashSet<String>();

        /**
         *
         * @param cache ISicsCache to operate on for this Runnable;
         */
        public ISicsCacheRunnable(final ISicsCache cache) {
            // The cache is fixed for the object's life. mTargetUrls starts empty and must be
            // filled before run, or run only logs.
            mISicsCache = cache;
        }

        @Override
        public void run() {
            if (!mISicsCache.isReady()) {
                Log.d(TAG, "ISicsCacheRunnable: mISicsCache isn't ready yet");
            } else {
                // URLs are resolved at run time, so URLs added after construction are included and
                // images come from the cache as it is then.
                final ISicsImage[] targetImages = urlCollectionToISicsImageArray(mISicsCache, mTargetUrls);

                if (targetImages != null) {
                    // The array may hold trailing nulls from failed lookups. The helpers in this
                    // class built on requestImageState skip them.
                    performBulkCacheOperation(targetImages);
                } else {
                    Log.d(TAG, "ISicsCacheRunnable: No images to modify");
                }
            }
        }

        /**
         * Implement to supply the action to perform with every SicsImage target collection
         * @param imagesToModify ISicsImage collection from corresponding URLs of mTargetUrls
         */
        protected abstract void performBulkCacheOperation(final ISicsImage[] imagesToModify);
    }

}
