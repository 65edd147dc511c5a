package com.amazon.socialplatform.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.kor.demo.lib.DemoManager;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.activities.BaseShareActivity;
import com.amazon.socialplatform.activities.FacebookShareActivity;
import com.amazon.socialplatform.activities.SinaWeiboShareActivity;
import com.amazon.socialplatform.activities.TwitterShareActivity;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.tasks.FacebookMultiplePhotosShareTask;
import com.amazon.socialplatform.tasks.FacebookOpenGraphShareTask;
import com.amazon.socialplatform.tasks.FacebookPhotoShareTask;
import com.amazon.socialplatform.tasks.FacebookReaderShareTask;
import com.amazon.socialplatform.tasks.FacebookTextShareTask;
import com.amazon.socialplatform.tasks.FacebookVideoShareTask;
import com.amazon.socialplatform.tasks.GoodreadsShareTask;
import com.amazon.socialplatform.tasks.ShareResult;
import com.amazon.socialplatform.tasks.SinaWeiboPhotoShareTask;
import com.amazon.socialplatform.tasks.SinaWeiboTextShareTask;
import com.amazon.socialplatform.tasks.TwitterPhotoShareTask;
import com.amazon.socialplatform.tasks.TwitterReaderShareTask;
import com.amazon.socialplatform.tasks.TwitterTextShareTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>ShareIntentService</code> handles share requests for all dialog versions of the share feature
 * on the worker thread of the service, in {@code onHandleIntent}.
 */
public class ShareIntentService extends IntentService {

    private static final String TAG = ShareIntentService.class.getSimpleName();

    /**
     * Joins network names in the target_networks parameter, as in "goodreads,facebook,twitter".
     */
    private static final String DELIMITER = ",";

    // String constants for Intent extras
    public static final String SHARE_MESSAGE = "com.amazon.socialplatform.service.ShareIntentService.Message";
    public static final String SHARE_PHOTO_URI = "com.amazon.socialplatform.service.ShareIntentService.PhotoURI";
    public static final String SHARE_URL = "com.amazon.socialplatform.service.ShareIntentService.URL";
    public static final String SHARE_LOCATION = "com.amazon.socialplatform.service.ShareIntentService.Location";
    public static final String SHARE_ALBUM = "com.amazon.socialplatform.service.ShareIntentService.Album";
    public static final String SHARE_HERE_WITH_FRIENDS = "com.amazon.socialplatform.service.ShareIntentService.HereWithFriends";
    public static final String SHARE_VIDEO_URI = "com.amazon.socialplatform.service.ShareIntentService.VideoURI";
    public static final String SHARE_PHOTO_URIS = "com.amazon.socialplatform.service.ShareIntentService.MultiplePhotoURIs";
    public static final String SHARE_PRIVACY = "com.amazon.socialplatform.service.ShareIntentService.PrivacySetting";
    public static final String SHARE_OG_IS_OPENGRAPH = "com.amazon.socialplatform.service.ShareIntentService.IsOpenGraphShare";
    private static final String IS_READER_SHARE = "com.amazon.socialplatform.service.ShareIntentService.IsReaderShare";
    public static final String SHARE_OG_ACTION = "com.amazon.socialplatform.service.ShareIntentService.OpenGraphAction";
    public static final String SHARE_OG_OBJECT = "com.amazon.socialplatform.service.ShareIntentService.OpenGraphObject";
    public static final String SHARE_OG_USER_PHOTOS = "com.amazon.socialplatform.service.ShareIntentService.OpenGraphUserPhotos";
    public static final String SHARE_OG_PREVIEW_MIMETYPE = "com.amazon.socialplatform.service.ShareIntentService.OpenGraphPreviewMimetype";
    public static final String SHARE_OG_PREVIEW_URI = "com.amazon.socialplatform.service.ShareIntentService.OpenGraphPreviewUri";
    // Reader Share
    private static final String READER_SHARE_PARAMS = "params";

    // String constants for notifications
    public static final String ERROR_TAG = "error";
    /**
     * Notifications are keyed by tag plus network id. A network's pending and error notifications
     * use different tags, so they sit side by side; a newer one of the same tag and id replaces
     * the older.
     */
    public static final String PENDING_TAG = "pending";

    // String constants for Intent Actions to select the correct dialog + parameters
    public static final String ACTION_SHARE_FACEBOOK = "com.amazon.socialplatform.service.ShareIntentService.ShareFacebook";
    public static final String ACTION_SHARE_TWITTER = "com.amazon.socialplatform.service.ShareIntentService.ShareTwitter";
    public static final String ACTION_SHARE_SINAWEIBO = "com.amazon.socialplatform.service.ShareIntentService.ShareSinaWeibo";
    public static final String ACTION_SHARE_GOODREADS = "com.amazon.socialplatform.service.ShareIntentService.ShareGoodReads";

    // Notification ids per social network
    public static final int FB_ID = 0;
    public static final int TW_ID = 1;
    public static final int GR_ID = 2;
    public static final int SW_ID = 3;

    /**
     * These keys are read only in the Goodreads branch, and each defaults to false when absent.
     */
    public static final String GR_EXTRA_SHARE_TO_FB = "shareToFb";
    public static final String GR_EXTRA_SHARE_TO_TW = "shareToTw";

    /**
     * Maps a share action to the number of requests counted by onStartCommand that onHandleIntent
     * has not yet finished. onStartCommand runs on the main thread and onHandleIntent on the
     * worker thread, and both update the map, each while holding it. An entry is removed when its
     * count reaches zero.
     */
    private Map<String, Integer> mPendingShareMap;
    /**
     * Sums the pending counts over all networks and returns 0 when the map is empty.
     */
    public int getPendingShareCount(){
        int count=0;
        synchronized (mPendingShareMap) {
            for (Integer i : mPendingShareMap.values()){
                count += i;
            }
        }
        return count;
    };
    private NotificationManager mNotificationManager;
    /**
     * Shared by every network's pending notification; updatePendingNotification overwrites its
     * fields on each call.
     */
    private Notification.Builder mPendingBuilder;
    private Context mContext;
    private DemoManager mDemoManager;


    /**
     * Instantiates a new <code>ShareIntentService</code> object.
     * Constructor MUST be public with no args, required by the framework
     */
    public ShareIntentService() {
        // IntentService uses this name for its worker thread.
        super("ShareIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get Context reference in onCreate for ease of use
        mContext = this;

        // Prepare Notification System
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // This notification is updated with a larger or smaller request count
        mPendingBuilder = new Notification.Builder(mContext);

        mDemoManager = new DemoManager(mContext);

        // onCreate runs before the first onStartCommand, so the map exists before any request is
        // counted.
        mPendingShareMap = new HashMap<String, Integer>();

    }

    /**
     * Builds a new Intent to be used with the ShareIntentService to trigger a share on Facebook
     * Default Share tool is a Text-only post.
     * Adding a URI object for the photo, photo list or video attachments shares those resources.
     *
     * @param context a Context object used to create the new intent instance
     * @param text a String of text content that will be a part of the Facebook share
     * @param url a String of a URL link that will be shared as an article link
     * @param photoUri a URI object to provide access to a photo resource to attach to the post
     * @param photoUrisList a list of URI objects for multiple photos to attach to the post
     * @param videoUri a URI object to provide access to a video resource to attach to the post
     * @param location a String for a Facebook Place ID, an association to link the Post with a real-world place
     * @param withFriends a list of referenced Facebook users to associate with the Post, linking friends to the post
     * @param privacySetting a String to set the privacy visibility of the post
     * @return
     */
    public static Intent createFacebookShareIntent(Context context, String text, String url,
                                                   Uri photoUri, ArrayList<Uri> photoUrisList,
                                                   Uri videoUri, String location,
                                                   ArrayList<BaseFacebookUser> withFriends,
                                                   String privacySetting) {
        // Null arguments are still put. Reading them back yields null, which the checks in
        // onHandleIntent treat as absent.
        Intent shareIntent = new Intent(context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_FACEBOOK);
        shareIntent.putExtra(SHARE_MESSAGE, text);
        shareIntent.putExtra(SHARE_URL, url);
        shareIntent.putExtra(SHARE_PHOTO_URI, photoUri);
        shareIntent.putParcelableArrayListExtra(SHARE_PHOTO_URIS, photoUrisList);
        shareIntent.putExtra(SHARE_VIDEO_URI, videoUri);
        shareIntent.putExtra(SHARE_LOCATION, location);
        shareIntent.putParcelableArrayListExtra(SHARE_HERE_WITH_FRIENDS, withFriends);
        shareIntent.putExtra(SHARE_PRIVACY, privacySetting);
        return shareIntent;
    }

    /**
     * Builds a new Intent to be used with the ShareIntentService to trigger an OpenGraph share on Facebook
     *
     * @param context a Context object used to create the new intent instance
     * @param url a String of a URL link that will be shared as an article link
     * @param opengraphAction a String representing a custom Action unique to the application
     * @param opengraphObject a String representing a custom Object unique to the application
     * @param opengraphObjectText a String of text content that will be a part of the share
     * @param location a String for a Facebook Place ID, an association to link the Post with a real-world place
     * @param withFriends a list of referenced Facebook users to associate with the Post, linking friends to the post
     * @param privacySetting a String to set the privacy visibility of the post
     * @param previewMimeType the mime type of the preview image data
     * @param previewUri a URI object to provide access to the preview image data
     * @param userPhotoTags a list of user photo strings
     * @param photoUrisList a list of URI objects for multiple photos to attach to the post
     * @return
     */
    public static Intent createFacebookOGShareIntent(Context context, String url, String opengraphAction,
                                                     String opengraphObject, String opengraphObjectText,
                                                     String location, ArrayList<BaseFacebookUser> withFriends,
                                                     String privacySetting,
                                                     BaseShareActivity.SocialShareMimeType previewMimeType, Uri previewUri, ArrayList<String> userPhotoTags,
                                                     ArrayList<Uri> photoUrisList) {

        // Photo and video are passed as null, so a retry restores either the photo list or a text
        // dialog. The object text is carried under SHARE_MESSAGE.
        Intent shareIntent = createFacebookShareIntent(context, opengraphObjectText, url, null, photoUrisList,
                null, location, withFriends, privacySetting);

        shareIntent.putExtra(SHARE_OG_IS_OPENGRAPH, true);
        shareIntent.putExtra(SHARE_OG_ACTION, opengraphAction);
        shareIntent.putExtra(SHARE_OG_OBJECT, opengraphObject);
        // The enum goes in as a Serializable, which is why it is read back with get() and a cast.
        shareIntent.putExtra(SHARE_OG_PREVIEW_MIMETYPE, previewMimeType);
        shareIntent.putExtra(SHARE_OG_PREVIEW_URI, previewUri); // image data uri
        shareIntent.putStringArrayListExtra(SHARE_OG_USER_PHOTOS,userPhotoTags);

        return shareIntent;
    }


    /**
     * Carries only the reader flag and params. onHandleIntent rejects a null or empty map before
     * sharing.
     */
    public static Intent createFacebookReaderShareIntent(Context context, HashMap<String, String> params) {
        Intent shareIntent = new Intent(context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_FACEBOOK);
        shareIntent.putExtra(IS_READER_SHARE, true);
        // HashMap is Serializable, so this is read back with getSerializable.
        shareIntent.putExtra(READER_SHARE_PARAMS, params);

        return shareIntent;
    }

    /**
     * Builds a new Intent to be used with the ShareIntentService in order to trigger a share on Twitter
     *
     * @param context a Context object used to create the new intent instance
     * @param text a String of text content making up the text-post
     * @param photoUri a URI object to provide access to photo resource to attach to the post
     * @return
     */
    public static Intent createTwitterShareIntent(Context context, String text, Uri photoUri) {
        Intent shareIntent = new Intent(context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_TWITTER);
        shareIntent.putExtra(SHARE_MESSAGE, text);
        shareIntent.putExtra(SHARE_PHOTO_URI, photoUri);

        return shareIntent;
    }


    public static Intent createTwitterReaderShareIntent(Context context, HashMap<String, String> params) {
        Intent shareIntent = new Intent(context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_TWITTER);
        shareIntent.putExtra(IS_READER_SHARE, true);
        shareIntent.putExtra(READER_SHARE_PARAMS, params);

        return shareIntent;
    }

    /**
     * Builds a new Intent to be used with the ShareIntentService in order to trigger a share on SinaWeibo.
     * Sharing either a photo attachment OR a text post.
     *
     * @param context a Context object used to create the new intent instance
     * @param text a String of text content making up the text-post
     * @param photoUri a URI object to provide access to photo resource to attach to the post
     * @return
     */
    public static Intent createSinaWeiboShareIntent(Context context, String text, Uri photoUri) {
        Intent shareIntent = new Intent(context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_SINAWEIBO);
        shareIntent.putExtra(SHARE_MESSAGE, text);
        shareIntent.putExtra(SHARE_PHOTO_URI, photoUri);

        return shareIntent;
    }

    /**
     * Goodreads is always a target, and the two flags add Facebook and Twitter to target_networks.
     */
    public static Intent createGoodreadsShareIntent(Context context, HashMap<String, String> params, boolean shareToFb, boolean shareToTw) {
        Intent shareIntent = new Intent (context, ShareIntentService.class);
        shareIntent.setAction(ACTION_SHARE_GOODREADS);
        shareIntent.putExtra(READER_SHARE_PARAMS, params);
        shareIntent.putExtra(GR_EXTRA_SHARE_TO_FB, shareToFb);
        shareIntent.putExtra(GR_EXTRA_SHARE_TO_TW, shareToTw);

        return shareIntent;
    }

    // THIS MUST BE DONE BEFORE ANY EXTRAS ARE PROCESSED
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand intent:" + intent + ", startId:" + startId);
        int result;
        // Requests without extras are not counted. onHandleIntent skips them on the same test, so
        // the count stays balanced.
        if ((intent != null) && (intent.getExtras() != null)){

            String shareNetwork = intent.getAction();

            if(isValidNetwork(shareNetwork)){
                // For example, a second Facebook request arriving while the first is still queued
                // raises the count to 2, and the pending notification shows 2.
                synchronized (mPendingShareMap) {
                    int pendingShares = 1;
                    if(mPendingShareMap.containsKey(shareNetwork)){
                        pendingShares = pendingShares + mPendingShareMap.get(shareNetwork);
                    }

                    mPendingShareMap.put(shareNetwork, pendingShares);
                    updatePendingNotification(shareNetwork);
                }
            }

            Log.d(TAG, "ShareIntentService Started");
            // The request must be counted before super.onStartCommand hands it to the worker
            // thread. The worker decrements the count when it finishes, and it could start before
            // this method returns.
            super.onStartCommand(intent, flags, startId);
            result = (START_FLAG_REDELIVERY | START_FLAG_RETRY);
        }
        else {
            Log.i(TAG, "Intent Received with no extras - onStartCommand");
            result = super.onStartCommand(intent, flags, startId);
        }

        return result;
    }

    /**
     * True only for the four share actions. A null action fails the first three checks, and equals
     * on the Goodreads constant returns false for null.
     */
    private boolean isValidNetwork(String shareNetwork){
        if( shareNetwork != null &&
                (ACTION_SHARE_FACEBOOK.equals(shareNetwork)
                || ACTION_SHARE_TWITTER.equals(shareNetwork)
                || ACTION_SHARE_SINAWEIBO.equals(shareNetwork))
                || ACTION_SHARE_GOODREADS.equals(shareNetwork) ){
            return true;
        }else
            return false;

    }

    /**
     * Rebuilds the SinaWeibo dialog for a retry. A photo takes precedence and the message rides
     * along in TEXT_RESTORE. With neither photo nor message, the intent has only the restoreDialog
     * flag and no action or type.
     */
    private Intent createIntentToRestoreSinaWeiboShareDialog(String message, Uri photoUri) {
        // error, prepare retry through share activity
        Intent shareIntent = new Intent(this, SinaWeiboShareActivity.class);

        // necessary flag, as baseshareactivity checks this for insertion of text into edittext
        shareIntent.putExtra("restoreDialog", true);

        // Launch a dialog which is prefilled with photo and text
        if(photoUri != null){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
            // if message is null or empty, protect against NullPointerException
            if(!TextUtils.isEmpty(message))
                shareIntent.putExtra("android.intent.extra.TEXT_RESTORE", message);
        }
        // Launch a dialog which only has text prefilled (no photo)
        else if(!TextUtils.isEmpty(message)){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(("text/"));
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        return shareIntent;
    }

    /**
     * Rebuilds the Twitter dialog for a retry, following the same rules as the SinaWeibo version.
     */
    private Intent createIntentToRestoreTwitterShareDialog(String message, Uri photoUri) {
        // error, prepare retry through share activity
        Intent shareIntent = new Intent(this, TwitterShareActivity.class);

        // necessary flag, as baseshareactivity checks this for insertion of text into edittext
        shareIntent.putExtra("restoreDialog", true);

        // Launch a dialog which is prefilled with photo and text
        if(photoUri != null){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
            // if message is null or empty, protect against NullPointerException
            if(!TextUtils.isEmpty(message))
                shareIntent.putExtra("android.intent.extra.TEXT_RESTORE", message);
        }
        // Launch a dialog which only has text prefilled (no photo)
        else if(!TextUtils.isEmpty(message)){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(("text/"));
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        }

        return shareIntent;
    }

    /**
     * Rebuilds the Facebook dialog for a retry. The first present item among photo, non-empty
     * photo list and video sets the action and type; with none of them it falls back to a text
     * share.
     */
    private Intent createIntentToRestoreFacebookShareDialog(String message, String url, Uri photoUri,
                                                            ArrayList<Uri> photoUris, Uri videoUri, Uri previewUri,
                                                            BaseShareActivity.SocialShareMimeType previewMimeType,
                                                            boolean isOpenGraph, String customAction, String objectType,
                                                            ArrayList<String> userPhotoTags) {
        Intent shareIntent = new Intent(this, FacebookShareActivity.class);
        // necessary flag, as baseshareactivity checks this for insertion of text into edittext
        shareIntent.putExtra("restoreDialog", true);

        // Sharing a Photo
        if(photoUri != null){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
        }
        // Multiple Photos
        else if(photoUris!=null && !photoUris.isEmpty()){
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("image/");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoUris);
        }
        // Sharing a Video
        else if(videoUri != null){
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/");
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
        }
        // Sharing a Message, URL, or both
        else{
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/");
        }

        // Open Graph
        if(isOpenGraph) {
            shareIntent.putExtra("android.intent.extra.og.IS_OPENGRAPH", true);
            shareIntent.putExtra("android.intent.extra.og.PREVIEW_MIMETYPE", previewMimeType);
            // When a preview URI is given, it replaces any stream set by the media branches above.
            if (previewUri != null) shareIntent.putExtra(Intent.EXTRA_STREAM, previewUri);

            shareIntent.putExtra("android.intent.extra.og.CUSTOM_ACTION", customAction);
            shareIntent.putExtra("android.intent.extra.og.OBJECT_TYPE", objectType);
            shareIntent.putStringArrayListExtra("android.intent.extra.og.PHOTO_URL_STRINGS", userPhotoTags);
        }

        // The URL goes in EXTRA_TEXT and the message in TEXT_RESTORE, so the dialog can tell them
        // apart. Empty or null values are left out.
        if (!TextUtils.isEmpty(url)) shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        if (!TextUtils.isEmpty(message)) shareIntent.putExtra("android.intent.extra.TEXT_RESTORE", message);

        return shareIntent;
    }

    /**
     * Covers the casts of the deserialized params maps to HashMap<String, String>.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent) {

        // Guard conditions to avoid sending post requests in demo mode
        if (mDemoManager != null && mDemoManager.isDemo()) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "ShareIntent received in Demo Mode; discarding");
            }
            // onStartCommand counted the request when it had extras and a share action.
            if ((intent != null) && (intent.getExtras() != null) && isValidNetwork(intent.getAction())) {
                releasePendingShare(intent.getAction());
            }
            return;
        }

        Log.d(TAG, "ShareIntentService Received Intent");

        // Mirrors the extras check in onStartCommand.
        if ((intent != null) && (intent.getExtras() != null)) {

            // 1) Extract all of the share info from the intent extras, which were packed by the createShareIntent() method
            long shareStartTime = System.nanoTime();
            Bundle sourceExtras = intent.getExtras();

            String shareNetwork = intent.getAction();
            Log.d(TAG, "shareNetwork: "  + shareNetwork);
            // The count printed here includes this request, since onStartCommand counted it before
            // queuing.
            Log.d(TAG, "Current pending shares for this network: " + mPendingShareMap.get(shareNetwork));

            // Share data read from the extras
            Uri photoUri = null;
            Uri videoUri = null;
            ArrayList<Uri> photoUris = null;
            Uri previewUri = null;
            String placeId = null;
            String albumId = null;
            String messageBody = null;
            String postUrl = null;
            String privacy = null;
            boolean openGraph = false;
            String ogAction = null;
            String ogObject = null;
            ArrayList<String> userPhotos = null;
            BaseShareActivity.SocialShareMimeType previewMimeType = null;
            ArrayList<BaseFacebookUser> withTags = null;

            // ShareResult for post async task
            ShareResult shareResult;

            // Determine which Social Network is being shared to
            // Keep track of the class (for Activity restore when retrying)
            Intent restoreShareDialogIntent = null;
            // Becomes the parent of the restore intent's back stack in a retry notification. It is
            // null for Goodreads, which has no restore intent.
            Class parentActivity = null;

            // Facebook Share
            if( ACTION_SHARE_FACEBOOK.equals(shareNetwork) ) {
                parentActivity = FacebookShareActivity.class;
                // Check to see if we are sharing OpenGraph
                openGraph = sourceExtras.getBoolean(SHARE_OG_IS_OPENGRAPH, false);
                boolean isReaderShare = sourceExtras.getBoolean(IS_READER_SHARE, false);
                HashMap<String, String> params = (HashMap<String, String>)sourceExtras.getSerializable(READER_SHARE_PARAMS);
                messageBody = sourceExtras.getString(SHARE_MESSAGE);
                postUrl = sourceExtras.getString(SHARE_URL);
                privacy = sourceExtras.getString(SHARE_PRIVACY);
                placeId = sourceExtras.getString(SHARE_LOCATION);
                albumId = sourceExtras.getString(SHARE_ALBUM);
                photoUri = sourceExtras.getParcelable(SHARE_PHOTO_URI);
                videoUri = sourceExtras.getParcelable(SHARE_VIDEO_URI);
                photoUris = sourceExtras.getParcelableArrayList(SHARE_PHOTO_URIS);
                withTags = sourceExtras.getParcelableArrayList(SHARE_HERE_WITH_FRIENDS);
                ogAction = sourceExtras.getString(SHARE_OG_ACTION);
                ogObject = sourceExtras.getString(SHARE_OG_OBJECT);
                userPhotos = sourceExtras.getStringArrayList(SHARE_OG_USER_PHOTOS);
                // Read with get() and cast because the mime type was stored as a Serializable
                // enum.
                previewMimeType = (BaseShareActivity.SocialShareMimeType)sourceExtras.get(SHARE_OG_PREVIEW_MIMETYPE);
                previewUri = sourceExtras.getParcelable(SHARE_OG_PREVIEW_URI);

                // Create Restore Intent
                restoreShareDialogIntent = createIntentToRestoreFacebookShareDialog(messageBody, postUrl, photoUri, photoUris, videoUri, previewUri, previewMimeType, openGraph, ogAction, ogObject, userPhotos);

                // Precedence is OpenGraph, then reader share, then plain share. OpenGraph needs a
                // non-empty URL, and a reader share needs non-empty params. A plain share needs at
                // least one of message, URL, photo, video or a non-empty photo list. An empty
                // message string still counts as present here.
                if(openGraph){
                    if(TextUtils.isEmpty(postUrl)) {
                        Log.e(TAG, "Invalid OpenGraph Share attempt: No URL.");
                        releasePendingShare(shareNetwork);
                        return;
                    } else Log.i(TAG, "Facebook OpenGraph Share Initiated");
                }
                    else if (isReaderShare) {
                        if (params == null || params.isEmpty()) {
                            Log.e(TAG, "Invalid Reader Share attempt: No params.");
                            releasePendingShare(shareNetwork);
                            return;
                        } else {
                            Log.i(TAG, "Facebook Reader Share Initiated");
                        }
                } else {
                    if (messageBody == null && postUrl == null && photoUri == null && videoUri == null && (photoUris == null || photoUris.isEmpty())) {
                        // no valid message or URL text to post, no video or photo, cancel operation
                        Log.d(TAG, "Invalid Intent Data - missing valid extras");
                        releasePendingShare(shareNetwork);
                        return;
                    } else {
                        Log.i(TAG, "Facebook Share Initiated");
                    }
                }

                // 2) Create the matching share task and execute it
                if(openGraph)
                    shareResult = new FacebookOpenGraphShareTask(mContext, postUrl, ogAction, ogObject, userPhotos,messageBody, placeId, withTags, privacy).execute();
                else if(isReaderShare) {
                    // Adds a fixed language to the caller's map before the task sends it.
                    params.put("language", "en-US"); // TODO is language stored?
                    shareResult = (new FacebookReaderShareTask(mContext, params)).execute();
                }
                else if(photoUri != null) {
                    shareResult = new FacebookPhotoShareTask(mContext, messageBody, photoUri,
                            placeId, albumId, withTags, privacy).execute();
                }
                else if(photoUris != null && photoUris.size()>0) {
                    shareResult = new FacebookMultiplePhotosShareTask(mContext, messageBody, photoUris,
                            placeId,albumId, withTags, privacy).execute();
                } else if(videoUri != null) {
                    shareResult = new FacebookVideoShareTask(mContext, messageBody, videoUri,
                            placeId, withTags, privacy).execute();
                }
                else {
                    shareResult = new FacebookTextShareTask(mContext, messageBody, postUrl,
                            placeId, withTags, privacy).execute();
                }

            } // Twitter Share
            else if (ACTION_SHARE_TWITTER.equals(shareNetwork)) {
                parentActivity = TwitterShareActivity.class;

                // 1) Extract all of the share info from the intent extras, which were packed by the createShareIntent() method
                messageBody = sourceExtras.getString(SHARE_MESSAGE);
                photoUri = sourceExtras.getParcelable(SHARE_PHOTO_URI);

                // Create Restore Intent - this will be used if network operation fails to allow user to retry posting
                restoreShareDialogIntent = createIntentToRestoreTwitterShareDialog(messageBody, photoUri);

                // check if this is a request to share reader params
                boolean isReaderShare = sourceExtras.getBoolean(IS_READER_SHARE, false);
                HashMap<String, String> params = (HashMap<String, String>)sourceExtras.getSerializable(READER_SHARE_PARAMS);

                // 1B) Initial Error-check on the Extras values is done here
                if(isReaderShare) {
                    if(params == null || params.isEmpty()) {

                        Log.e(TAG, "Invalid Reader Share attempt: No params.");
                        releasePendingShare(shareNetwork);
                        return;
                    } else {
                        Log.i(TAG, "Twitter Reader Share Initiated");
                    }
                } else {
                    // If the Twitter share request contains neither message nor photo, cancel all further processing.
                    if (messageBody == null && photoUri == null) {
                        // no valid message text to post, no photo, cancel operation
                        Log.e(TAG, "Invalid Intent Data - missing valid extras");
                        releasePendingShare(shareNetwork);
                        return;
                    } else {
                        Log.i(TAG, "Twitter Share Initiated");
                    }
                }

                if(isReaderShare) {
                    params.put("language", "en-US"); // TODO is language stored?
                    shareResult = (new TwitterReaderShareTask(mContext, params)).execute();
                }
                else if(photoUri != null) {
                    shareResult = new TwitterPhotoShareTask(mContext, messageBody, photoUri).execute();
                }
                else{
                    shareResult = new TwitterTextShareTask(mContext, messageBody).execute();
                }

            } else if (ACTION_SHARE_SINAWEIBO.equals(shareNetwork)) { // SinaWeibo Share
                parentActivity = SinaWeiboShareActivity.class;

                // 1) Extract all of the share info from the intent extras, which were packed by the createShareIntent() method
                messageBody = sourceExtras.getString(SHARE_MESSAGE);
                photoUri = sourceExtras.getParcelable(SHARE_PHOTO_URI);

                // Create Restore Intent - this will be used if network operation fails to allow user to retry posting
                restoreShareDialogIntent = createIntentToRestoreSinaWeiboShareDialog(messageBody, photoUri);

                // SinaWeibo has no validation. With no photo, the text task gets the message as
                // is, even when it is null.
                Log.i(TAG, "SinaWeibo Share Initiated");

                if(photoUri != null) {
                    shareResult = new SinaWeiboPhotoShareTask(mContext,
                            messageBody,
                            photoUri).execute();
                }
                else{
                    shareResult = new SinaWeiboTextShareTask(mContext,
                            messageBody).execute();
                }
            } // GoodReads Share

            else if (ACTION_SHARE_GOODREADS.equals(shareNetwork)) {

                // 1) Extract all of the share info from the intent extras, which were packed by the createShareIntent() method
                restoreShareDialogIntent = null;
                parentActivity = null;

                // This should be a Reader Share
                Serializable sendParams = sourceExtras.getSerializable(READER_SHARE_PARAMS);
                // The type is checked before the unchecked cast, so a non-map extra is logged and
                // dropped instead of throwing.
                if (sendParams == null || !(sendParams instanceof HashMap)) {
                    Log.e(TAG, "Invalid Reader Share attempt: No or wrong params.");
                    releasePendingShare(shareNetwork);
                    return;
                }
                HashMap<String, String> params = (HashMap<String, String>)sourceExtras.getSerializable(READER_SHARE_PARAMS);
                if (params.isEmpty()) {
                    Log.e(TAG, "Invalid Reader Share attempt: Empty params.");
                    releasePendingShare(shareNetwork);
                    return;
                }
                boolean shareToFb = sourceExtras.getBoolean(GR_EXTRA_SHARE_TO_FB, false);
                boolean shareToTw = sourceExtras.getBoolean(GR_EXTRA_SHARE_TO_TW, false);

                // Fixed keys overwrite any entries of the same name that the caller put in params.
                params.put("language", "en-US");
                StringBuilder targetNetworks = new StringBuilder("goodreads");
                if (shareToFb) {
                    targetNetworks.append(DELIMITER).append("facebook");
                }
                if (shareToTw) {
                    targetNetworks.append(DELIMITER).append("twitter");
                }
                // For example, shareToFb true and shareToTw false give "goodreads,facebook". With
                // both false the value is just "goodreads".
                params.put("target_networks", targetNetworks.toString());
                shareResult = (new GoodreadsShareTask(mContext, params)).execute();
            }
            else{
                Log.e(TAG, "Unknown Share Network: " + shareNetwork);
                return;
            }

            long shareEndTime = System.nanoTime();

            // Send NotificationManager With Error Data
            Log.d(TAG, "ShareResult: " + shareResult);

            // A null result sends no error notification, but the pending count is still
            // decremented below.
            if (shareResult == null) {
                Log.d(TAG, "Something went wrong. Result entry is null");
            } else {
                ShareResult.ShareStatus shareStatus = shareResult.getShareStatus();

                switch (shareStatus) {

                    //Handle these errors with an "Error Notification"

                    case OK:
                        Log.d(TAG, shareNetwork + " share successful; message: " + getErrorMessage(shareResult));
                        break;
                    case SERVER_ERROR:
                    case NETWORK_ERROR:
                        Log.d(TAG, shareNetwork + " share failure " + shareStatus + "; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.sn_share_failure_text);
                        break;
                    case THROTTLING_ERROR:
                        Log.d(TAG, shareNetwork + " share failure throttling; message: "  + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.post_throttled__message );
                        break;
                    case DUPLICATE_POST_ERROR:
                        Log.d(TAG, shareNetwork + " share failure duplicate; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.duplicate_post_message);
                        break;
                    case POST_TOO_LONG_ERROR:
                        Log.d(TAG, shareNetwork + " share failure post too long; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.post_exceeds_limit_message);
                        break;
                    case MEDIA_TOO_LARGE_ERROR:
                        Log.d(TAG, shareNetwork + " share failure media too large; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.media_exceeds_limit_message);
                        break;
                    case ILLEGAL_CONTENT_ERROR:
                        Log.d(TAG, shareNetwork + " share failure illegal content; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.illegal_content_post_message);
                        break;

                    //Handle these errors with an "Account Error Notification"
                    case AUTH_ERROR:
                        Log.d(TAG, shareNetwork + " share failure: account not linked/deactivated error; message: " + getErrorMessage(shareResult));
                        sendAccountErrorNotification(shareNetwork);
                        break;

                    case MISSING_PERMISSION_ERROR:
                        Log.d(TAG, shareNetwork + " share failure due to missing permission; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.missing_permission_message);
                        break;

                    case MISSING_REQUIRED_PARAMETER_ERROR:
                        Log.d(TAG, shareNetwork + " share failure due to missing parameter; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.sn_share_failure_text);
                        break;

                    case UNSUPPORTED_MEDIA_TYPE_ERROR:
                        Log.d(TAG, shareNetwork + " share failure unsupported media; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.unsupported_media_message);
                        break;
                    case UNKNOWN_ERROR:
                        Log.d(TAG, "Facebook Post Failure");
                        sendShareErrorNotification(shareNetwork, restoreShareDialogIntent, parentActivity, R.string.sn_share_failure_text);
                        break;
                    // Passing no restore intent gives a notification with only a title and icon
                    // and no tap action.
                    default:
                        Log.e(TAG, "Unknown result code returned:" + shareStatus + "; message: " + getErrorMessage(shareResult));
                        sendShareErrorNotification(shareNetwork, null, parentActivity, R.string.sn_share_failure_text);
                        break;
                }
            }

            // Nanoseconds divided by 1E09 give seconds; for example, 2,500,000,000 ns logs as
            // 2.5s.
            Log.i(TAG, shareNetwork + " Share Completed" + " (" + ((shareEndTime - shareStartTime) / 1E09) + "s");

            releasePendingShare(shareNetwork);

        }
        else {
            Log.i(TAG, "Intent Received with no extras - onHandleIntent");
        }
    }

    /**
     * Takes a request that onStartCommand counted off the count once it is handled or dropped,
     * and updates or clears the network's pending notification.
     */
    private void releasePendingShare(String shareNetwork) {
        synchronized (mPendingShareMap) {
            // Relies on onStartCommand having counted this action, so the map must still hold an
            // entry for it. Unboxing a missing entry throws here.
            int pendingShares = mPendingShareMap.get(shareNetwork)-1;

            mPendingShareMap.put(shareNetwork,pendingShares);
            updatePendingNotification(shareNetwork);
        }
    }

    /**
     * Returns an empty string when there is no exception, so the logs above never print "null".
     */
    private String getErrorMessage(ShareResult shareResult) {
        return (shareResult != null && shareResult.getSocialNetworkException() != null)?
                shareResult.getSocialNetworkException().getMessage() : "";
    }

    /**
     * The <code>sendShareErrorNotification</code> method is used to create and send notifications to the user
     * as a response to a discovered error during the posting process.
     * Each network needs to have its own Notification ID and Resources, which is determined by
     * the shareNetwork argument.
     * The user has the option of re-sending the post, and thus the intent must be included as well.
     *
     * @param shareNetwork
     * @param shareIntent
     * @param parentClass
     * @param errorMessageStringId
     */
    private void sendShareErrorNotification(final String shareNetwork, Intent shareIntent, Class parentClass, final int errorMessageStringId) {

        Log.d(TAG, "sendShareErrorNotification shareIntent: " + shareIntent + ", parentClass: " + parentClass);

        int notificationId;
        int errorMessageTitleId;
        int iconId;

        if (ACTION_SHARE_FACEBOOK.equals(shareNetwork)) {
            notificationId = FB_ID; // set to 0
            errorMessageTitleId = R.string.sn_fb_share_failure_title;
            iconId = R.drawable.ic_facebook_amazon_dark;
        } else  if (ACTION_SHARE_TWITTER.equals(shareNetwork)) {
            notificationId = TW_ID; // set to 1
            errorMessageTitleId = R.string.sn_tw_share_failure_title;
            iconId = R.drawable.ic_twitter_amazon_dark;
        } else if (ACTION_SHARE_GOODREADS.equals(shareNetwork)) {
            notificationId = GR_ID; // set to 2
            errorMessageTitleId = R.string.sn_gr_share_failure_title;
            iconId = R.drawable.ic_goodreads_amazon_dark;
        }
        else {
            notificationId = SW_ID; // set to 3
            errorMessageTitleId = R.string.sn_sw_share_failure_title;
            iconId = R.drawable.ic_weibo_amazon_dark;
        }

        // A fresh builder is created for each error notification
        Notification.Builder errorBuilder = new Notification.Builder(mContext);
        errorBuilder.setContentTitle(getString(errorMessageTitleId)).setSmallIcon(iconId);
        // ONLY If a shareIntent was included as part of the notification, perform this block:
        // Without it the notification only has the content title and resource icon
        if(shareIntent != null) {
            // Assign the Meaningful Error String as the content text
            // Make the notification auto-removed once the user has tapped on it
            errorBuilder.setContentText(getString(errorMessageStringId)).setAutoCancel(true);

            // Adding Intent + Back Stack so the user can attempt to post again, or cancel and return to the content
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Builds the back stack from the parent activity declared for parentClass. Backing out
            // of the restored dialog lands there instead of leaving the app.
            stackBuilder.addParentStack(parentClass);
            stackBuilder.addNextIntent(shareIntent); // Add the restore intent
            // Every error notification uses request code 0 with FLAG_UPDATE_CURRENT. A later
            // failure for the same network therefore replaces the extras of the earlier
            // PendingIntent, so the newest restore intent wins.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT);
            errorBuilder.setContentIntent(resultPendingIntent);
        }
        // Uses the same tag and id as the account error notification. For one network, whichever
        // error comes last replaces the other.
        mNotificationManager.notify(ERROR_TAG, notificationId, errorBuilder.build());


    }

    /**
     * This method is used to create and send a specific kind of error notification for when an
     * account error is found. The message tells the user to tap to link the correct social network.
     * Tapping the notification opens the link account page of that network.
     *
     * @param shareNetwork
     **/
    private void sendAccountErrorNotification(String shareNetwork) {
        // Always sets a tap action to the link account page. Any action other than Facebook,
        // Twitter or Goodreads is treated as SinaWeibo.
        Notification.Builder errorBuilder = new Notification.Builder(mContext);
        String linkAccountSocialNetworkName;
        int notificationId;

        errorBuilder.setContentText(getString(R.string.sn_account_error_text)).setAutoCancel(true);

        if (ACTION_SHARE_FACEBOOK.equals(shareNetwork)) {
            linkAccountSocialNetworkName = "FACEBOOK_ACCOUNT";
            notificationId = FB_ID;
            errorBuilder.setContentTitle(getString(R.string.sn_fb_account_error_title)).setSmallIcon(R.drawable.ic_facebook_amazon_dark);
        }else if (ACTION_SHARE_TWITTER.equals(shareNetwork)) {
            linkAccountSocialNetworkName = "TWITTER_ACCOUNT";
            notificationId = TW_ID;
            errorBuilder.setContentTitle(getString(R.string.sn_tw_account_error_title)).setSmallIcon(R.drawable.ic_twitter_amazon_dark);
        } else if (ACTION_SHARE_GOODREADS.equals(shareNetwork)) {
            linkAccountSocialNetworkName = "GOODREADS_ACCOUNT";
            notificationId = GR_ID;
            errorBuilder.setContentTitle(getString(R.string.sn_gr_account_error_title)).setSmallIcon(R.drawable.ic_goodreads_amazon_dark);
        } else {
            linkAccountSocialNetworkName = "WEIBO_ACCOUNT";
            notificationId = SW_ID;
            errorBuilder.setContentTitle(getString(R.string.sn_sw_account_error_title)).setSmallIcon(R.drawable.ic_weibo_amazon_dark);
        }

        // Takes the user to the link account page of the network
        final Intent settingsIntent = SocialPlatformUtils.createLinkIntent(linkAccountSocialNetworkName);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        stackBuilder.addNextIntent(settingsIntent);

        PendingIntent settingsPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        errorBuilder.setContentIntent(settingsPendingIntent);

        mNotificationManager.notify(ERROR_TAG, notificationId, errorBuilder.build());
                                  }

    /**
     * Needs an entry for shareNetwork in the map, because unboxing a missing value throws. Any
     * action other than the three checked below falls through to SinaWeibo.
     */
    private void updatePendingNotification(String shareNetwork){

        int pendingShares = mPendingShareMap.get(shareNetwork);
        Log.d(TAG, "Updating Pending Notification to " + pendingShares + " pending shares");
        int socialNetworkNameId;
        int iconId;
        int notificationId;
        if (ACTION_SHARE_FACEBOOK.equals(shareNetwork)) {
            socialNetworkNameId = R.string.facebook;
            iconId = R.drawable.ic_facebook_amazon_dark;
            notificationId = FB_ID;
        } else if (ACTION_SHARE_TWITTER.equals(shareNetwork)) {
            socialNetworkNameId = R.string.twitter;
            iconId = R.drawable.ic_twitter_amazon_dark;
            notificationId = TW_ID;
        } else if (ACTION_SHARE_GOODREADS.equals(shareNetwork)) {
            socialNetworkNameId = R.string.goodreads;
            iconId = R.drawable.ic_goodreads_amazon_dark;
            notificationId = GR_ID;
        }
        else  {
            socialNetworkNameId = R.string.sinaweibo;
            iconId = R.drawable.ic_weibo_amazon_dark;
            notificationId = SW_ID;
        }

        // Removing the entry at zero lets the next onStartCommand start the count again at 1. It
        // also clears the pending notification for this network.
        if(pendingShares==0){
            // remove from map, clear from notification queue
            mPendingShareMap.remove(shareNetwork);
            mNotificationManager.cancel(PENDING_TAG, notificationId);
        }else{
            // One builder is reused for every network. Each call therefore sets every field it
            // shows, so nothing from another network's last update is left behind. setNumber shows
            // the count, and the indeterminate progress bar stays until the count drops to zero.
            mPendingBuilder
                    .setContentTitle(
                            String.format(getString(R.string.sn_pending_share_notification_title),
                                    getString(socialNetworkNameId)))
                    .setContentText(getString(R.string.sn_pending_share_notification_text))
                    .setAutoCancel(false)
                    .setNumber(pendingShares)
                    .setProgress(0, 0, true)
                    .setSmallIcon(iconId);

            mNotificationManager.notify(PENDING_TAG, notificationId, mPendingBuilder.build());
        }


    }


}
