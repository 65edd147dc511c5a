/*
 * Builds the Twitter share dialog on top of BaseShareActivity, in one of two modes chosen by a
 * reader-share boolean extra. In reader-share mode, createReaderShareViews takes a params map from
 * the intent and builds a note dialog; its Post button adds the typed note to that map and sends
 * the map through ShareIntentService. Otherwise initializeView, like the Weibo dialog, fills a
 * text field, an optional link field and an optional image preview from an ACTION_SEND intent or
 * from restored text, and Post joins text and link into one tweet. Each mode queues metrics in
 * mMetricList and publishes them once. The overridden hooks supply endpoint policy, link status,
 * network identity and Twitter's length count.
 */
package com.amazon.socialplatform.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.service.ShareIntentService;
import com.amazon.socialplatform.snds.utils.Utils;
import com.amazon.socialplatform.widget.SocialEditText;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;

public class TwitterShareActivity extends BaseShareActivity {

    private static final String TAG = TwitterShareActivity.class.getName();
    private static final String METRIC_SOURCE = TwitterShareActivity.class.getSimpleName();
    /**
     * Preview view for a shared image; it is set only in the image/ branch and is cleared in
     * onDestroy.
     */
    private ImageView mImageToShareView;

    /**
     * Guards initializeView so the layout, listeners and metric batch are set up once per activity
     * instance.
     */
    private boolean viewInitialized;
    /**
     * Read from the intent in initializeView. It selects the reader-share layout and is passed to
     * the length listener.
     */
    private boolean mIsReaderShare = false;
    /**
     * Metric names queued during setup and published in one batch by whichever mode runs.
     */
    private Queue<String> mMetricList = new LinkedList<String>();

    /**
     * Twitter is refused for a China SNDS endpoint and allowed for every other one, the reverse of
     * the Weibo dialog.
     */
    @Override
    protected boolean isSocialNetworkAllowed(final String sndsEndpoint) {
        final boolean allowed;
        if (Utils.isSNDSEndpointChina(sndsEndpoint)) {
            Log.w(TAG, "Blocking Twitter share for SNDS endopint " + sndsEndpoint);
            allowed = false;
        } else {
            allowed = true;
        }
        return allowed;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initializeView() {
        Log.i(TAG, "initializeView");
        if (!viewInitialized) {

            viewInitialized = true;
            mShowExceedsMaximumLengthErrorText = true;
            setContentView(R.layout.twitter_share);
            findFieldsAndViews();
            updateHeader(R.drawable.ic_twitter_amazon_dark, R.string.twitter);

            CharSequence textToShare = "";
            CharSequence prePopText = "";
            final Intent intent = getIntentOrParcelable();
            final String action = intent.getAction();
            String type = intent.getType();

            // The perf-test flag is set in SocialPlatformUtils and later switches the text field
            // to TYPE_NULL input, so it takes no keyboard text.
            if (intent.getBooleanExtra(SocialPlatformUtils.TEST_PERF_MODE, false)) {
                Log.d(TAG, "TestPerfMode ON");
                SocialPlatformUtils.setTestPerfMode(true);
            }
            Uri imageUri = null;

            // A missing or empty MIME type is treated as text, so a bare ACTION_SEND still takes
            // the text branch.
            if (TextUtils.isEmpty(type)) {
                type = "text/";
            }

            Log.d(TAG, "action: " + action);
            mMetricList.add("TW_ShareDialog_Open_Count");
            // In reader-share mode, the ACTION_SEND parsing, restore handling and normal listeners
            // below are skipped entirely.
            mIsReaderShare = intent.getBooleanExtra("android.intent.extra.rs.IS_READERSHARE", false);
            Log.d(TAG, "isReaderShare? " + mIsReaderShare);
            if (mIsReaderShare) {
                // The extra must be a serialized HashMap<String, String>. createReaderShareViews
                // and its Post listener work on this same map object.
                final HashMap<String, String> readerShareParams = (HashMap<String, String>) intent.getSerializableExtra("ReaderShareParams");
                createReaderShareViews(readerShareParams);
            } else {
                if (Intent.ACTION_SEND.equals(action)) {
                    //Extract out the text being passed in from other application.
                    if (intent.hasExtra("android.intent.extra.SHARE_CAPTION")) {
                        // The caption is trimmed and kept as pre-populated text for the editable
                        // field.
                        prePopText = intent.getStringExtra("android.intent.extra.SHARE_CAPTION").trim();
                        Log.d(TAG, "EXTRA_SHARE_CAPTION");
                    }
                    if (type.startsWith("text/")) {
                        textToShare = SocialPlatformUtils.getTextFromIntent(intent, Intent.EXTRA_TEXT);
                        Log.d(TAG, "EXTRA_TEXT");
                        SocialPlatformUtils.clearImage(mImageToShareView);
                    } else if (type.startsWith("image/")) {
                        mMetricList.add("TW_MimeType_Image");
                        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        mImageToShareView = (ImageView) findViewById(R.id.shareTwitterImage);
                        //Values should come from static sdk resources
                        if (imageUri != null) {
                            // The preview is scaled to the single-photo size from resources. A
                            // failed preview shows the invalid-media dialog, but imageUri still
                            // goes to the Post listener.
                            int height = getResources().getInteger(R.integer.twitter_sinaweibo_single_photo_height);
                            int width = getResources().getInteger(R.integer.twitter_sinaweibo_single_photo_width);
                            boolean previewSuccess = SocialPlatformUtils.scaleAndAttachBitmapToView(height, width, imageUri, mImageToShareView, getContentResolver());
                            if (!previewSuccess) {
                                Log.w(TAG, "Cannot create preview for image Uri");
                                showInvalidMediaFileDialog();
                            }
                        }
                    }
                }
                // Check if the user is restoring previous post
                if (intent.getBooleanExtra("restoreDialog", false)) {
                    Log.d(TAG, "Restore dialog from notification");
                    // Unlike the Weibo dialog, restored text is read through getTextFromIntent. It
                    // replaces the intent text only when non-empty.
                    CharSequence restoreText = SocialPlatformUtils.getTextFromIntent(intent, "android.intent.extra.TEXT_RESTORE");
                    Log.d(TAG, "EXTRA_RESTORE_TEXT: " + restoreText);
                    if (!TextUtils.isEmpty(restoreText)) {
                        Log.d(TAG, "Text comes from restored data");
                        textToShare = restoreText;
                    }
                }

                final TextView linkToShareField = (TextView) findViewById(R.id.shareTwitterLink);
                final SocialEditText textToShareField = (SocialEditText) findViewById(R.id.shareTwitterText);

                // In perf-test mode the field accepts no input-method text.
                if (SocialPlatformUtils.isTestPerfMode()) {
                    textToShareField.setInputType(InputType.TYPE_NULL);
                }

                //If TextToShare is null, then link to share field will be hidden

                if (textToShare == null) {
                    // Null text becomes "" so that toString and isValidURL get a string.
                    textToShare = "";
                }
                // A valid URL goes to the visible link field and the caption to the editable
                // field. Otherwise the editable field gets the text, or the caption when the text
                // is empty. append adds after any text the field already holds.
                if (SocialPlatformUtils.isValidURL(textToShare.toString())) {
                    linkToShareField.setVisibility(View.VISIBLE);
                    linkToShareField.setText(textToShare);
                    if (!TextUtils.isEmpty(prePopText)) {
                        textToShareField.append(prePopText);
                    }
                    Log.d(TAG, "Treating as URL");
                    mMetricList.add("TW_MimeType_URL");
                } else {
                    Log.d(TAG, "Treating as pure text");
                    if (!TextUtils.isEmpty(textToShare) || !TextUtils.isEmpty(prePopText)) {
                        //Add Metric only when there is a Share Event
                        mMetricList.add("TW_MimeType_Text");
                    }
                    if (TextUtils.isEmpty(textToShare)) {
                        Log.d(TAG, "Text comes from prepopulated data");
                        textToShareField.append(prePopText);
                    } else {
                        Log.d(TAG, "Text comes from textToShare");
                        textToShareField.append(textToShare);
                    }
                }

                // A share with no image, no text and no caption is also recorded under
                // TW_MimeType_Text, unless the restored text has recorded it already.
                CharSequence textExtra = SocialPlatformUtils.getTextFromIntent(intent, Intent.EXTRA_TEXT);
                if (intent != null && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null
                        && (textExtra == null || TextUtils.isEmpty(textExtra))
                        && intent.getStringExtra("android.intent.extra.SHARE_CAPTION") == null
                        && !mMetricList.contains("TW_MimeType_Text")) {
                    mMetricList.add("TW_MimeType_Text");
                }

                // Set Buttons' onClick Listeners. Default buttons' onClick:finish()
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        setResultImpl(RESULT_CANCELED);
                        finish();
                    }
                });
                // The listener keeps the field views and reads them only on click, so the user's
                // edits are posted.
                mPositiveButton.setOnClickListener(new SharePostButtonClickListener(linkToShareField, textToShareField, imageUri));

                final View shareTwitterContainer = findViewById(R.id.shareTwitterContainer);
                // Tapping the container focuses the text field and asks the input method to show
                // the keyboard.
                shareTwitterContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final InputMethodManager mgr =
                                (InputMethodManager) TwitterShareActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        textToShareField.requestFocus();
                        mgr.showSoftInput(textToShareField, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

                // Passes the reader-share flag and 140, the same limit the Post listeners check
                // against mPostLength.
                setupMessageLengthListener(textToShareField, linkToShareField, mIsReaderShare, mImageToShareView, R.id.message_length_label, R.string.talkback_twitter_share_msg_length_label, 22, 140);

                // Focus is requested 10 ms later through the view's message queue.
                textToShareField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textToShareField.requestFocus();
                    }
                }, 10);
                // Asks the window to show the soft keyboard whenever it gains input focus.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                // Publish metricList
                publishMetrics(METRIC_SOURCE, mMetricList);
            }
        }
    }

    /**
     * Reader Share dialog screen customization and general setup
     * Note: this method expects that the parent layout for this dialog has an id "twitter_share_root_view".
     *
     * @param readerShareParams Map containing reader share params
     */
    private void createReaderShareViews(HashMap<String, String> readerShareParams) {
        // Hides the normal share container, then lets the common helper build the reader-share
        // views under the root view id.
        updateVisibility(R.id.shareTwitterContainer, View.GONE);
        createReaderShareViewsCommon(readerShareParams, R.id.twitter_share_root_view);

        // The note field comes from the reader-share views built by the helper, not from the
        // normal share container.
        final SocialEditText textToShareField = (SocialEditText) findViewById(R.id.readerShareText);

        // Set Buttons' onClick Listeners. Default buttons' onClick:finish()
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setResultImpl(RESULT_CANCELED);
                finish();
            }
        });
        // Post uses the params map from the intent together with the note field.
        mPositiveButton.setOnClickListener(new ReaderSharePostButtonClickListener(readerShareParams, textToShareField));

        // Passes null for the link field because a reader share has only the note field.
        setupMessageLengthListener(textToShareField, null, mIsReaderShare, mImageToShareView, R.id.message_length_label, R.string.talkback_twitter_share_msg_length_label, 22, 140);

        textToShareField.postDelayed(new Runnable() {
            @Override
            public void run() {
                textToShareField.requestFocus();
            }
        }, 10);
        // The metric batch is published here because the publish call in initializeView is only in
        // the non-reader branch.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Publish metricList
        publishMetrics(METRIC_SOURCE, mMetricList);
    }

    @Override
    public void onDestroy() {
        // Clears the preview image view before the base teardown runs.
        SocialPlatformUtils.clearImage(mImageToShareView);
        super.onDestroy();
    }

    @Override
    protected boolean isSocialNetworkLinked(final SNDSClient sndsClient) throws MalformedURLException, IOException, JSONException {
        // Asks the SNDS client whether a Twitter account is linked; network, URL and JSON errors
        // pass to the caller.
        return sndsClient.isTwitterLinked();
    }

    @Override
    protected SNDSConstants.SocialNetworkType getSocialNetworkType() {
        return SNDSConstants.SocialNetworkType.TWITTER;
    }

    @Override
    protected String getSocialNetworkName() {
        return getString(R.string.twitter);
    }

    @Override
    protected String getLinkIntentSocialNetworkName() {
        // A fixed key naming Twitter for link intents, separate from the display name that comes
        // from resources.
        return "TWITTER_ACCOUNT";
    }

    @Override
    protected int getPostCharacterCount(final String postText) {
        // Routes the shared length measure to Twitter's count in SocialPlatformUtils, so the 140
        // limit uses that count.
        return SocialPlatformUtils.characterCountForTwitterPost(postText);
    }

    /**
     * Handles Post for a normal share. It holds the two fields and the image Uri chosen at setup.
     */
    private class SharePostButtonClickListener implements View.OnClickListener {
        private Uri mImageUriToShare;
        private SocialEditText mTextToShareField;
        private TextView mLinkToShareField;

        public SharePostButtonClickListener(TextView linkToShareField, SocialEditText textToShareField, Uri imageUriToShare) {
            mLinkToShareField = linkToShareField;
            mTextToShareField = textToShareField;
            mImageUriToShare = imageUriToShare;
        }

        @Override
        public void onClick(final View v) {
            // A measured length over 140 shows an error dialog and keeps the dialog open for
            // editing.
            if (mPostLength > 140) {
                new ShareErrorDialog(R.string.sn_tw_account_error_title, R.string.post_exceeds_limit_message).show(TwitterShareActivity.this.getFragmentManager(), TAG);
            } else {
                AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_PostButtonClicked");
                SocialPlatformUtils.dismissKeyboard(TwitterShareActivity.this, mTextToShareField.getWindowToken());
                // Text and link are always joined by one space; with no link, "hi" is sent as "hi
                // ".
                final String tweet = mTextToShareField.getText().toString() + " " + mLinkToShareField.getText().toString();
                // The post is handed to ShareIntentService, so the activity finishes without
                // waiting for the result.
                Intent shareIntent = ShareIntentService.createTwitterShareIntent(mContext, tweet, mImageUriToShare);
                startService(shareIntent);
                setResultImpl(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Handles Post for a reader share. It adds the note to the params map and sends the whole map.
     */
    private class ReaderSharePostButtonClickListener implements View.OnClickListener {
        private HashMap<String, String> mReaderShareParams;
        private SocialEditText mTextToShareField;

        public ReaderSharePostButtonClickListener(HashMap<String, String> readerShareParams, SocialEditText textToShareField) {
            mReaderShareParams = readerShareParams;
            mTextToShareField = textToShareField;
        }

        @Override
        public void onClick(final View view) {
            // The length check comes before the empty check, so a note that is too long never
            // reaches the empty test.
            if (mPostLength > 140) {
                new ShareErrorDialog(R.string.sn_error_title, R.string.post_exceeds_limit_message).show(TwitterShareActivity.this.getFragmentManager(), TAG);
            } else {
                // highlight_text may be absent, giving null, which TextUtils.isEmpty treats as
                // empty.
                String hlText = mReaderShareParams.get("highlight_text");
                String inputNoteText = mTextToShareField.getText().toString();

                // Both fields are empty, impossible to post
                if (TextUtils.isEmpty(hlText) && TextUtils.isEmpty(inputNoteText.trim())) {
                    new ShareErrorDialog(R.string.sn_error_title, R.string.reader_share_note_empty_message).show(TwitterShareActivity.this.getFragmentManager(), TAG);
                } else {
                    SocialPlatformUtils.dismissKeyboard(TwitterShareActivity.this, mTextToShareField.getWindowToken());
                    AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "TW_PostButtonClicked");

                    // Writes note_text into the map received from the intent, then sends the whole
                    // map to the service.
                    mReaderShareParams.put("note_text", inputNoteText);
                    Intent shareIntent = ShareIntentService.createTwitterReaderShareIntent(mContext, mReaderShareParams);
                    startService(shareIntent);
                    // The result intent built from the note text is returned to the caller along
                    // with RESULT_OK.
                    setResultImpl(RESULT_OK, createResultIntent(inputNoteText));
                    finish();
                }
            }
        }
    }
}
