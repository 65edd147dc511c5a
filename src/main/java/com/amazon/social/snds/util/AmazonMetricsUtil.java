package com.amazon.social.snds.util;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's metrics. There is no metrics service here, so every metric is written to the
 * log under this class's tag, as "source: name=value".
 */
public class AmazonMetricsUtil {
	private static final String TAG = AmazonMetricsUtil.class.getSimpleName();

	private static final long KILOBYTE = 1024;
	private static final long MEGABYTE = 1024 * KILOBYTE;

	private static String sPackageName;

	public static void init(Context context) {
		sPackageName = context.getPackageName();
	}

	public static void recordCountIncrementByOne(String source, String name) {
		recordCount(source, name, 1);
	}

	public static void recordCount(String source, String name, int count) {
		record(source, name, String.valueOf(count));
	}

	/**
	 * @param startTime the start, from System.nanoTime()
	 */
	public static void recordDuration(String source, String name, long startTime) {
		record(source, name, ((System.nanoTime() - startTime) / 1000000) + "ms");
	}

	public static void recordException(String source, Throwable exception) {
		recordCountIncrementByOne(source, exception.getClass().getSimpleName());
	}

	public static void recordFailure(String source, String name) {
		recordCountIncrementByOne(source, name);
	}

	public static void recordFacebookPhotoPostDuration(long size, long startTime) {
		recordDuration(TAG, "FB_PhotoPostTimer_" + sizeBucket(size), startTime);
	}

	public static void recordFacebookVideoPostDuration(long size, long startTime) {
		recordDuration(TAG, "FB_VideoPostTimer_" + sizeBucket(size), startTime);
	}

	public static void recordTwitterPhotoPostDuration(long size, long startTime) {
		recordDuration(TAG, "TW_PhotoPostTimer_" + sizeBucket(size), startTime);
	}

	public static void recordSinaWeiboPhotoPostDuration(long size, long startTime) {
		recordDuration(TAG, "SW_PhotoPostTimer_" + sizeBucket(size), startTime);
	}

	/**
	 * Names the size range of an upload; a negative size, as SNDSUtils.getFileSize gives when the
	 * size is unknown, is "Unknown".
	 */
	static String sizeBucket(long size) {
		if (size < 0) {
			return "Unknown";
		} else if (size < 100 * KILOBYTE) {
			return "Under100KB";
		} else if (size < MEGABYTE) {
			return "Under1MB";
		} else if (size < 5 * MEGABYTE) {
			return "Under5MB";
		}
		return "Over5MB";
	}

	private static void record(String source, String name, String value) {
		Log.i(TAG, sPackageName + " " + source + ": " + name + "=" + value);
	}
}
