/*
 * Builds the Sina Weibo share dialog on top of BaseShareActivity. initializeView reads the
 * incoming share intent and fills a text field, an optional link field and an optional image
 * preview. It then wires the buttons and publishes the metrics it queued. The overridden hooks
 * report whether Weibo is allowed for the SNDS endpoint, whether the account is linked, which
 * network type and names to use, and how long a post is, with characterCountForSinaWeiboPost
 * supplying Weibo's weighted count. On Post, SharePostButtonClickListener joins the text and link,
 * passes them with the image Uri to ShareIntentService and finishes with RESULT_OK; Cancel
 * finishes with RESULT_CANCELED.
 */
package com.amazon.socialplatform.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SinaWeiboShareActivity extends BaseShareActivity {

    private static final String TAG = SinaWeiboShareActivity.class.getName();
    /**
     * The simple class name is the source name for every metric this activity records, both the
     * batched ones and the Post click.
     */
    private static final String METRIC_SOURCE = SinaWeiboShareActivity.class.getSimpleName();

    /**
     * Guards initializeView so that the layout is inflated, listeners are set and metrics are
     * published once per activity instance; any later call does nothing.
     */
    private boolean viewInitialized;
    /**
     * Preview view for a shared image; it is looked up only when the intent has an image/ MIME
     * type and stays null otherwise.
     */
    private ImageView mImageToShareView;

    /**
     * Metric names queued while initializeView inspects the intent, then handed to publishMetrics
     * in one batch at its end.
     */
    private Queue<String> mMetricList = new LinkedList<String>();

    /**
     * Weibo is allowed only for a China SNDS endpoint, the reverse of the Twitter dialog; any
     * other endpoint is logged and refused.
     */
    @Override
    protected boolean isSocialNetworkAllowed(final String sndsEndpoint) {
        final boolean allowed;
        if (Utils.isSNDSEndpointChina(sndsEndpoint)) {
            allowed = true;
        } else {
            Log.w(TAG, "Blocking SinaWeibo share for SNDS endopint " + sndsEndpoint);
            allowed = false;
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
            setContentView(R.layout.sinaweibo_share);
            findFieldsAndViews();
            updateHeader(R.drawable.ic_weibo_amazon_dark, R.string.sinaweibo);

            CharSequence textToShare = "";
            CharSequence prePopText = "";

            final Intent intent = getIntentOrParcelable();
            final String action = intent.getAction();
            String type = intent.getType();
            Uri imageUri = null;

            // A missing or empty MIME type is treated as text, so a bare ACTION_SEND still takes
            // the text branch below.
            if (TextUtils.isEmpty(type)) {
                type = "text/";
            }
            mMetricList.add("SW_ShareDialog_Open_Count");
            if (Intent.ACTION_SEND.equals(action)) {
                //Extract out the text being passed in from other application.
                if (intent.hasExtra("android.intent.extra.SHARE_CAPTION")) {
                    // The caption is trimmed and kept as pre-populated text for the editable
                    // field.
                    prePopText = intent.getStringExtra("android.intent.extra.SHARE_CAPTION").trim();
                    Log.d(TAG, "EXTRA_SHARE_CAPTION: " + prePopText);
                }
                if (type.startsWith("text/")) {
                    textToShare = SocialPlatformUtils.getTextFromIntent(intent, Intent.EXTRA_TEXT);
                    SocialPlatformUtils.clearImage(mImageToShareView);
                } else if (type.startsWith("image/")) {
                    mMetricList.add("SW_MimeType_Image");
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    mImageToShareView = (ImageView) findViewById(R.id.shareSinaWeiboImage);
                    if (imageUri != null) {
                        // The preview is scaled to the single-photo size from resources. If the
                        // preview fails, the invalid-media dialog is shown, but imageUri is still
                        // handed to the Post listener.
                        int height = getResources().getInteger(R.integer.twitter_sinaweibo_single_photo_height);
                        int width = getResources().getInteger(R.integer.twitter_sinaweibo_single_photo_width);
                        boolean previewSuccess = SocialPlatformUtils.scaleAndAttachBitmapToView(height, width, imageUri, mImageToShareView,
                                getContentResolver());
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
                String restoreText = intent.getStringExtra("android.intent.extra.TEXT_RESTORE");
                Log.d(TAG, "EXTRA_RESTORE_TEXT: " + restoreText);
                if (!TextUtils.isEmpty(restoreText)) {
                    Log.d(TAG, "Text comes from restored data");
                    textToShare = restoreText;
                }
            }
            final TextView linkToShareField = (TextView) findViewById(R.id.shareSinaWeiboLink);
            final SocialEditText textToShareField = (SocialEditText) findViewById(R.id.shareSinaWeiboText);
            final View textToShareContainer = findViewById(R.id.shareSinaWeiboContainer);

            // Null text, for example when EXTRA_TEXT is absent, becomes "" so that toString and
            // isValidURL get a string.
            if (textToShare == null) {
                textToShare = "";
            }
            // If the text is a valid URL, it goes to the now-visible link field and the caption
            // goes to the editable field. Otherwise the editable field gets the text, or the
            // caption when the text is empty. For example, text "see this" with caption "hi" shows
            // only "see this".
            if (SocialPlatformUtils.isValidURL(textToShare.toString())) {
                linkToShareField.setVisibility(View.VISIBLE);
                linkToShareField.setText(textToShare);
                if (!TextUtils.isEmpty(prePopText)) {
                    textToShareField.setText(prePopText);
                }
                Log.d(TAG, "Treating as URL");
                mMetricList.add("SW_MimeType_URL");
            } else {
                Log.d(TAG, "Treating as pure text");
                if (!TextUtils.isEmpty(textToShare) || !TextUtils.isEmpty(prePopText)) {
                    //Add Metric only when there is a Share Event
                    mMetricList.add("SW_MimeType_Text");
                }
                if (TextUtils.isEmpty(textToShare)) {
                    Log.d(TAG, "Text comes from prepopulated data");
                    textToShareField.setText(prePopText);
                } else {
                    Log.d(TAG, "Text comes from textToShare");
                    textToShareField.setText(textToShare);
                }
            }
            // The container's accessibility description is the edit text, a space and the link;
            // text "hi" with no link gives "hi ".
            textToShareContainer.setContentDescription(textToShareField.getText() + " " + linkToShareField.getText());

            CharSequence textExtra = SocialPlatformUtils.getTextFromIntent(intent, Intent.EXTRA_TEXT);
            // A share with no image, no text and no caption is also recorded under
            // SW_MimeType_Text, unless the restored text has recorded it already.
            if (intent != null && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null
                    && (textExtra == null || TextUtils.isEmpty(textExtra))
                    && intent.getStringExtra("android.intent.extra.SHARE_CAPTION") == null
                    && !mMetricList.contains("SW_MimeType_Text")) {
                mMetricList.add("SW_MimeType_Text");
            }

            // Set Buttons' onClick Listeners. Default buttons' onClick:finish()
            mNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setResultImpl(RESULT_CANCELED);
                    finish();
                }
            });
            // The listener keeps the two field views and reads their contents only on click, so
            // the user's edits are what gets posted.
            mPositiveButton.setOnClickListener(new SharePostButtonClickListener(linkToShareField, textToShareField, imageUri));

            final View shareSinaWeiboContainer = findViewById(R.id.shareSinaWeiboContainer);
            // Tapping anywhere in the container focuses the text field and asks the input method
            // to show the keyboard.
            shareSinaWeiboContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final InputMethodManager mgr =
                            (InputMethodManager) SinaWeiboShareActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    textToShareField.requestFocus();
                    mgr.showSoftInput(textToShareField, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            // Passes false as the reader-share flag, and 140, the same limit the Post listener
            // checks against mPostLength.
            setupMessageLengthListener(textToShareField, linkToShareField, false, mImageToShareView, R.id.message_length_label,
                    R.string.talkback_sinaweibo_share_msg_length_label, 10, 140);

            // Focus is requested 10 ms later through the view's message queue rather than at once.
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


    /**
     * Count Weibo Post length.
     *
     * @param validatedText A piece of post text.
     * @return the approximate length. For Sina Weibo, each URL counts as 20 ASCII chars, each ASCII char (whitespace included)
     * counts as 0.5 char, rounded up in total, while each non-ASCII character counts as 1 char.
     */
    public static int characterCountForSinaWeiboPost(final String validatedText) {
        // Null or empty text counts as 0.
        if (validatedText == null || "".equals(validatedText)) {
            return 0;
        }
        // Matches any non-ASCII character
        final Pattern pattern = Pattern.compile("[[^\\p{ASCII}]]");
        // Each whitespace character adds one unit to the ASCII total, which is later halved.
        final Pattern patternStrip = Pattern.compile("[\\s]");
        Matcher m = pattern.matcher(validatedText);
        int countUnicode = 0;
        int countAscii = 0;
        while (m.find()) {
            countUnicode += 1;
        }

        m = patternStrip.matcher(validatedText);
        while (m.find()) {
            countAscii += 1;
        }

        // Splitting on non-ASCII and whitespace characters leaves runs of other ASCII characters.
        // Empty tokens from adjacent separators are skipped, a URL token adds 20, and any other
        // token adds its length. Example: "ab 中文" gives countUnicode 2, 1 whitespace unit and the
        // token "ab" as 2, if isValidURL rejects it, so ceil(3/2)+2 = 4.
        final String regex = "[[^\\p{ASCII}]\\s]";
        final String[] array = validatedText.split(regex);
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && !array[i].equals("")) {
                if (SocialPlatformUtils.isValidURL(array[i])) {
                    countAscii += 20;
                } else {
                    countAscii += array[i].length();
                }
            }
        }
        // ASCII units are halved and rounded up before non-ASCII characters are added; 3 units
        // become 2.
        return (int) Math.ceil(countAscii / 2.0) + countUnicode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected boolean isSocialNetworkLinked(final SNDSClient sndsClient) throws MalformedURLException, IOException,
            JSONException {
        // Asks the SNDS client whether a Weibo account is linked; network, URL and JSON errors
        // pass straight to the caller.
        return sndsClient.isSinaWeiboLinked();
    }

    @Override
    protected SNDSConstants.SocialNetworkType getSocialNetworkType() {
        return SNDSConstants.SocialNetworkType.SINA_WEIBO;
    }

    @Override
    protected String getSocialNetworkName() {
        return getString(R.string.sinaweibo);
    }

    @Override
    protected String getLinkIntentSocialNetworkName() {
        // A fixed key naming Weibo for link intents, separate from the display name that comes
        // from resources.
        return "WEIBO_ACCOUNT";
    }

    @Override
    protected int getPostCharacterCount(final String postText) {
        // Routes the shared length measure to the Weibo weighting, so the 140 limit is applied to
        // weighted counts.
        return characterCountForSinaWeiboPost(postText);
    }

    /**
     * Handles Post. It holds the two fields and the image Uri chosen when the dialog was built.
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
            // mPostLength is the length measured for the current text. Anything over 140 shows an
            // error dialog and leaves the dialog open for editing.
            if (mPostLength > 140) {
                new ShareErrorDialog(R.string.sn_sw_account_error_title, R.string.post_exceeds_limit_message).show(
                        SinaWeiboShareActivity.this.getFragmentManager(), TAG);
            } else {
                SocialPlatformUtils.dismissKeyboard(SinaWeiboShareActivity.this, mTextToShareField.getWindowToken());
                AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "SW_PostButtonClicked");
                // Text and link are always joined by one space, so a post with no link ends in a
                // space; "hi" is sent as "hi ".
                final String tweet = mTextToShareField.getText().toString() + " " + mLinkToShareField.getText().toString();
                // The post is handed to ShareIntentService, so the activity finishes at once
                // without waiting for the network result.
                Intent shareIntent = ShareIntentService.createSinaWeiboShareIntent(mContext, tweet, mImageUriToShare);
                startService(shareIntent);
                setResultImpl(RESULT_OK);
                finish();
            }
        }
    }

}
