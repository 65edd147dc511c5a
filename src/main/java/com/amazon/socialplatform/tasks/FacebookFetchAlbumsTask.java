/*
 * Loads albums through SNDSClient off the UI thread and hands the list to a Listener.
 * doInBackground builds a client from the stored context and returns getAlbums's result, or null
 * after recording and logging a JSONException; onPostExecute then passes that value unchanged to
 * the callback.
 */
package com.amazon.socialplatform.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.Album;

import java.util.List;

import org.json.JSONException;

public class FacebookFetchAlbumsTask extends AsyncTask<Void, Void, List<Album>> {

	/**
	 * Callback for sending fetched albums
	 */
	public static interface Listener {
		public void onAlbumsFetched(List<Album> aAlbums);
	}

	private static final String TAG = FacebookFetchAlbumsTask.class.getName();
	/**
	 * Metrics use the short class name, while TAG uses the fully qualified one.
	 */
	private static final String METRIC_SOURCE = FacebookFetchAlbumsTask.class
			.getSimpleName();

	protected Activity mCallerActivity;
	protected String mMessage;
	private Context mContext;
	private Listener mCallback;

	/**
	 * aCallback must be non-null, because onPostExecute calls it without a check.
	 */
	public FacebookFetchAlbumsTask(final Context aContext,
			final Listener aCallback) {
		super();
		this.mContext = aContext;
		this.mCallback = aCallback;
	}

	@Override
	protected List<Album> doInBackground(final Void... aParams) {
		final SNDSClient client = new SNDSClient(this.mContext);

		// Stays null when getAlbums throws, which is how failure reaches the listener.
		List<Album> result = null;
		try {
			result = client.getAlbums();
		} catch (final JSONException e) {
			AmazonMetricsUtil.recordException(METRIC_SOURCE, e);
			Log.e(TAG, "JSONException", e);
		}

		return result;
	}

	@Override
	public void onPostExecute(final List<Album> aAlbums) {
		// Runs on the UI thread after doInBackground. A null result, such as from a failed parse,
		// tells the listener that the fetch failed.
		this.mCallback.onAlbumsFetched(aAlbums);
	}
}
