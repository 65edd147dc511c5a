/*
 * Static helpers for talking to the SNDS service: header names and values, stream reading and
 * closing, query-string building, JSON field extraction, and turning HTTP failures into
 * exceptions. The service endpoint is cached in a private SharedPreferences file under
 * SNDS_ENDPOINT_URL, with its fetch time under SNDS_ENDPOINT_LAST_FETCH. getSNDSEndpoint reads
 * that cache and, when it is missing or older than a day, starts refreshSNDSEndpointCache, which
 * asks the service for its endpoint on a background AsyncTask and writes the answer back. Because
 * the refresh is asynchronous, the call that triggers it still returns the old or default
 * endpoint.
 */
package com.amazon.social.snds.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.social.exceptions.SNDSException;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.snds.client.NetworkUtilities;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SNDS Utility Class that contains the methods required by internal SDK classes.
 */

public class SNDSUtils {
	// Local Constants
	public static final String SNDS_EXTERNAL_FACEBOOK_STREAMING_URL = "https://identity-snds.amazon.com:443/snds/networks/facebook/stream?";
	public static final String SNDS_EXTERNAL_SINAWEIBO_STREAMING_URL = "https://identity-snds-cn.amazon.com:443/snds/networks/weibo/stream?";
	public static final String TAG = SNDSUtils.class.getName();
    public static final String SHARED_PREF_FILENAME = "SocialPlatformSharedPreference";
	public static final String HTTP_POST = "POST";
	public static final String HTTP_CONTENT_TYPE = "Content-Type";
	public static final String HTTP_CONTENT_TYPE_PROPERTY = "application/json; charset=UTF-8";
	public static final String HTTP_CONNECTION = "connection";
	public static final String HTTP_CONNECTION_PROPERTY_KEEP_ALIVE = "keep-alive";
	public static final String HTTP_ACCEPT = "accept";
	public static final String HTTP_ACCEPT_PROPERTY = "application/json, text/javascript, */*";
	public static final String HTTP_REQUEST = "x-requested-with";
	public static final String HTTP_REQUEST_PROPERTY_XMLHTTPREQUEST = "XMLHttpRequest";
	public static final String HTTP_ENCODING = "content-encoding";
	public static final String HTTP_ENCODING_PROPERTY = "amz-1.0";

    /**
     * Sixty seconds in milliseconds, applied only as the connect timeout in
     * getSNDSServiceEndpointConnection; no read timeout is set there.
     */
    public static final int CONNECTION_TIMEOUT = 60 * 1000;

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREF_FILENAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Writes urlParams as the request body and returns the whole reply as a string. A null
     * connection, null params or null output stream yields an empty string rather than an
     * exception. Both streams are closed here, but disconnecting is left to the caller.
     */
    public static String sendAndReceiveData(HttpURLConnection urlConnection,
                                    String urlParams) throws IOException {
        String response = "";
        InputStream inStream = null;
        OutputStream outStream = null;
        if(urlConnection == null || urlParams == null) {
            Log.w(TAG, "Received null input parameter for sendAndReceiveData");
            return response;
        }

        try {
            outStream = urlConnection.getOutputStream();
            if (outStream == null) {
                Log.w(TAG, "Not able to open output stream from HTTP Connection object");
                return response;
            }
            outStream.write(urlParams.getBytes());
            inStream = urlConnection.getInputStream();
            // The bytes are decoded with the platform default charset.
            response = new String(SNDSUtils.readInputStream(inStream));
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
        return response;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. A null stream gives an empty
     * array. The stream is not closed here.
     */
    public static byte[] readInputStream(InputStream inStream)
            throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        if (inStream != null) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static void logErrorStream(HttpURLConnection urlConnection) {
        if(urlConnection == null) {
            Log.e(TAG, "Null connection given to read error stream");
            return;
        }
        String responseString = "";
        InputStream errorStream = null;
        try {
            // getErrorStream can return null when there is no error body; readInputStream then
            // yields an empty array, so an empty string is logged.
            errorStream = urlConnection.getErrorStream();
            Log.i(TAG, "Retrieving error Stream from HttpURLConnection");
            responseString = new String(SNDSUtils.readInputStream(errorStream));
        } catch (IOException e) {
            Log.e(TAG, "Error while trying to read ErrorStream from HttpURLConnection:"
                    +e.getMessage());
        } finally {
            closeQuietly(errorStream);
        }

        Log.e(TAG, "Error Stream retrieved from HttpURLconnection is:" + responseString);
    }

    /**
     * Fire-and-forget: returns at once, and the cache is updated later on a background thread. A
     * null directedId skips the network call, leaving the cache untouched.
     */
    public static void refreshSNDSEndpointCache(final Context context, final String directedId) {
        Log.d(TAG, "Refreshing SNDS Endpoint Cache");

        // Fetch the endpoint in the background and cache it in the shared preferences.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... aVoid) {
                if(directedId!=null) {
                    String response = getSNDSServiceEndpoint(context, directedId);
                    // An empty result covers both a failed call, which returns null, and a
                    // null-input case, which returns an empty string.
                    if (TextUtils.isEmpty(response)) {
                        Log.d(TAG, "Empty response from snds, not updating endpoint cache");
                    } else {
                        JSONObject responseObj = null;
                        try {
                            responseObj = new JSONObject(response);
                            // getString throws when "endpoint" is absent; the catch below leaves
                            // the cache as it was.
                            String sndsEndpoint = responseObj.getString("endpoint");
                            if (!TextUtils.isEmpty(sndsEndpoint)) {
                                Log.d(TAG, "Retrieved snds endpoint:" + sndsEndpoint + ", and set the value to sharedpreference");
                                SharedPreferences.Editor editor = getSharedPreferences(context).edit();
                                editor.putString("SNDS_ENDPOINT_URL", sndsEndpoint);
                                // The fetch time is stored with the URL so that getSNDSEndpoint
                                // can judge staleness; apply writes asynchronously.
                                editor.putLong("SNDS_ENDPOINT_LAST_FETCH", System.currentTimeMillis());
                                editor.apply();
                            } else {
                                Log.d(TAG, "Retrieved empty snds endpoint from snds service.");
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException while trying to parse endpoint from snds response:" + e.getMessage());
                        }
                    }
                } else {
                    Log.d(TAG, "Amazon account is null, snds endpoint will be set to default.");
                }

                // Null return since there is no reasonable result to return
                return null;
            }
        }.execute();
    }

	/**
	 * Returns the cached endpoint, or the built-in default if none is stored, and triggers a
	 * background refresh when the cache is stale. For example, no stored time gives sinceRefresh 0
	 * and a refresh; a fetch 25 hours ago gives 90,000,000 ms, which is more than 86,400,000, so
	 * it also refreshes; a fetch 2 hours ago does not.
	 */
	public static URL getSNDSEndpoint(Context context, String directedId) throws MalformedURLException {
		Log.d(TAG, "Getting SNDS Endpoint");
		SharedPreferences prefs = getSharedPreferences(context);
		long lastRefreshTime = prefs.getLong("SNDS_ENDPOINT_LAST_FETCH", 0);
		long sinceRefresh = 0;
		if (lastRefreshTime > 0) {
			sinceRefresh = System.currentTimeMillis() - lastRefreshTime;
		}
		Log.d(TAG, "Time Since Last Update: " + sinceRefresh);
		Log.d(TAG, "SNDS Timeout Period   : 86400000");
		if (sinceRefresh == 0 || sinceRefresh > DateUtils.DAY_IN_MILLIS) {
            Log.d(TAG, "Cached Endpoint Stale");
            refreshSNDSEndpointCache(context, directedId);
		}
		// The value read here is the one present before any refresh started above completes.
		return new URL(prefs.getString("SNDS_ENDPOINT_URL", "https://identity-snds.amazon.com/snds/"));
	}

	/**
	 * Closes the resource if it is not null and swallows any IOException, so cleanup in finally
	 * blocks cannot mask an earlier exception.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Returns null, or an empty string when returnEmptyNullString is true, if the key is missing
	 * or holds JSON null; otherwise optString coerces the value, so a number 5 comes back as "5".
	 * jsonObj must not be null.
	 */
	public static String optStringWrapper(JSONObject jsonObj, String key, boolean returnEmptyNullString) {
		String returnValue = null;
		if (returnEmptyNullString) {
			returnValue = "";
		}
		if(!jsonObj.isNull(key)) {
			returnValue = jsonObj.optString(key);
		}
		return returnValue;
	}

	/**
	 * Joins entries as key=value pairs separated by &, URL-encoding only the values. For example,
	 * a:"x y" gives "a=x+y", and an empty map gives "". Pair order follows the map's iteration
	 * order.
	 */
	public static String toQueryString(Map<String, String> params) {
		CharSequence query = delimit(params.entrySet(), "&", "=", true);
		return query == null ? "" : query.toString();
	}

	/**
	 * Returns null, not an empty builder, for a null or empty collection. Callers must handle that
	 * case, as toQueryString does.
	 */
	public static CharSequence delimit(Collection<Map.Entry<String, String>> entries, String entryDelimiter,
			String keyValueDelimiter, boolean encode) {
		StringBuilder sb = null;
		if ((null != entries) && (!entries.isEmpty())) {
			sb = new StringBuilder();
			boolean afterFirst = false;
			for (Map.Entry<String, String> entry : entries) {
				if (afterFirst) {
					sb.append(entryDelimiter);
				} else {
					afterFirst = true;
				}
				CharSequence value = entry.getValue();
				sb.append(entry.getKey()).append(keyValueDelimiter);
				if (encode) {
					// A null value encodes to an empty string; with encode false, a null value
					// would instead be appended as the text "null".
					value = encode(value);
				}
				sb.append(value);
			}
		}
		return sb;
	}

	/**
	 * URL-encodes as UTF-8, with spaces becoming +. Null input gives "", and if the charset is
	 * rejected the unencoded text is returned.
	 */
	public static String encode(CharSequence target) {
		String returnString = "";
		if (target == null) {
			return returnString;
		}
		returnString = target.toString();
		try {
			returnString = URLEncoder.encode(returnString, "UTF8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error while trying to encode:" + e.getMessage());
		}
		return returnString;
	}

	/**
	 * Asks the service for its own endpoint and returns the raw JSON reply. Any malformed-URL, I/O
	 * or JSON failure is logged and yields null. The connection is always disconnected.
	 */
	private static String getSNDSServiceEndpoint(Context context, String directedId) {
		HttpURLConnection urlConnection = null;
		String response = null;
		try {
			urlConnection = getSNDSServiceEndpointConnection(context, directedId);
            urlConnection.setRequestProperty("x-amz-target", "com.amazon.identity.socialnetworkdataimportserviceexternal.SocialNetworkDataImportServiceExternal.getServiceEndpoint");
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("serviceName", "snds");
            String urlParams = requestJSON.toString();
            response = sendAndReceiveData(urlConnection, urlParams);
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException while connecting to Snds:" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException while connecting to Snds:" + e.getMessage());
		} catch (JSONException e) {
			Log.e(TAG, "JSONException while connecting to Snds:" + e.getMessage());
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Opens an OAuth-authenticated POST connection for the given account, with JSON content
	 * headers and the shared connect timeout.
	 */
	private static HttpURLConnection getSNDSServiceEndpointConnection(Context context, String directedId) throws MalformedURLException,
			IOException {

		AuthenticationMethodFactory factory = new AuthenticationMethodFactory(context, directedId);
		AuthenticationMethod auth = factory.newAuthenticationMethod(AuthenticationType.OAuth);

		// The lookup always targets this fixed address rather than the cached endpoint, so it
		// works before any endpoint has been cached.
		URL url = new URL("https://identity-snds.amazon.com/snds/");
		HttpURLConnection urlConnection = AuthenticatedURLConnection.openConnection(url, auth);

		urlConnection.setRequestMethod(SNDSUtils.HTTP_POST);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestProperty(SNDSUtils.HTTP_CONTENT_TYPE,
                SNDSUtils.HTTP_CONTENT_TYPE_PROPERTY);
		urlConnection.setRequestProperty(SNDSUtils.HTTP_CONNECTION,
                SNDSUtils.HTTP_CONNECTION_PROPERTY_KEEP_ALIVE);
		urlConnection.setRequestProperty(SNDSUtils.HTTP_REQUEST,
                SNDSUtils.HTTP_REQUEST_PROPERTY_XMLHTTPREQUEST);
		urlConnection.setRequestProperty(SNDSUtils.HTTP_ACCEPT, SNDSUtils.HTTP_ACCEPT_PROPERTY);
		urlConnection.setRequestProperty(SNDSUtils.HTTP_ENCODING,
                SNDSUtils.HTTP_ENCODING_PROPERTY);

		urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
		return urlConnection;
	}

	/**
	 * Returns the content's size from its file descriptor, or -1 when it cannot be determined. Any
	 * exception, including a null descriptor, leaves -1, and the descriptor is closed on every
	 * path.
	 */
	public static long getFileSize(ContentResolver contentResolver, Uri imageUri) {
		long fileSize = -1;
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			parcelFileDescriptor = contentResolver.openFileDescriptor(imageUri, "r");
			fileSize = parcelFileDescriptor.getStatSize();
		} catch (Exception e) {
			Log.e(TAG, "Unable to determine content size:", e);
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					Log.e(TAG, "Unable to close the File descriptor.", e);
				}
			}
		}
		Log.d(TAG, "File size = " + fileSize);
		return fileSize;
	}

	/**
	 * Builds an SNDSException from the error JSON's __type, errorcode, message and
	 * socialNetworkErrorCode fields; a missing field becomes null. Text that is not a JSON object
	 * throws JSONException.
	 */
	public static SNDSException getSNDSExceptionFromResponse(String response)
			throws JSONException {
		JSONObject jsonResponse = new JSONObject(response);
		String exceptionClass = SNDSUtils.optStringWrapper(jsonResponse, "__type", false);
		String errorCode = SNDSUtils.optStringWrapper(jsonResponse, "errorcode", false);
		String message =  SNDSUtils.optStringWrapper(jsonResponse, "message", false);
	    String socialNetworkErrorCode =  SNDSUtils.optStringWrapper(jsonResponse, "socialNetworkErrorCode", false);
		return new SNDSException(exceptionClass, errorCode, message, socialNetworkErrorCode);
    }

	/**
	 * Maps a failed request to an exception that the caller can throw. A null connection gives a
	 * generic SNDSException. Otherwise the HTTP status, message and error body are read and the
	 * body is parsed into a specific SNDSException.
	 */
	public static SocialNetworkException handleSNDSIOException(HttpURLConnection urlConnection,
			IOException e) {

		SocialNetworkException exception;
		if(urlConnection == null) {
			Log.w(TAG, "Couldn't not create HttpURLConnection", e);
			exception = new SNDSException();
		} else {
			String responseMessage = "";
			int responseCode = 0;
			try {
				responseMessage = urlConnection.getResponseMessage();
				responseCode = urlConnection.getResponseCode();
				// If there is no error body, readInputStream returns an empty array; new
				// JSONObject("") then throws, and the JSONException branch returns a generic
				// SNDSException.
				byte[] responseBuffer = NetworkUtilities.readInputStream(urlConnection.getErrorStream());
				String responseStr = new String(responseBuffer, "UTF-8");
				Log.e(TAG, "Unable to make text post request." + " HTTP code: "
						+ responseCode + ", HTTP message: " + responseMessage
						+ ", SNDS response: " + responseStr +", exception:"+e);
				exception = getSNDSExceptionFromResponse(responseStr);
			} catch (IOException ex) {
				Log.e(TAG, "Unable to read error stream." + " HTTP code: "
						+ responseCode + ", HTTP message: " + responseMessage
						+ ", exception:"+ex);
				exception = new SNDSException();
			} catch (JSONException ex) {
				Log.e(TAG, "Unable to parse the error message." + " HTTP code: "
						+ responseCode + ", HTTP message: " + responseMessage
						+ ", exception:"+ex);
				exception = new SNDSException();
            } catch(IllegalStateException ex) {
                Log.e(TAG, "Unable to read error stream.." + " HTTP code: "
                        + responseCode + ", HTTP message: " + responseMessage
                        + ", exception:"+ex);
                exception = new SNDSException();
            }
		}

		return exception;
	}
}
