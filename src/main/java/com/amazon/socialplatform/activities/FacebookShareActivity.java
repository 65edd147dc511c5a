/*
 * Builds the compose screen for a Facebook post and sends the finished post to a background
 * service. initializeView reads the launching intent once and picks either a reader-share layout
 * or a standard share. For a standard share it fills the text, link and media preview from the
 * intent's extras and wires the buttons. The location, audience and tagged-friend pickers are
 * started for a result, and onActivityResult stores what they return in mFacebookPlace,
 * mFbPrivacySelection and mHereWithFriends. The post listener reads those fields with the text and
 * link fields, passes them to ShareIntentService and finishes the activity. Metric names collected
 * during setup are published together at its end.
 */
package com.amazon.socialplatform.activities;

import amazon.dialog.AmazonNoLBSDialog;
import amazon.widget.MediaController;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookPlace;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.helpers.LocationHelper;
import com.amazon.socialplatform.helpers.SharedPreferenceUtil;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.service.ShareIntentService;
import com.amazon.socialplatform.snds.utils.Utils;
import com.amazon.socialplatform.widget.SocialEditText;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;

import org.json.JSONException;

/**
 * Share Activity for creating a Facebook post
 */
public class FacebookShareActivity extends BaseShareActivity
{
    /**
     * Fully qualified class name, used for log tags. It is also the metric source for the
     * people-picker and audience-picker counts, while every other count uses METRIC_SOURCE.
     */
    private static final String LOG_TAG = FacebookShareActivity.class.getName();
    private static final String METRIC_SOURCE = FacebookShareActivity.class.getSimpleName();
    /**
     * A child activity may set this extra to true in RESULT_OK data. onActivityResult then
     * finishes this screen instead of applying the picker's result.
     */
    public static final String FINISH_ACTIVITY_KEY = "finish";

    private SocialEditText  mTextToShareField;
    private TextView mLinkToShareField;

    // Image to share
    private View mMediaPreviewContainer;
    /**
     * Set once by getShareMimeType from the intent type. It chooses the preview path, decides
     * whether caption text is read, and decides whether an Open Graph preview URI is kept.
     */
    private SocialShareMimeType mMimeType;
    private ImageView mOneImageToShareView;
    private VideoView mVideoToShareView;

    // Here with button
    private ImageView mHereWithButton;

    // Location Place button
    private ImageView mLocationButton;

    // Facebook privacy selection
    private ImageView mFbChooseAudienceButton;
    private View mFacebookShareContainer;
    /**
     * Audience value for the post. setPrivacyResources maps EVERYONE and ALL_FRIENDS to their own
     * icons and treats any other value as only-me. It is loaded from the last saved choice when
     * still null, and it is replaced by the audience picker's result.
     */
    private String  mFbPrivacySelection;

    /**
     * Request codes that onActivityResult matches to tell which picker has returned.
     */
    private static final int  PICK_LOCATION_RESULT = 1;
    private static final int  PICK_AUDIENCE_RESULT = 2;
    private static final int PICK_FRIENDS_RESULT = 3;
    /**
     * Place chosen in the location selector, or null when no place is tagged. Its id goes into the
     * share intent, and its id and name seed the selector when it is reopened.
     */
    private FacebookPlace mFacebookPlace;

    // Tagged friends for the share
    private ArrayList<BaseFacebookUser> mHereWithFriends;

    /**
     * Metric names are queued here while the view is built and handed to publishMetrics in one
     * batch. Later additions are not published again.
     */
    private Queue<String> mMetricList = new LinkedList<String>();

    /**
     * Open Graph values filled by setOpenGraphVars. They reach the service only when the post
     * listener was built with isOpenGraphShare set.
     */
    private Uri mPreviewUri;
    private String mCustomAction;
    private String mCustomObjectType;
    private ArrayList<String> mUserPhotos;

    /**
     * Position in milliseconds that setStreamingPreview seeks to, so the VideoView draws a frame
     * before playback starts.
     */
    private static final int SKIP_VIDEO_PREVIEW_MS = 1;

    /**
     * Set once the view has been built, so it is only initialized once.
     */
    private boolean viewInitialized = false;

    /**
     * Only logs the call and defers to the superclass, which is where initializeView is reached
     * from.
     */
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        Log.i( LOG_TAG, "onCreate" );
        super.onCreate( savedInstanceState );
    }

    /**
     * Returns false and logs a warning when Utils.isSNDSEndpointChina accepts the endpoint;
     * returns true for every other endpoint.
     */
    @Override
    protected boolean isSocialNetworkAllowed( String sndsEndpoint )
    {
        final boolean isFacebookAllowed;

        if ( Utils.isSNDSEndpointChina( sndsEndpoint ) )
        {
            Log.w( LOG_TAG, "Blocking Facebook share for SNDS endpoint " + sndsEndpoint );
            isFacebookAllowed = false;
        }
        else
        {
            isFacebookAllowed = true;
        }

        return isFacebookAllowed;
    }

    /**
     * Runs its body only on the first call. Later calls return at once, so text the user typed and
     * text appended from the intent are not replaced or appended twice.
     */
    @Override
    protected void initializeView()
    {
        if ( !viewInitialized )
        {
            viewInitialized = true;
        }
        else
        {
            // The view has already been initialized; don't overwrite the text fields etc.
            return;
        }

        // The layout must be set before findFieldsAndViews, because every lookup there needs the
        // inflated facebook_share views.
        setContentView( R.layout.facebook_share );

        findFieldsAndViews();
        updateHeader( R.drawable.ic_facebook_amazon_dark, R.string.facebook );

        // The action, type and extras of this intent drive every branch below.
        final Intent    launchingIntent = getIntentOrParcelable();
        final String    intentAction = launchingIntent.getAction();
        final String    intentType = launchingIntent.getType();
        mMimeType = getShareMimeType( intentType );
        Log.d( LOG_TAG, "MimeType of this share: " + mMimeType );
        Uri             oneImageLocation = null;
        ArrayList<Uri> imageUriList = null;
        Uri              videoLocation = null;

        // For an Open Graph share, EXTRA_TEXT must be a URL and becomes the link. It is not split
        // into message text and link.
        final boolean isOpenGraphShare = launchingIntent.getBooleanExtra( "android.intent.extra.og.IS_OPENGRAPH", false );
        Log.d( LOG_TAG, "isOpenGraph? " + isOpenGraphShare );

        // check test perf mode
        final boolean isTestPerfMode = launchingIntent.getBooleanExtra( SocialPlatformUtils.TEST_PERF_MODE, false );
        // The mode is stored globally through SocialPlatformUtils and read back further down to
        // disable the text field and hide the keyboard.
        if ( isTestPerfMode )
        {
            Log.d( LOG_TAG, "TestPerfMode ON" );
            SocialPlatformUtils.setTestPerfMode( true );
        }

        // Runs before the ACTION_SEND branch. setOpenGraphVars fills the link field, or shows a
        // dialog that finishes the activity when EXTRA_TEXT is not a valid URL.
        if ( isOpenGraphShare )
        {
            setOpenGraphVars( launchingIntent );
        }

        mMetricList.add( "FB_ShareDialog_Open_Count" );

        final boolean isReaderShare = launchingIntent.getBooleanExtra( "android.intent.extra.rs.IS_READERSHARE", false );
        Log.d( LOG_TAG, "isReaderShare? " + isReaderShare );

        // A reader share replaces the standard views with reader views and sets its own post and
        // cancel listeners. None of the standard listeners below are attached.
        if ( isReaderShare )
        {
            final Serializable paramsObj = launchingIntent.getSerializableExtra( "ReaderShareParams" );

            // getSerializableExtra can return any Serializable, so only the map type is checked
            // before the unchecked cast. Any other value just logs a warning.
            if ( paramsObj instanceof HashMap<?, ?> )
            {
                @SuppressWarnings( "unchecked" )
                final HashMap<String, String> readerShareParams = ( HashMap<String, String> ) paramsObj;
                createReaderShareViews( readerShareParams );
            }
            else
            {
                Log.w( LOG_TAG, "ReaderShareParams isn't HashMap" );
            }
        }
        else // standard Facebook share
        {
            // Appends the caption, or else EXTRA_TEXT, for non-text shares. For a text share
            // findPrepopulatedText returns null, and the text arrives through setShareTextOrLink
            // instead.
            handlePrepopulatedText( launchingIntent );

            if ( Intent.ACTION_SEND.equals( intentAction ) )
            {
                // Records whether this ACTION_SEND came as an Open Graph share or a plain send.
                mMetricList.add( isOpenGraphShare ? "FB_MimeType_OpenGraph" : "FB_MimeType_ActionSend" );

                // PHOTO and VIDEO load a preview from EXTRA_STREAM, and every other mime type is
                // treated as text. Each branch clears the opposite kind of preview.
                switch (mMimeType)
                {
                    case PHOTO:
                        mMetricList.add( "FB_MimeType_Image" );
                        // A missing EXTRA_STREAM gives null. setImagePreview then skips scaling,
                        // but the media container is still made visible.
                        oneImageLocation = launchingIntent.getParcelableExtra( Intent.EXTRA_STREAM );
                        setImagePreview( oneImageLocation );
                        mMediaPreviewContainer.setVisibility( View.VISIBLE );
                        break;
                    case VIDEO:
                        if ( mMimeType.equals( BaseShareActivity.SocialShareMimeType.VIDEO ) )
                        {
                            mMetricList.add( "FB_MimeType_Video" );
                        }
                        // The same EXTRA_STREAM URI is kept as videoLocation and later handed to
                        // the post listener as the video to upload.
                        videoLocation = launchingIntent.getParcelableExtra( Intent.EXTRA_STREAM );

                        setStreamingPreview( videoLocation );
                        mMediaPreviewContainer.setVisibility( View.VISIBLE );
                        break;
                    default:
                        // Text share: split out a link, if any
                        if ( !isOpenGraphShare )
                        {
                            // For a plain text share, the first URL token goes to the link field.
                            // For Open Graph, setOpenGraphVars has already set the link, so the
                            // text is not split again.
                            setShareTextOrLink( SocialPlatformUtils.getTextFromIntent( launchingIntent, Intent.EXTRA_TEXT ) );
                        }
                        // Text shares show no media preview, so both previews are cleared here.
                        clearImages();
                        clearVideo();
                }
            }
            else if ( Intent.ACTION_SEND_MULTIPLE.equals( intentAction ) )
            {
                // Every multiple send is counted as an image share, or as Open Graph, before its
                // contents are checked.
                mMetricList.add( isOpenGraphShare ? "FB_MimeType_OpenGraph" : "FB_ActionSendMultiple_Mimetype_Image" );

                imageUriList = launchingIntent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
                // A missing or empty list shows no preview, but it is still passed as is to the
                // post listener below.
                if ( imageUriList != null && !imageUriList.isEmpty() )
                {
                    // A list that mixes images with other types shows a dialog whose button
                    // finishes the activity.
                    if ( !isValidImageUriList( imageUriList ) )
                    {
                        showMixedMimetypesDisallowedDialog();
                    }
                    else
                    {
                        ImageView multipleImagesToShareView = (ImageView) findViewById( R.id.shareFacebookMultipleImages );
                        final int multiPhotoHeight = getResources().getInteger( R.integer.multi_photo_height );
                        final int multiPhotoWidth = getResources().getInteger( R.integer.multi_photo_width );

                        // Only the first URI is scaled into the preview. For example, three image
                        // URIs show the first image with the count label set to 3.
                        final boolean previewSuccess = SocialPlatformUtils.scaleAndAttachBitmapToView(
                                multiPhotoHeight, multiPhotoWidth, imageUriList.get( 0 ),
                                multipleImagesToShareView, getContentResolver() );
                        // A failed preview calls showInvalidMediaFileDialog, but the count label
                        // below is still filled in.
                        if ( !previewSuccess )
                        {
                            Log.w( LOG_TAG, "Cannot create preview for the image Uri" );
                            showInvalidMediaFileDialog();
                        }

                        final TextView multiplePhotoCount = (TextView) findViewById( R.id.shareFacebookMultiPhotoCount );
                        // The media container and count become visible only when the layout
                        // contains the count view.
                        if ( multiplePhotoCount != null )
                        {
                            mMediaPreviewContainer.setVisibility( View.VISIBLE );
                            multiplePhotoCount.setVisibility( View.VISIBLE );
                            int photoCount = imageUriList.size();
                            multiplePhotoCount.setText( String.valueOf( photoCount ) );
                        }
                    }
                }

                /* Clear video */
                clearVideo();
            }

            // final variables to be used in inner class.
            final ArrayList<Uri> imageUriListToShare = imageUriList;
            // Copied into finals so the inner listeners can capture them. Only the list is set for
            // ACTION_SEND_MULTIPLE; a PHOTO send sets only the image URI and a VIDEO send only the
            // video URI, and all stay null otherwise.
            final Uri oneImageLocationToShare = oneImageLocation;
            final Uri videoLocationToShare = videoLocation;

            // Taps on a friend span or location span inside the text field open the same pickers
            // as the toolbar buttons. A friend tap passes that friend to the people picker.
            mTextToShareField.setSocialTextActionListener( new SocialEditText.SocialTextActionListener()
            {
                @Override
                public void onFriendClicked( BaseFacebookUser selectedFriend )
                {
                    launchPeoplePicker( selectedFriend );
                }

                @Override
                public void onLocationClicked()
                {
                    launchLocationSelector();
                }
            } );

            // Set HereWith Button
            mHereWithFriends = new ArrayList<BaseFacebookUser>();
            // The accessibility description joins the message text and link text with a space. The
            // TextWatcher below rebuilds it after each edit.
            final ViewGroup shareFacebookContainer = (ViewGroup) findViewById( R.id.shareFacebookContainer );
            shareFacebookContainer
                    .setContentDescription( mTextToShareField.getText() + " " + mLinkToShareField.getText() );

            // Here with button to launch people picker
            mHereWithButton = (ImageView) findViewById( R.id.shareFacebookPickPeopleButton );
            // Demo mode only shows a dialog. Otherwise the tagging buttons are made unclickable
            // until onActivityResult restores them, so further taps cannot stack pickers.
            mHereWithButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( final View v )
                {
                    if ( mDemoManager != null && mDemoManager.isDemo() )
                    {
                        showDemoModeFeatureDisabledDialog();
                    }
                    else
                    {
                        blockActivityButtons();
                        AmazonMetricsUtil.recordCountIncrementByOne( LOG_TAG, "FB_Open_PeoplePicker" );
                        launchPeoplePicker( null );
                    }
                }
            } );

            // Location Button
            mLocationButton.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( final View v )
                {
                    // launchLocationSelector handles demo mode and disabled location services
                    // itself before any picker opens.
                    launchLocationSelector();
                }
            } );

            // In test perf mode, disable the text field and keep the virtual keyboard hidden
            if ( SocialPlatformUtils.isTestPerfMode() )
            {
                // Test perf mode disables input on the field and keeps the soft keyboard hidden.
                mTextToShareField.setEnabled( false );
                mTextToShareField.setInputType( InputType.TYPE_NULL );
                getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
            }

            // Tapping the container focuses the text field and shows the keyboard
            mFacebookShareContainer.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick( final View v )
                {
                    // Moving focus to the field before showSoftInput is needed, since the keyboard
                    // attaches to the focused view. A tap anywhere in the container therefore
                    // starts editing.
                    final InputMethodManager mgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                    mTextToShareField.requestFocus();
                    mgr.showSoftInput( mTextToShareField, InputMethodManager.SHOW_IMPLICIT );
                }
            } );

            // Set TextChangedListener on mTextToShareField, so the content description can updated accordingly
            mTextToShareField.addTextChangedListener( new TextWatcher() {

                @Override
                public void afterTextChanged( final Editable s )
                {
                    // Called after every edit, so the description always matches the current
                    // message and link.
                    shareFacebookContainer.setContentDescription( mTextToShareField.getText() + " "
                            + mLinkToShareField.getText() );
                }

                @Override
                public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after )
                {
                }

                @Override
                public void onTextChanged( final CharSequence s, final int start, final int before, final int count )
                {
                }
            } );

            // Set post button post listener
            mPositiveButton.setOnClickListener( new SharePostButtonClickListener(
                    isOpenGraphShare, imageUriListToShare, oneImageLocationToShare, videoLocationToShare ) );

            // Cancel reports RESULT_CANCELED through setResultImpl and closes without starting the
            // share service.
            mNegativeButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    setResultImpl( RESULT_CANCELED );
                    finish();
                }
            } );

            // Check privacy - if not supplied, go get from cache
            if ( mFbPrivacySelection == null )
            {
                // Reached only when no audience has been set yet. The last saved choice is loaded,
                // and the button's icon and description are refreshed to match it.
                mFbPrivacySelection = SharedPreferenceUtil.getLastSelectedAudience( this );
                setPrivacyResources();
            }

            // Set privacy audience selection button
            mFbChooseAudienceButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( final View view )
                {
                    // Launch Audience Picker
                    blockActivityButtons();

                    // The picker receives the current audience under SelectedAudience and answers
                    // with PICK_AUDIENCE_RESULT. The buttons stay blocked until that result
                    // arrives.
                    AmazonMetricsUtil.recordCountIncrementByOne( LOG_TAG, "FB_Open_PickAudience" );
                    Intent audienceIntent = new Intent( FacebookShareActivity.this, FacebookAudienceSelectorActivity.class );
                    audienceIntent.putExtra( "SelectedAudience", mFbPrivacySelection );
                    startActivityForResult( audienceIntent, PICK_AUDIENCE_RESULT );
                }
            } );

            // When the screen is reopened from a notification, the earlier text from TEXT_RESTORE
            // is appended after any text already placed in the field.
            if ( launchingIntent.getBooleanExtra( "restoreDialog", false ) )
            {
                Log.d( LOG_TAG, "Restore dialog from notification" );
                final CharSequence textToAppend = SocialPlatformUtils.getTextFromIntent( launchingIntent, "android.intent.extra.TEXT_RESTORE" );
                if ( !TextUtils.isEmpty( textToAppend ) )
                {
                    mTextToShareField.append( textToAppend );
                }
            }

            // Sets focus on text view and then sets soft keyboard to visible
            mTextToShareField.postDelayed( new Runnable() {
                @Override
                public void run()
                {
                    // Focus is requested 10 ms after setup through postDelayed, not immediately
                    // during it.
                    mTextToShareField.requestFocus();
                }
            }, 10 );
            // Asks the window to show the soft keyboard whenever it gains focus.
            getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

            // Publishes every queued name, including the Url, Text and Extra_Text names added by
            // the helper methods during setup.
            publishMetrics( METRIC_SOURCE, mMetricList );
        }
    }

    @Override
    public void onDestroy()
    {
        // Releases the previews before the superclass teardown; clearVideo stops playback and
        // drops the video URI.
        clearImages();
        clearVideo();

        super.onDestroy();
    }

    /**
     * A null list or a list with fewer than two items is valid without checking types. In a longer
     * list, a null URI fails the check. Each type comes from the ContentResolver, with a fallback
     * read from the URI itself, and a URI whose type stays unknown is allowed. For example,
     * image/jpeg with video/mp4 returns false, and image/png with an unknown type returns true.
     */
    private boolean isValidImageUriList( final List<Uri> uriList )
    {
        // check null or just one image, means valid.
        if ( uriList == null || 2 > uriList.size() )
        {
            return true;
        }

        final ContentResolver contentResolver = getContentResolver();
        for ( Uri uri : uriList )
        {
            if ( null == uri )
            {
                return false;
            }

            String mimetype = contentResolver.getType( uri );
            // An empty resolver type falls back to getMimeTypeFromUri. Only a type that is still
            // non-empty is tested against isImageType.
            if ( TextUtils.isEmpty( mimetype ) )
            {
                mimetype = SocialPlatformUtils.getMimeTypeFromUri( uri );
            }

            if ( !TextUtils.isEmpty( mimetype ) )
            {
                if ( !SocialPlatformUtils.isImageType( mimetype ) )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Prepares any prepopulated text (either EXTRA_SHARE_CAPTION or EXTRA_TEXT) for display in the intent.
     *
     * @param launchingIntent
     *            Intent that launched this activity.
     */
    private void handlePrepopulatedText( final Intent launchingIntent )
    {
        // Empty text adds nothing here; setExtraText also checks for empty text and is the only
        // place that queues the Extra_Text metric.
        final CharSequence prepopulatedText = findPrepopulatedText( launchingIntent, mMimeType );
        if ( !TextUtils.isEmpty( prepopulatedText ) )
        {
            Log.d( LOG_TAG, "Pre-populated text not empty, will use in message" );
            setExtraText( prepopulatedText );
        }
    }

    /**
     * Finds any prepopulated text (either EXTRA_SHARE_CAPTION or EXTRA_TEXT) to display in the intent.
     *
     * @param launchingIntent
     *            Intent that launched this activity.
     * @param mimeType
     *            mime type of what we're sharing.
     * @return prepopulated text extracted from the intent, or null if none found.
     */
    static CharSequence findPrepopulatedText( final Intent launchingIntent, final SocialShareMimeType mimeType )
    {
        // Static and package-visible, so it depends only on the intent and mime type. It returns
        // null for TEXT shares because their text goes through setShareTextOrLink.
        CharSequence prepopulatedText = null;
        if ( !SocialShareMimeType.TEXT.equals( mimeType ) )
        {
            if ( launchingIntent.hasExtra( "android.intent.extra.SHARE_CAPTION" ) )
            {
                prepopulatedText = launchingIntent.getStringExtra( "android.intent.extra.SHARE_CAPTION" );
                Log.d( LOG_TAG, "Pre-populated text from EXTRA_SHARE_CAPTION" );
            }

            // An absent or empty caption falls back to EXTRA_TEXT. For example, a photo share with
            // an empty caption and EXTRA_TEXT "Look" returns "Look".
            if ( TextUtils.isEmpty( prepopulatedText ) )
            {
                prepopulatedText = SocialPlatformUtils.getTextFromIntent( launchingIntent, Intent.EXTRA_TEXT );
                Log.d( LOG_TAG, "Pre-populated text from EXTRA_TEXT" );
            }
        }
        return prepopulatedText;
    }

    /**
     * Hides the standard text and link containers and has createReaderShareViewsCommon build the
     * reader views inside the root layout. It then replaces both button listeners and publishes
     * the metrics queued so far.
     */
    private void createReaderShareViews( final HashMap<String, String> readerShareParams )
    {
        updateVisibility( R.id.shareFacebookContainer, View.GONE );
        updateVisibility( R.id.facebookShareLinksContainer, View.GONE );

        final int containerLayoutId = R.id.facebook_share_root_view;
        createReaderShareViewsCommon( readerShareParams, containerLayoutId );

        // Replace cancel button listener
        mNegativeButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        setResultImpl( RESULT_CANCELED );
                        finish();
                    }
                }
        );

        // The post listener keeps this same map object and later writes the note into it before
        // handing it to the service.
        mPositiveButton.setOnClickListener( new ReaderSharePostButtonClickListener( readerShareParams ) );

        publishMetrics( METRIC_SOURCE, mMetricList );
    }

    /**
     * Posts a reader share. The note typed in readerShareText is stored under note_text in the
     * map, and ShareIntentService receives the whole map.
     */
    private class ReaderSharePostButtonClickListener implements View.OnClickListener
    {
        private HashMap<String, String> mReaderShareParams;

        public ReaderSharePostButtonClickListener( final HashMap<String, String> readerShareParams )
        {
            mReaderShareParams = readerShareParams;
        }

        @Override
        public void onClick( final View v )
        {
            final SocialEditText essayText = (SocialEditText) findViewById( R.id.readerShareText );
            final String message = essayText.getMessageText().toString();

            final String highlightText = mReaderShareParams.get( "highlight_text" );
            // A post needs either a highlight or a note that is not only whitespace. For example,
            // no highlight and a note of "  " shows the error dialog and keeps the screen open.
            if ( TextUtils.isEmpty( highlightText ) && TextUtils.isEmpty( message.trim() ) )
            {
                final ShareErrorDialog dialog = new ShareErrorDialog( R.string.sn_error_title, R.string.reader_share_note_empty_message);
                dialog.show( getFragmentManager(), LOG_TAG );
            }
            else
            {
                AmazonMetricsUtil.recordCountIncrementByOne( METRIC_SOURCE, "FB_PostButtonClicked" );
                mReaderShareParams.put( "note_text", message );

                // Hide the keyboard when sharing
                SocialPlatformUtils.dismissKeyboard( FacebookShareActivity.this, mTextToShareField.getWindowToken() );

                final Intent serviceIntent = ShareIntentService.createFacebookReaderShareIntent( mContext, mReaderShareParams );
                startService( serviceIntent );
                // The calling app gets RESULT_OK with an intent built from the note text by
                // createResultIntent.
                setResultImpl( RESULT_OK, createResultIntent( message ) );
                finish();
            }
        }
    }

    /**
     * Refreshes the resources (text and image) associated with the selected privacy
     */
    private void setPrivacyResources()
    {
        // Does nothing until findFieldsAndViews has found the button. mFbPrivacySelection must be
        // non-null here because equals is called on it. For example, "ALL_FRIENDS" shows the
        // friends icon, and any unknown value shows only-me.
        if ( mFbChooseAudienceButton != null )
        {
            int imageRes;
            String audience;
            if ( mFbPrivacySelection.equals( "EVERYONE" ) )
            {
                imageRes = R.drawable.pick_audience_public_image_button_states;
                audience = getString( R.string.facebook_privacy_everyone );
            }
            else if ( mFbPrivacySelection.equals( "ALL_FRIENDS" ) )
            {
                imageRes = R.drawable.pick_audience_friends_image_button_states;
                audience = getString( R.string.facebook_privacy_friends );
            }
            else
            {
                imageRes = R.drawable.pick_audience_onlyme_image_button_states;
                audience = getString( R.string.facebook_privacy_self );
            }

            mFbChooseAudienceButton.setImageResource( imageRes );
            // The talkback prefix and the audience name are joined with no separator added here.
            mFbChooseAudienceButton.setContentDescription( getString( R.string.talkback_privacy ) + audience );
        }
    }

    /**
     * Searches for and returns the first valid URL token in the provided text.
     *
     * @param textToShare
     *            Text to search for an URL in.
     * @return Extracted URL, if any, or null if not found.
     */
    static String findUrlInText( final String textToShare )
    {
        // Splits on whitespace using StringTokenizer's default delimiters and returns the first
        // token isValidURL accepts. Punctuation attached to a token stays part of it. textToShare
        // must not be null, since StringTokenizer rejects null.
        final StringTokenizer strTok = new StringTokenizer( textToShare );

        while ( strTok.hasMoreTokens() )
        {
            final String strTokTemp = strTok.nextToken();

            if ( SocialPlatformUtils.isValidURL( strTokTemp ) )
            {
                Log.d( LOG_TAG, "Found URL: " + strTokTemp );
                return strTokTemp;
            }
        }
        return null;
    }

    /**
     * Tries to extract any URLs from the text, displays those and then displays the full text for editing.
     *
     * @param prepopulatedText
     *            text to display and split out URLs.
     */
    private void setShareTextOrLink( final CharSequence prepopulatedText )
    {
        if ( prepopulatedText == null )
        {
            Log.d( LOG_TAG, "Null text message" );
        }
        else
        {
            final String textToShare = prepopulatedText.toString();

            if ( !TextUtils.isEmpty( textToShare ) )
            {
                // For example, with "read X now", the tokens read, X and now are tested in order,
                // and the first one accepted is returned.
                final String url = findUrlInText( textToShare );
                final boolean hasUrl = !TextUtils.isEmpty( url );

                // If found valid url then show in link field.
                if ( hasUrl )
                {
                    // The link field is hidden until a URL is found. Only the first URL is shown
                    // there, even when the text holds several.
                    mLinkToShareField.setVisibility( View.VISIBLE );
                    mLinkToShareField.setText( url );
                    Log.d( LOG_TAG, "Adding URL" );
                    mMetricList.add( "FB_MimeType_Url" );
                }
                // Add the full text to the normal text view unless it is only the URL.
                if ( !hasUrl || !textToShare.equals( url ) )
                {
                    Log.d( LOG_TAG, "Adding full text message" );
                    // Appends the full text, URL included, unless the text is exactly the URL. A
                    // lone URL fills only the link field, while "hi" plus a URL fills both fields.
                    mTextToShareField.append( textToShare );
                    mMetricList.add( "FB_MimeType_Text" );
                }
            }
        }
    }

    private void setExtraText( final CharSequence extraText )
    {
        // Adds nothing when the text is null or empty, so the Extra_Text metric counts only shares
        // that really had extra text.
        if ( !TextUtils.isEmpty( extraText ) )
        {
            mTextToShareField.append( extraText );
            Log.d( LOG_TAG, "Using extra text" );
            mMetricList.add( "FB_MimeType_Extra_Text" );
        }
    }

    /**
     * Keeps the EXTRA_STREAM preview URI only for text-typed shares and stores the custom action,
     * object type and photo URL strings for the post listener. EXTRA_TEXT must be a valid URL, and
     * it then becomes the link.
     */
    private void setOpenGraphVars( final Intent launchingIntent )
    {
        if (mMimeType == BaseShareActivity.SocialShareMimeType.TEXT)
        {
            mPreviewUri = launchingIntent.getParcelableExtra( Intent.EXTRA_STREAM );
        } else
        {
            mPreviewUri = null;
        }
        mCustomAction = launchingIntent.getStringExtra( "android.intent.extra.og.CUSTOM_ACTION" );
        mCustomObjectType = launchingIntent.getStringExtra( "android.intent.extra.og.OBJECT_TYPE" );
        mUserPhotos = launchingIntent.getStringArrayListExtra( "android.intent.extra.og.PHOTO_URL_STRINGS" );

        CharSequence url = SocialPlatformUtils.getTextFromIntent( launchingIntent, Intent.EXTRA_TEXT );

        if (url != null && SocialPlatformUtils.isValidURL( url.toString() ))
        {
            mLinkToShareField.setVisibility( View.VISIBLE );
            mLinkToShareField.setText( url );
        } else {
            Log.e( LOG_TAG, "Invalid URL on OG Share");
            // Both the button and a dismissal finish the activity, so the share cannot go on
            // without a valid link.
            final AlertDialog myAlertDialog = new AlertDialog.Builder( mContext )
                    .setTitle( R.string.invalid_media_file_title )
                    .setMessage( R.string.sn_fb_share_invalid_url_text )
                    .setPositiveButton( R.string.cancel_button_label, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( final DialogInterface dialogInterface, final int i )
                        {
                            finish();
                        }
                    } )
                    .setOnDismissListener( new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss( final DialogInterface dialog )
                        {
                            finish();
                        }
                    } )
                    .create();
            myAlertDialog.show();
        }
    }

    /**
     * Sets the preview image on the end of the activity.
     *
     * @param oneImageLocation
     *            Uri of the image to load into the preview view.
     */
    private void setImagePreview( final Uri oneImageLocation )
    {
        // Single Image
        mOneImageToShareView = (ImageView) findViewById( R.id.shareFacebookImage );
        // mOneImageToShareView is looked up only here, so it stays null unless a photo share ran.
        // A null URI leaves the view empty, and the video preview is cleared afterwards in every
        // case.
        if ( oneImageLocation != null )
        {
            final int singlePhotoHeight = getResources().getInteger( R.integer.single_photo_height );
            final int singlePhotoWidth = getResources().getInteger( R.integer.single_photo_width );

            final boolean previewSuccess = SocialPlatformUtils.scaleAndAttachBitmapToView(
                    singlePhotoHeight, singlePhotoWidth, oneImageLocation, mOneImageToShareView, getContentResolver() );

            if ( !previewSuccess )
            {
                Log.w( LOG_TAG, "Cannot create preview for image Uri" );
                showInvalidMediaFileDialog();
            }
        }

        /* Clear video */
        clearVideo();
    }

    private void setStreamingPreview( final Uri videoLocation )
    {
        // The VideoView is looked up only here, so it stays null for other shares and clearVideo
        // then does nothing.
        mVideoToShareView = (VideoView) findViewById( R.id.shareFacebookVideo );

        final View videoToShareViewContainer = findViewById( R.id.shareFacebookVideoContainer );
        // For a non-null URI, the container is shown, the mini-player controller is attached and
        // the URI is loaded. A null URI shows nothing, and the image preview is cleared in every
        // case.
        if ( videoLocation != null )
        {
            videoToShareViewContainer.setVisibility( View.VISIBLE );

            final MediaController mediaController = (MediaController) findViewById( R.id.amazonMediaController );

            mediaController.setMainLayout( R.layout.custom_mini_player );

            // Re-call refresh layout so above static layout will be used
            mediaController.refreshLayout();

            mVideoToShareView.setMediaController( mediaController );
            mVideoToShareView.setVideoURI( videoLocation );
            mVideoToShareView.seekTo( SKIP_VIDEO_PREVIEW_MS ); // Seek past the start to show a preview frame
        }

        /* Clear image ImageViews */
        clearImages();
    }

    /**
     * Clears out the image previews.
     */
    private void clearImages()
    {
        // Only the single-image view is held in a field, so it is the only view reset here.
        SocialPlatformUtils.clearImage( mOneImageToShareView );
    }

    /**
     * Clears out the video preview.
     */
    private void clearVideo()
    {
        // Stopping playback and clearing the URI lets the VideoView drop its stream once the
        // preview is no longer shown.
        if ( mVideoToShareView != null )
        {
            mVideoToShareView.stopPlayback();
            mVideoToShareView.setVideoURI( null );
        }
    }

    @Override
    protected void findFieldsAndViews()
    {
        // Runs the superclass lookups before these ones. initializeView calls this right after
        // setContentView, so each lookup depends on the facebook_share layout.
        super.findFieldsAndViews();

        mTextToShareField = (SocialEditText) findViewById( R.id.shareFacebookText );
        mLinkToShareField = (TextView) findViewById( R.id.shareFacebookLink );

        // Privacy selection
        mFbChooseAudienceButton = (ImageView) findViewById( R.id.shareFacebookPickAudienceButton );

        // Tag Location button
        mLocationButton = (ImageView) findViewById( R.id.shareFacebookPickLocationButton );

        mFacebookShareContainer = findViewById( R.id.shareFacebookContainer );

        mMediaPreviewContainer = findViewById( R.id.shareFacebookMediaContainer );
    }

    @Override
    protected boolean isSocialNetworkLinked( final SNDSClient client )
        throws IOException, JSONException
    {
        // Delegates the check to the client. IOException and JSONException from that call pass
        // through to the caller.
        return client.isFacebookLinked();
    }

    @Override
    protected SNDSConstants.SocialNetworkType getSocialNetworkType()
    {
        return SNDSConstants.SocialNetworkType.FACEBOOK;
    }

    @Override
    protected String getSocialNetworkName()
    {
        return getString( R.string.facebook );
    }

    @Override
    protected String getLinkIntentSocialNetworkName()
    {
        // Fixed network key for link intents, kept separate from the localized display name
        // returned above.
        return "FACEBOOK_ACCOUNT";
    }

    @Override
    protected int getPostCharacterCount( final String shareText )
    {
        // No character limit is enforced for Facebook posts
        return Integer.MAX_VALUE;
    }

    @Override
    protected void onStart()
    {
        Log.i( LOG_TAG, "OnStart" );
        super.onStart();
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        // The buttons are unblocked first for every result, cancels included, so the pickers can
        // be opened again.
        unblockActivityButtons();

        boolean shouldFinishThisActivity = false;
        if ( resultCode == RESULT_OK )
        {
            // Only a RESULT_OK result that carries FINISH_ACTIVITY_KEY set to true closes this
            // screen, and the picker's data is then ignored.
            if ( data != null && data.hasExtra( FINISH_ACTIVITY_KEY ) && ( data.getBooleanExtra( FINISH_ACTIVITY_KEY, false ) ) )
            {
                shouldFinishThisActivity = true;
                Log.d( LOG_TAG, "Receive finish flag from child activity, about to close this activity" );
            }
        }

        if ( shouldFinishThisActivity )
        {
            finish();
        }
        else
        {
            switch ( requestCode )
            {
                case PICK_LOCATION_RESULT:
                    // Both id and name must be present to set a place. Otherwise any earlier place
                    // is cleared and its icon reset, so a picker that returns no place removes the
                    // tag. That path returns without calling the superclass.
                    if ( data != null
                            && data.getStringExtra( "locationId" ) != null
                            && data.getStringExtra( "locationName" ) != null )
                    {
                        mLocationButton.setImageResource( R.drawable.pick_location_image_button_active_states );
                        mTextToShareField.setLocation( data.getStringExtra( "locationName" ) );

                        mFacebookPlace = new FacebookPlace();
                        mFacebookPlace.setId( data.getStringExtra( "locationId" ) );
                        mFacebookPlace.setName( data.getStringExtra( "locationName" ) );
                    } else {
                        if (mFacebookPlace != null)
                        {
                            mLocationButton.setImageResource( R.drawable.pick_location_image_button_states );
                            mTextToShareField.setLocation( null );
                            mFacebookPlace = null;
                        }
                        return;
                    }
                    break;

                case PICK_AUDIENCE_RESULT:
                    // Applied whenever data is non-null, whatever the result code is, and the
                    // button is refreshed with the new value.
                    if ( data != null )
                    {
                        mFbPrivacySelection = data.getStringExtra( "Facebook_AudienceSelector_Activity_Result" );
                        Log.d( LOG_TAG, "PICK_AUDIENCE_RESULT: Data " + mFbPrivacySelection );
                        setPrivacyResources();
                    }
                    break;

                case PICK_FRIENDS_RESULT:
                    // Needs RESULT_OK and the keyHereWithFriends extra. A cancel keeps the current
                    // list and returns without calling the superclass.
                    if ( resultCode == RESULT_OK && data != null && data.hasExtra( "keyHereWithFriends" ) )
                    {
                        mHereWithFriends = FacebookPeoplePickerActivity.getFriendsFromIntent( data );

                        final ImageView hereWithButton =  (ImageView) findViewById( R.id.shareFacebookPickPeopleButton );
                        if ( hereWithButton != null )
                        {
                            // A null or empty list switches the button back to its idle icon, and
                            // a non-empty list shows the active icon.
                            if ( mHereWithFriends != null && mHereWithFriends.size() > 0 )
                            {
                                hereWithButton.setImageResource( R.drawable.pick_people_image_button_active_states );
                            }
                            else
                            {
                                hereWithButton.setImageResource( R.drawable.pick_people_image_button_states );
                            }
                        }

                        // Saving the friends may fail. Any exception is only logged, and the
                        // picked list is still applied to the text field.
                        try
                        {
                            SharedPreferenceUtil.updateTaggedFriends( mContext, mHereWithFriends );
                        } catch (Exception e)
                        {
                            Log.w( LOG_TAG, "Error trying to save tagged friends", e );
                        }

                        mTextToShareField.setHereWithFriends( mHereWithFriends );
                    }
                    else
                    {
                        return;
                    }
                    break;

                default:
                    break;
            }
            // Reached for audience results, unknown request codes and a picked location.
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

    /**
     * Keeps the media URIs captured at setup but reads the text, link, place, friends and audience
     * from the activity at click time, so later picker results are included. The service is then
     * started, RESULT_OK is set and the activity finishes.
     */
    private class SharePostButtonClickListener implements View.OnClickListener
    {
        private boolean mIsOpenGraphShare;
        private ArrayList<Uri> mImageUriListToShare;
        private Uri mImageUriToShare;
        private Uri mVideoUriToShare;

        public SharePostButtonClickListener(boolean isOpenGraphShare, ArrayList<Uri> imageUriListToShare, Uri imageUriToShare, Uri videoUriToShare)
        {
            mIsOpenGraphShare = isOpenGraphShare;
            mImageUriListToShare = imageUriListToShare;
            mImageUriToShare = imageUriToShare;
            mVideoUriToShare = videoUriToShare;
        }

        @Override
        public void onClick(View v)
        {
            // Hide the keyboard when sharing
            SocialPlatformUtils.dismissKeyboard( FacebookShareActivity.this, mTextToShareField.getWindowToken() );
            AmazonMetricsUtil.recordCountIncrementByOne( METRIC_SOURCE, "FB_PostButtonClicked" );
            // The metric name embeds the selection, for example FB_Audience_EVERYONE.
            AmazonMetricsUtil.recordCountIncrementByOne( METRIC_SOURCE,  "FB_Audience_" + mFbPrivacySelection );

            final Intent shareIntent;
            if ( mIsOpenGraphShare )
            {
                // Open Graph posts also send the custom action, object type, preview URI, photo
                // URL strings and mime type. A null place sends a null place id.
                shareIntent = ShareIntentService.createFacebookOGShareIntent(
                        mContext, mLinkToShareField.getText().toString(), mCustomAction, mCustomObjectType, mTextToShareField.getMessageText().toString(),
                        mFacebookPlace != null ? mFacebookPlace.getId() : null, mHereWithFriends, mFbPrivacySelection,
                        mMimeType, mPreviewUri, mUserPhotos, mImageUriListToShare );
            }
            else
            {
                // Regular posts send the message, link, the single image or video URI, or the
                // image list, along with the place id, friends and audience.
                shareIntent =  ShareIntentService.createFacebookShareIntent(
                        mContext, mTextToShareField.getMessageText().toString(), mLinkToShareField.getText().toString(),
                        mImageUriToShare, mImageUriListToShare, mVideoUriToShare, mFacebookPlace != null ? mFacebookPlace.getId() : null,
                        mHereWithFriends, mFbPrivacySelection);
            }

            startService( shareIntent );
            setResultImpl( RESULT_OK );
            finish();
        }
    }

    /**
     * Opens the people picker with the current tagged list and a friend to start on: the tapped
     * friend from a text span, or null from the toolbar button. The answer comes back as
     * PICK_FRIENDS_RESULT.
     */
    private void launchPeoplePicker( final BaseFacebookUser selectedFriend )
    {
        AmazonMetricsUtil.recordCountIncrementByOne( LOG_TAG, "FB_Open_PeoplePickerFromFriend" );
        startActivityForResult(
                FacebookPeoplePickerActivity.buildIntentWithFriends(
                        FacebookShareActivity.this,
                        mHereWithFriends,
                        selectedFriend ),
                PICK_FRIENDS_RESULT );
    }

    private void launchLocationSelector()
    {
        // Demo mode shows a dialog instead of the picker.
        if ( mDemoManager != null  && mDemoManager.isDemo() )
        {
            showDemoModeFeatureDisabledDialog();
        }
        else
        {
            // Check if LBS is enabled
            final boolean lbsEnabled = new LocationHelper().isLBSEnabled( mContext );
            // With location services off, only the no-LBS dialog is shown. The buttons are blocked
            // only when the selector really opens, so they stay usable otherwise.
            if ( !lbsEnabled )
            {
                new AmazonNoLBSDialog( mContext ).show();
            }
            else
            {
                // Launch Location Search Page
                blockActivityButtons();
                final Intent locationIntent = new Intent( mContext, FacebookLocationSelectorActivity.class );
                // A place that is already chosen is sent as locationId and locationName, so the
                // selector opens with it.
                if ( mFacebookPlace != null )
                {
                    locationIntent.putExtra(
                            "locationId",
                            mFacebookPlace.getId() );
                    locationIntent.putExtra(
                            "locationName",
                            mFacebookPlace.getName() );
                }

                AmazonMetricsUtil.recordCountIncrementByOne( METRIC_SOURCE, "FB_Open_PickLocation" );
                startActivityForResult( locationIntent, PICK_LOCATION_RESULT );
            }
        }
    }

    /**
     * Reenables tagging functionality onActivityResult
     */
    private void unblockActivityButtons()
    {
        // mHereWithButton is assigned only on the standard share path, so each button is
        // null-checked before use.
        if ( mLocationButton != null )
        {
            mLocationButton.setClickable( true );
        }

        if ( mFbChooseAudienceButton != null )
        {
            mFbChooseAudienceButton.setClickable( true );
        }

        if ( mHereWithButton != null )
        {
            mHereWithButton.setClickable( true );
        }
    }

    /**
     * Click lock to block tagging features while activity transitions.
     */
    private void blockActivityButtons()
    {
        // Every call here must be matched by a result in onActivityResult, which is the only place
        // the buttons are made clickable again.
        if ( mLocationButton != null )
        {
            mLocationButton.setClickable( false );
        }

        if ( mFbChooseAudienceButton != null )
        {
            mFbChooseAudienceButton.setClickable( false );
        }

        if ( mHereWithButton != null )
        {
            mHereWithButton.setClickable( false );
        }
    }

    private void showDemoModeFeatureDisabledDialog()
    {
        // getDemoWarningString supplies the message text for the feature_not_available key.
        final String demoDialogText = mDemoManager.getDemoWarningString( "feature_not_available" );

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder( mContext )
                .setMessage( demoDialogText )
                .setPositiveButton( R.string.positive_button, new DialogInterface.OnClickListener()
                {
                    // The button does nothing beyond the default dismissal, so the screen stays
                    // open.
                    @Override
                    public void onClick( final DialogInterface dialogInterface, final int i )
                    {

                    }
                } );
        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    private void showMixedMimetypesDisallowedDialog()
    {
        final AlertDialog alertDialog = new AlertDialog.Builder( mContext )
                .setTitle( R.string.mixed_media_not_supported_title )
                .setMessage( R.string.mixed_media_not_supported_message )
                .setPositiveButton( R.string.positive_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int i )
                    {
                        // Pressing the button finishes the activity, so a mixed list is not posted
                        // from this screen.
                        finish();
                    }
                } )
                .create();
        alertDialog.show();
    }
}
