package com.amazon.socialplatform.activities;

import amazon.dialog.AmazonNoAccountDialog;
import amazon.dialog.AmazonNoWifiDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.settings.GlobalControlSettingsProvider;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.kor.demo.lib.DemoManager;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.BaseActivity;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.receivers.SNDSLinkStatusChangedReceiver;
import com.amazon.socialplatform.snds.utils.NetworkUtils;
import com.amazon.socialplatform.snds.utils.Utils;
import com.amazon.socialplatform.widget.SocialEditText;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Queue;

import org.json.JSONException;

/**
 * Base class for share activity.
 */
public abstract class BaseShareActivity extends BaseActivity {

    /**
     * Result code when the social network is not linked for this Amazon account.
     */
    private static final int CONNECT_TO_SOCIAL_NETWORK_RESULT = 101;

    /**
     * Result code when no Amazon account is registered for this device.
     */
    private static final int REGISTER_AMAZON_ACCOUNT_RESULT = 102;

    /**
     * Result code returned from the Parental Control app.
     */
    private static final int PARENTAL_CONTROL_RESULT = 103;

    /**
     * The shared text is returned to the caller under this key.
     */
    private static final String SHARED_TEXT_KEY = "com.amazon.unifiedshare.shared_text";

    /**
     * This is distinct from the link states -1, 1 and 2. All four values share one switch on the
     * background result.
     */
    private static final int NO_AMAZON_ACCOUNT = 0;

    /**
     * This scales the quote width dimension to decide whether the closing quote fits inline with
     * the quote.
     */
    protected static final float READER_SHARE_QUOTE_WIDTH_MULTIPLIER = 1.8f;

    /**
     * Social network is not linked.
     */
    private static final int SN_UNLINKED = -1;

    /**
     * Social network is linked.
     */
    private static final int SN_LINKED = 1;

    /**
     * Social network demo device.
     */
    private static final int SN_DEMO_MODE = 2;

    /**
     * Store endpoint settings key
     */
    private static final String SNDS_ENDPOINT_SETTINGS_KEY = "com.amazon.kindle.otter.snds.endpoint";

    /**
     * Left double quote shown before a reader share quote.
     */
    protected static final Spanned READER_SHARE_LEFT_DOUBLE_QUOTE = Html.fromHtml("&ldquo;");

    /**
     * Right double quote shown after a reader share quote.
     */
    protected static final Spanned READER_SHARE_RIGHT_DOUBLE_QUOTE = Html.fromHtml("&rdquo;");

    /**
     * The share type is derived from the MIME type of the shared content.
     */
    public enum SocialShareMimeType {
        TEXT,
        PHOTO,
        VIDEO
    };

    private static final String TAG = BaseShareActivity.class.getName();

    /**
     * Directs provider queries to the Settings table
     */
    private GlobalControlSettingsProvider mProvider;

    /**
     * Demo manager interface
     */
    protected DemoManager mDemoManager;

    /**
     * Local context
     */
    protected Context mContext = null;

    /**
     * Tells us whether the user is linked to the social network.
     */
    protected boolean mIsLinked;

    private boolean mMetricPublished = false;

    protected int mPostLength;

    protected boolean mShowExceedsMaximumLengthErrorText;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Background callbacks and dialogs use this activity as their context.
        mContext = this;
        AmazonMetricsUtil.init(this);
        mProvider = new GlobalControlSettingsProvider(mContext);

        mDemoManager = new DemoManager(mContext);

        //reset the flag on share start
        SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected = false;
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onresume");
        super.onResume();

        // The receiver sets this static flag. It is cleared before finishing so that the next
        // share session does not close on start as well.
        if (SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected) {
            Log.d(TAG, "Unlink detected");
            SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected = false;

            //Destroy this activity
            finish();
        } else {
            //Check if activity is allowed to share
            final String currentNetworkEndpoint = Settings.Secure.getString(getContentResolver(),
                    SNDS_ENDPOINT_SETTINGS_KEY);
            Log.i(TAG, SNDS_ENDPOINT_SETTINGS_KEY + ":" + currentNetworkEndpoint);

            // The checks run in a fixed order: endpoint permission, then connectivity, then
            // parental control, then the link check. The first failing step stops the later ones.
            if (!isSocialNetworkAllowed(currentNetworkEndpoint)) {
                Utils.socialNetworkDisallowedDialogHandler(this);
            } else if (!NetworkUtils.hasConnection(mContext)) {
                // Dismissing the no-connection dialog always ends the share.
                final AlertDialog dialog = new AmazonNoWifiDialog(mContext);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(final DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            } else {

                // The blocking permission is read only when device policy is enabled. Otherwise
                // the link check runs directly.
                if (mProvider.isDevicePolicyEnabled()) {
                    final boolean isSocialSharingBlocked = mProvider.getPermissionValue("protect.socialnetworking");
                    Log.d(TAG, "Social sharing is blocked by parental control?" + isSocialSharingBlocked);
                    if (isSocialSharingBlocked) {
                        // Access is left to the settings app. Whatever it returns, the result
                        // handler cancels and finishes this activity.
                        final Intent intent = new Intent("com.lab126.settings.CHECK_ACCESS");
                        intent.putExtra("com.lab126.settings.PERMISSION_NAME", "protect.socialnetworking");
                        startActivityForResult(intent, PARENTAL_CONTROL_RESULT);
                    } else {
                        //Check whether the user is currently linked to the social network.
                        checkLinkStatus();
                    }
                } else {
                    checkLinkStatus();
                }
            }
        }
    }

    /**
     * This flag decides whether checkLinkStatus queries the link again.
     */
    protected void setLinkStatus(final boolean val) {
        mIsLinked = val;
    }

    /**
     * Returns whether this activity is in a state where it can be interacted with
     * @return Whether this activity has neither finished nor been destroyed
     */
    protected final boolean isVisible() {
        // This is true only while the activity is neither finishing nor destroyed.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult; requestCode=" + requestCode + ", resultCode=" + resultCode);

        switch(requestCode) {
            case CONNECT_TO_SOCIAL_NETWORK_RESULT :
                if (resultCode == Activity.RESULT_OK) {
                    Log.i(TAG, "Social account is linked after sign-in");
                    // Marking the activity linked here means the next resume skips the link check
                    // and its dialog.
                    setLinkStatus(true);
                    setResult(Activity.RESULT_OK);
                } else {
                    Log.i(TAG, "Connect was cancelled, exiting");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case REGISTER_AMAZON_ACCOUNT_RESULT :
                // The registration result code is ignored, and this activity always finishes.
                finish();
                break;
            case PARENTAL_CONTROL_RESULT :
                Log.i(TAG, "Parental control returned, exiting");
                // The parental control outcome is not inspected, and the share always ends as
                // cancelled.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        // The base class receives every result after this class has handled its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows invalid media file dialogue.
     */
    protected void showInvalidMediaFileDialog() {
        Log.d(TAG, "Show invalid media file dialog");

        // The dialog cannot be cancelled, so its close button is the only way out, and it finishes
        // the activity.
        new AlertDialog.Builder(this)
        .setTitle(R.string.invalid_media_file_title)
        .setMessage(getString(R.string.invalid_media_file_message))
        .setCancelable(false)
        .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                finish();
            }
        })
        .create().show();
    }

    /**
     * Initialize views
     * {@hide}
     */
    protected abstract void initializeView();

    /**
     * Check whether current active device is allowed to share
     * @return true if sharing is allowed for the given endpoint.
     * {@hide}
     */
    protected abstract boolean isSocialNetworkAllowed(final String networkEndpoint);

    /**
     * Checks whether this kindle owner is linked to the social network.
     */
    protected void checkLinkStatus() {
        // The view is initialized and the link re-checked on every resume until the activity is
        // marked linked. After that, resuming does neither.
        if (!mIsLinked) {
            // Inflate the dialog view
            initializeView();

            Log.i(TAG, "Checking the status of the link");
            new AsyncTask<Activity, Void, Integer>() {
                private Activity mActivity;

                @Override
                protected Integer doInBackground(final Activity... params) {
                    Log.i(TAG, "checkLinkStatus: doInBackground");
                    int result;
                    // The activity is captured here so that onPostExecute can use it on the main
                    // thread.
                    mActivity = params[0];

                    // This runs on a background thread. Demo mode is checked first, so a demo
                    // device never queries the account manager or the social network.
                    if (mDemoManager != null && mDemoManager.isDemo()) {
                        result = SN_DEMO_MODE;

                    } else {
                        // Get the Account object for the specified activity to determine whether device is registered
                        final MAPAccountManager mapAccountMgr = new MAPAccountManager(mActivity);

                        if (mapAccountMgr.getAccount() == null) {
                            // Not registered, no account
                            result = NO_AMAZON_ACCOUNT;
                        } else {
                            //Check if social network is linked
                            final SNDSClient sndsClient = new SNDSClient(mActivity);
                            boolean isLinked = false;
                            try {
                                isLinked = isSocialNetworkLinked(sndsClient);
                            } catch (final MalformedURLException e) {
                                Log.e(TAG, "Error calling isSocialNetworkLinked", e);
                            } catch (final IOException e) {
                                Log.e(TAG, "Error calling isSocialNetworkLinked", e);
                            } catch (final JSONException e) {
                                Log.e(TAG, "Error calling isSocialNetworkLinked", e);
                            }
                            // Any failure while querying the link is treated as not linked, so the
                            // user is shown the link dialog rather than an error.
                            result = isLinked ? SN_LINKED : SN_UNLINKED;
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(final Integer result) {
                    Log.i(TAG, "checkLinkStatus: onPostExecute");
                    //set the link status for the current activity
                    setLinkStatus(result == SN_LINKED || result == SN_DEMO_MODE);

                    switch (result) {
                        case SN_UNLINKED :
                            // User has Amazon Account, but has not linked to SN
                            Log.i(TAG, "Found that social account is NOT linked, opening link page");
                            final String socialNetworkName = getSocialNetworkName();
                            // The network name fills both placeholders in the message.
                            final String msg = String.format(getString(R.string.sn_sharing_social_account_not_connected), socialNetworkName, socialNetworkName);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                            final Intent linkIntent =
                                                    SocialPlatformUtils.createLinkIntent(getLinkIntentSocialNetworkName());
                                            Log.d(TAG, "Launching link intent: " + linkIntent);
                                            // The outcome of the link screen comes back to
                                            // onActivityResult under the connect request code.
                                            startActivityForResult(linkIntent, CONNECT_TO_SOCIAL_NETWORK_RESULT);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                            // Finish activity
                                            mActivity.finish();
                                        }
                                    });
                            // The check finished on a background thread, so the activity may
                            // already be finishing. The dialog is built either way, but shown only
                            // while the activity is still alive.
                            if (mActivity == null || mActivity.isFinishing()) {
                                Log.w(TAG, "Activity finished before checking status!");
                            } else {
                                builder.create().show();
                            }
                            break;
                        case NO_AMAZON_ACCOUNT :
                            Log.i(TAG, "Found that device is NOT registered, opening sign-in page");
                            final AlertDialog noAccountDialog = new AmazonNoAccountDialog(mActivity);
                            noAccountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(final DialogInterface dialog) {
                                    mActivity.finish();
                                }
                            });
                            // The same guard applies here. The activity may have finished while
                            // the registration check ran in the background.
                            if (mActivity == null || mActivity.isFinishing()) {
                                Log.w(TAG, "Activity finished before status is checked!");
                            }
                            else {
                                noAccountDialog.show();
                            }
                            break;

                        case SN_LINKED:
                            Log.i(TAG, "Found that social account is linked");
                            break;

                        case SN_DEMO_MODE:
                            Log.i(TAG, "Found device is in demo mode");
                            break;

                        default :
                            break;
                    }
                }
            }.execute(this);
        }
    }

    /**
     * Returns the social network name.
     * @return social network name.
     */
    protected abstract String getSocialNetworkName();

    /**
     * Checks whether the social network is currently linked for this caller.
     * @param sndsClient an instance of the {@link SNDSClient} object.
     * @return true if the user is linked to this social network.
     * @throws JSONException
     * @throws IOException
     * @throws MalformedURLException
     */
    protected abstract boolean isSocialNetworkLinked(SNDSClient sndsClient)
            throws MalformedURLException, IOException, JSONException;

    /**
     * Returns the name of the social network expected by the SocialPlatform#LINK_INTENT.
     * @return return social network name as defined by social network intent string.
     */
    protected abstract String getLinkIntentSocialNetworkName();

    /**
     * Returns the SN type.
     * @return SN type.
     */
    protected abstract SNDSConstants.SocialNetworkType getSocialNetworkType();

    /**
     * Publish metrics for metric names wrapped in {@link Queue}.
     * @param metricSource metric source.
     * @param metricList wraps one or more metric names to be published.
     */
    protected void publishMetrics(final String metricSource, final Queue<String> metricList){

        // The flag is set only by the worker thread, after it has emptied the queue. A null or
        // empty list returns without setting it, so a later call can still publish.
        if(!mMetricPublished){
            if((metricList == null) || metricList.isEmpty()){
                //Nothing to log
                return;
            }

            final Thread metricThread = new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "Publishing metrics");

                    //Keep publishing until there are no remaining metrics left in queue.
                    while (!metricList.isEmpty()) {
                        // The caller's queue is drained by this loop. Null or empty metric names
                        // are consumed but not recorded.
                        final String metricName = metricList.remove();
                        if (!TextUtils.isEmpty(metricName)) {
                            AmazonMetricsUtil.recordCountIncrementByOne(metricSource,
                                    metricName);
                        }
                    }
                    mMetricPublished = true;
                }
            };

            metricThread.start();
        }
    }

    /**
     *
     * @param mimeType derived from the intent.
     * @return supported share mime type.
     */
    protected SocialShareMimeType getShareMimeType(final String mimeType) {

        // Null, empty and unrecognised types all map to TEXT. Matching is by prefix, so
        // "image/png" becomes PHOTO and "video/mp4" becomes VIDEO.
        SocialShareMimeType shareMimeType = SocialShareMimeType.TEXT;

        if ((mimeType == null) || mimeType.isEmpty()) {
            return shareMimeType;
        }

        if (mimeType.startsWith("text/")) {
            shareMimeType = SocialShareMimeType.TEXT;
        } else if (mimeType.startsWith("image/")) {
            shareMimeType = SocialShareMimeType.PHOTO;
        } else if (mimeType.startsWith("video/")) {
            shareMimeType = SocialShareMimeType.VIDEO;
        } else {
            shareMimeType = SocialShareMimeType.TEXT;
        }

        return shareMimeType;
    }

    /**
     * Returns the starting intent for the current sharing activity. Often this will be Intent.ACTION_SEND, but in some
     *  cases the intent.getExtra(Intent.EXTRA_INTENT) method needs to be called to obtain the correct Intent to
     *  use.
     * @return the correct Intent for this sharing activity.
     */
    protected Intent getIntentOrParcelable() {
        final Intent intent = getIntent();

        final Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);

        //Handle the situation where intent contains an extended intent for the true target.
        if (targetParcelable != null && targetParcelable instanceof Intent) {
            final Intent extendedIntent = (Intent) targetParcelable;
            Log.d(TAG, "found " + getSocialNetworkName() + " EXTRA_INTENT: " + targetParcelable +
                    " - will switch to that intent.");
            Log.d(TAG, "intent = " + extendedIntent);
            return extendedIntent;
        } else {
            Log.d(TAG, "intent = " + intent);
            return intent;
        }
    }

    /**
     * updateVisibility  helper method to avoid checking for null before updating visibility.
     *
     * @param viewId id of the view.
     * @param targetViewVisibility targetVisibility.
     */
    protected void updateVisibility(final int viewId, final int targetViewVisibility) {
        final View viewToUpdate = findViewById(viewId);
        if(viewToUpdate != null) {
            viewToUpdate.setVisibility(targetViewVisibility);
        }
    }

    /**
     * set the activity result.
     *
     * @param resultCode result code to pass to parent intent.
     */
    protected void setResultImpl(final int resultCode) {
        setResultImpl(resultCode, null);
    }

    /**
     * set the activity result.
     *
     * @param resultCode result code to pass to parent intent.
     * @param data  data to pass to parent.
     */
    protected void setResultImpl(final int resultCode, final Intent data) {
        Log.d(TAG, "setResultImpl " + resultCode);

        // When the activity is embedded in a parent, the parent gets the same result, so the
        // caller sees it whichever activity it launched.
        if (getParent() != null) {
            getParent().setResult(resultCode, data);
        }

        this.setResult(resultCode, data);
    }

    /**
     * Creates the intent to set a result in Android.
     * @param sharedText Text to add to the Intent.
     * @return a result intent carrying the shared text.
     */
    protected Intent createResultIntent(final String sharedText) {
        final Intent result = new Intent();
        // The shared text is stored under SHARED_TEXT_KEY, so the caller reads it back with that
        // key.
        result.putExtra(SHARED_TEXT_KEY, sharedText);
        return result;
    }
    /**
     * Sets up the views for reader share.
     *
     * If the reader share has a quote: The whole quote is checked to see if the text fits within
     * 1.8 times the share_quote text view (defined by READER_SHARE_QUOTE_WIDTH_MULTIPLIER).
     * If it fits, then the quote is displayed inline with the share_quote_view and both left and
     * right double quote. If it does not fit, then left double quote is put in the left
     * double quote view; right double quote is put in the right double quote view; the quote
     * itself is put in the quote view itself.
     *
     * You should call this method at the end of all your reader share views inflation.
     *
     * @param readerShareParams the readshare params wrapping the intent extras.
     * @param rootViewId id of the root view whose size is set to wrap its content.
     */
    protected void createReaderShareViewsCommon(final HashMap<String, String> readerShareParams,
            final int rootViewId) {

        final View rootView = findViewById(rootViewId);

        if (rootView != null) {
            final ViewGroup.LayoutParams originalLayoutParams = rootView.getLayoutParams();
            // The root view is forced to wrap its content in both dimensions, whatever size the
            // layout gave it.
            originalLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            originalLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            rootView.setLayoutParams(originalLayoutParams);
        }

        final int visible = View.VISIBLE;
        updateVisibility(R.id.readerShareContainer, visible);
        updateVisibility(R.id.book_link_included_text, visible);

        // A missing or empty "highlight_text" switches to the no-quote layout. That layout
        // enlarges the comment field and hides the quote wrapper.
        final String shareQuoteText = readerShareParams.get("highlight_text");

        if (!TextUtils.isEmpty(shareQuoteText)) {
            TextView readerShareQuotePrefixView =
                    (TextView) findViewById(R.id.readerShareQuotePrefix);
            if (readerShareQuotePrefixView != null) {
                readerShareQuotePrefixView.setText(READER_SHARE_LEFT_DOUBLE_QUOTE);
                readerShareQuotePrefixView.setVisibility(visible);
            }

            TextView readerShareQuoteView = (TextView) findViewById(R.id.readerShareQuote);
            if (readerShareQuoteView != null) {
                readerShareQuoteView.setVisibility(visible);
                final float shareQuoteTextWidth =
                        readerShareQuoteView.getPaint().measureText(shareQuoteText);
                final float expectedMaxWidth = getResources().getDimensionPixelSize(
                        R.dimen.reader_share_quoted_text_width)
                        * READER_SHARE_QUOTE_WIDTH_MULTIPLIER;
                // The quote is measured with the quote view's own paint, against the quote width
                // dimension times 1.8. For example, a 300px dimension allows 540px. A 500px quote
                // gets its closing quote inline, while a 600px quote puts the closing quote in the
                // separate suffix view.
                if (shareQuoteTextWidth < expectedMaxWidth) {
                    readerShareQuoteView.setText(shareQuoteText + READER_SHARE_RIGHT_DOUBLE_QUOTE);
                } else {
                    readerShareQuoteView.setText(shareQuoteText);
                    TextView readerShareQuoteSuffixView =
                            (TextView) findViewById(R.id.readerShareQuoteSuffix);
                    if (readerShareQuoteSuffixView != null) {
                        readerShareQuoteSuffixView.setText(READER_SHARE_RIGHT_DOUBLE_QUOTE);
                        readerShareQuoteSuffixView.setVisibility(visible);
                    }
                }
            }

            TextView readerShareFooterTextView =
                    (TextView) findViewById(R.id.book_link_included_text);
            if (readerShareFooterTextView != null) {
                readerShareFooterTextView.setText(R.string.reader_share_quote_footer);
            }

        } else {
            EditText readerShareEditTextView = (EditText) findViewById(R.id.readerShareText);
            if (readerShareEditTextView != null) {
                readerShareEditTextView.setBackgroundResource(
                        R.drawable.reader_share_comment_no_quote_background);
                readerShareEditTextView.setMinimumHeight(getResources().getDimensionPixelSize(
                        R.dimen.reader_share_edittext_minHeight_share_without_quote));
                readerShareEditTextView.setLines(getResources().getInteger(
                        R.integer.reader_share_edittext_lines_without_quote));
            }

            View readerShareQuoteWrapperView = findViewById(R.id.readerShareQuoteWrapper);
            if (readerShareQuoteWrapperView != null) {
                readerShareQuoteWrapperView.setVisibility(View.GONE);
            }
        }
    }

    protected void setupMessageLengthListener(final SocialEditText textToShareField, final TextView linkToShareField,
            final boolean isReaderShare, final ImageView imageToShareView, final int messageLengthId,
            final int contentDescriptionId, final int shortenedUrlMax, final int textMax) {
        final int messageLengthStubId = isReaderShare ? R.id.reader_message_length_container_stub :
            R.id.message_length_container_stub;

        // The count view lives inside the stub, so the stub must be inflated before the view is
        // looked up. Otherwise the lookup below finds nothing.
        inflateViewStub(messageLengthStubId);

        final TextView messageLengthTextView = (TextView) findViewById(messageLengthId);

        // The first run shows the remaining count before the user types anything. The watcher then
        // recomputes it after every edit.
        processTextChange(textToShareField, linkToShareField, isReaderShare, imageToShareView, messageLengthTextView,
                contentDescriptionId, shortenedUrlMax, textMax);
        // Listener for number of characters left in the post
        textToShareField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                processTextChange(textToShareField, linkToShareField, isReaderShare, imageToShareView, messageLengthTextView,
                        contentDescriptionId, shortenedUrlMax, textMax);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
        });
    }

    /**
     * This returns null when the activity has no title.
     */
    protected String getTitleString() {
        String charTitle = null;
        final CharSequence charSeqTitle = this.getTitle();
        if (charSeqTitle != null) {
            charTitle = charSeqTitle.toString();
        }

        return charTitle;
    }

    protected void processTextChange(final EditText textToShareField, final TextView linkToShareField,
            final boolean isReaderShare, final ImageView imageToShareView, final TextView messageLengthTextView,
            final int contentDescriptionId, final int shortenedUrlMax, final int textMax) {
        // A reader share reserves the shortened link length even without a link view. Once a link
        // view is present, its state decides instead: an empty link with no image reserves 0
        // characters, even for a reader share.
        int linkMaxLength = isReaderShare ? shortenedUrlMax : 0;

        // linkLength is incremented by 1 to account for the space between
        // the message text and the link text.
        if (linkToShareField != null) {
            linkMaxLength = linkToShareField.length();
            if (linkMaxLength != 0 || imageToShareView != null) {
                linkMaxLength = shortenedUrlMax;
            }
        }
        // The post length is the counted message plus the reserved link length. For example, with
        // 100 counted characters, a non-empty link and a shortenedUrlMax of 23, this gives 123,
        // and the step below raises it to 124 for the separating space.
        mPostLength = getPostCharacterCount(textToShareField.getText().toString()) + linkMaxLength;
        // The separating space is added only when more than one character is reserved for the
        // link, so a post with no link or image adds nothing.
        if (linkMaxLength > 1) {
            mPostLength++;
        }
        // This can be negative. For example, with a textMax of 140 and a post length of 124, 16
        // characters remain; at 150 the result is -10, which triggers the error styling and the
        // warning.
        final int charactersRemaining = textMax - mPostLength;
        updateTwitterCharCountStyle(messageLengthTextView, contentDescriptionId, charactersRemaining);
        updateMessageLengthExceededWarning(charactersRemaining);
    }

    /**
     * @param messageLengthTextView view showing the remaining character count.
     * @param contentDescriptionId string resource appended to the count for talkback.
     * @param charactersRemaining number of characters left in the post.
     */
    protected void updateTwitterCharCountStyle(final TextView messageLengthTextView, final int contentDescriptionId,
            final int charactersRemaining) {
        final String charactersRemainingString = Integer.toString(charactersRemaining);
        messageLengthTextView.setText(charactersRemainingString);
        // Talkback reads the number followed by the given string resource.
        messageLengthTextView.setContentDescription(
                charactersRemainingString +  getString(contentDescriptionId));

        // Turns the text red if there are too many characters
        if (charactersRemaining < 0) {
            // A negative count selects the error style. Zero or more selects the normal label
            // style.
            messageLengthTextView.setTextAppearance(this, R.style.twitterTooManyCharsErrorTextStyle);
        } else {
            messageLengthTextView.setTextAppearance(this, R.style.readerShareTwitterAndMiscTextLabelStyle);
        }
    }

    protected void updateMessageLengthExceededWarning(final int charactersRemaining) {
        final TextView messageTooLongText = (TextView) findViewById(R.id.message_too_long);

        if (messageTooLongText != null) {
            // The warning is shown only while the flag is set and the count is negative. In every
            // other case it is hidden and its text cleared.
            if (mShowExceedsMaximumLengthErrorText) {
                if (charactersRemaining < 0) {
                    messageTooLongText.setVisibility(View.VISIBLE);
                    messageTooLongText.setText(R.string.post_exceeds_limit_message);
                } else {
                    messageTooLongText.setVisibility(View.GONE);
                    messageTooLongText.setText("");
                }
            } else {
                messageTooLongText.setVisibility(View.GONE);
                messageTooLongText.setText("");
            }
        }
    }

    /**
     * Inflate a view stub
     * @param viewStubId the id of the view stub to inflate.
     * {@hide}
     */
    protected void inflateViewStub(final int viewStubId) {
        final ViewStub viewToInflate = (ViewStub) findViewById(viewStubId);
        // An inflated ViewStub removes itself from the hierarchy. A second call with the same id
        // finds nothing and does nothing.
        if (viewToInflate != null) {
            viewToInflate.inflate();
        }
    }

    /**
     * Gets the character count for the posted message.
     * @param message the string for the posted message.
     * @return The character count for the posted message.
     * {@hide}
     */
    protected abstract int getPostCharacterCount(final String message);

    /**
     * Simple dialog to display an arbitrary error in the share process.
     */
    protected static class ShareErrorDialog extends DialogFragment {
        /**
         * The title and message are string resource ids, not text. They are kept in the
         * arguments, which the framework hands back when it recreates the dialog.
         */
        private static final String ARGUMENT_TITLE = "title";
        private static final String ARGUMENT_MESSAGE = "message";

        /**
         * Used by the framework to recreate the dialog, for example after a rotation.
         */
        public ShareErrorDialog() {
        }

        /**
         * Constructor.
         * @param title  string resource for the title of this dialog
         * @param message string resource for the message to use in the message body
         */
        public ShareErrorDialog(final int title, final int message) {
            final Bundle arguments = new Bundle();
            arguments.putInt(ARGUMENT_TITLE, title);
            arguments.putInt(ARGUMENT_MESSAGE, message);
            setArguments(arguments);
        }

        /**
         *
         * Creates AlertDialog with Message and Close Button, Close button is just to dismiss.
         * @param savedInstanceState Bundle provided by the OS
         * @return AlertDialog
         */
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getArguments().getInt(ARGUMENT_TITLE))
                    .setMessage(getArguments().getInt(ARGUMENT_MESSAGE))
                    .setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }

        /**
         * If cancelled, immediately dismiss
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            // Cancelling closes the dialog at once, just like the close button does.
            dialog.dismiss();
        }
    }

}
