/*
 * Builds a Goodreads share screen from the reader share parameters in the launching intent, lets
 * the user also cross-post to Facebook or Twitter, and hands the finished post to a background
 * service. initializeView runs once, creating a device authentication method, inflating the
 * layout, finding the checkboxes and wiring the cancel and post buttons. checkLinkStatus starts
 * two AsyncTasks that look up each network's link status off the main thread and then configure
 * the matching checkbox; the Twitter task also turns on the message length counter. Background
 * work reads mGoodreadsId and mAuthenticationMethod, so those must be set by initializeView before
 * the Facebook task runs. The post listener checks the note and the 140-character limit, starts
 * ShareIntentService, sets the result and finishes.
 */
package com.amazon.socialplatform.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.snds.api.SNDSConstants;
import com.amazon.social.kcw.operations.GetGoodreadsProfileOperation;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.AmazonMetricsUtil;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.helpers.SocialPlatformUtils;
import com.amazon.socialplatform.service.ShareIntentService;
import com.amazon.socialplatform.widget.SocialEditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodreadsShareActivity extends BaseShareActivity
{
    private static final String TAG = GoodreadsShareActivity.class.getName();

    /**
     * Created in initializeView and used only by FacebookLinkStatusTask on its background thread
     * to fetch the Goodreads profile.
     */
    private AuthenticationMethod mAuthenticationMethod;
    /**
     * Both checkbox fields stay null when the reader share parameters are missing, so the link
     * tasks and the post listener test them for null.
     */
    private CheckBox mFacebookShare;
    private CheckBox mTwitterShare;
    private SocialEditText mTextToShareField;
    /**
     * Taken from the "goodreads_id" parameter; when null or empty the Facebook task reports "not
     * linked" without any network call.
     */
    private String mGoodreadsId;
    /**
     * Assigned only once Twitter is confirmed linked; until then the Twitter checkbox listener
     * skips its length update.
     */
    private TextView mShareTwitterMessageLengthLabel;

    private static final String METRIC_SOURCE = GoodreadsShareActivity.class.getSimpleName();
    /**
     * Metric names are queued here and sent together by publishMetrics at the end of
     * initializeView.
     */
    private Queue<String> mMetricList = new LinkedList<String>();

    /**
     * Makes initializeView idempotent, so a second call neither inflates the layout again nor
     * re-registers listeners.
     */
    private boolean viewInitialized = false;

    protected void initializeView()
    {
        Log.i(TAG, "initializeView");

        if (viewInitialized)
            return;
        viewInitialized = true;

        // retrieve the account from framework
        MAPAccountManager accountManager = new MAPAccountManager(getApplicationContext());
        String directedId = accountManager.getAccount();

        // use account to create authentication method
        AuthenticationMethodFactory authenticationMethodFactory =
                new AuthenticationMethodFactory(getApplicationContext(), directedId);

        // The resulting method authenticates as the device for the account fetched just above.
        mAuthenticationMethod =
                authenticationMethodFactory.newAuthenticationMethod(AuthenticationType.DeviceAuthenticator);

        setContentView(R.layout.goodreads_share);

        findFieldsAndViews();

        updateHeader(R.drawable.ic_goodreads_amazon_dark, R.string.goodreads);

        Intent intent = getIntentOrParcelable();
        String action = intent.getAction();
        // Turns the global test perf mode on; nothing here ever turns it off again.
        if (intent.getBooleanExtra(SocialPlatformUtils.TEST_PERF_MODE, false))
        {
            Log.d(TAG, "TestPerfMode ON");
            SocialPlatformUtils.setTestPerfMode(true);
        }

        Log.d(TAG, "action: " + action);
        mMetricList.add("GR_ShareDialog_Open_Count");

        // Unchecked cast: an extra of another Serializable type would raise a ClassCastException
        // here.
        @SuppressWarnings("unchecked")
        HashMap<String, String> readerShareParams = (HashMap<String, String>)intent.getSerializableExtra(
            "ReaderShareParams");

        // On this early return the checkbox and text fields remain null; the dialog then closes
        // the activity.
        if (readerShareParams == null)
        {
            Log.e(TAG, "Missing Goodreads specific parameters");
            showMissingParametersDialog();
            return;
        }

        createReaderShareViewsCommon(readerShareParams, R.id.goodreads_share_root_view);

        mGoodreadsId = readerShareParams.get("goodreads_id");

        mTextToShareField = (SocialEditText)findViewById(R.id.readerShareText);

        mFacebookShare = (CheckBox)findViewById(R.id.fb_share_checkbox);
        mTwitterShare = (CheckBox)findViewById(R.id.tw_share_checkbox);

        mNegativeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResultImpl(RESULT_CANCELED);
                finish();
            }
        });

        // The listener holds this same map and adds "note_text" to it on click, so the map is
        // mutated before being passed to the service.
        mPositiveButton.setOnClickListener(new SharePostButtonClickListener(readerShareParams,
            mTextToShareField));

        // Focus is requested after a 10 ms delay so the field exists in the laid-out window; with
        // the always-visible soft input mode below, the keyboard opens.
        mTextToShareField.postDelayed(new Runnable()
        {
            // show the keyboard
            public void run()
            {
                mTextToShareField.requestFocus();
            }
        }, 10);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        publishMetrics(METRIC_SOURCE, mMetricList);
    }

    /* overrides BaseShareActivity.checkLinkStatus() */
    protected void checkLinkStatus()
    {
        // The two tasks run independently and may finish in either order; each one touches only
        // its own checkbox.
        super.checkLinkStatus();
        new FacebookLinkStatusTask().execute();
        new TwitterLinkStatusTask().execute();
    }

    private void configureFacebookCheckbox(CheckBox facebookCheckbox, boolean facebookLinked)
    {
        // FB is linked via OOBE
        Intent facebookRegistrationIntent =
                new Intent("com.amazon.kindle.otter.oobe.LAUNCH_GR_FB_FLOW");
        // Asks the launched flow to return a result.
        facebookRegistrationIntent.putExtra("RESULT_REQUIRED", true);
        configureSocialNetworkCheckbox(facebookCheckbox, facebookLinked, R.string.facebook,
                                       facebookRegistrationIntent);
    }

    private void configureTwitterCheckbox(CheckBox twitterCheckbox, boolean twitterLinked)
    {
        Intent twitterRegistrationIntent =
                SocialPlatformUtils.createLinkIntent("TWITTER_ACCOUNT");
        configureSocialNetworkCheckbox(twitterCheckbox, twitterLinked, R.string.twitter,
                twitterRegistrationIntent);
        // The over-length error text is enabled exactly when Twitter is linked.
        mShowExceedsMaximumLengthErrorText = twitterLinked;

        // Twitter is linked
        // set up listeners for twitter message length
        if (twitterLinked)
        {
            twitterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
                {

                    if (mShareTwitterMessageLengthLabel != null)
                    {
                        // The isVisible check stops label changes while the activity is not shown;
                        // unchecking hides the counter and the error text.
                        if (isChecked && isVisible())
                        {
                            mShareTwitterMessageLengthLabel.setVisibility(View.VISIBLE);
                            mShowExceedsMaximumLengthErrorText = true;
                        } else
                        {
                            mShareTwitterMessageLengthLabel.setVisibility(View.GONE);
                            mShowExceedsMaximumLengthErrorText = false;
                        }
                        SocialEditText textToShareField = (SocialEditText)findViewById(R.id.readerShareText);
                        // Re-runs the length check with the same arguments the Twitter task passed
                        // to setupMessageLengthListener, so the counter reflects the new checkbox
                        // state at once.
                        processTextChange(textToShareField, null, true, null,
                                mShareTwitterMessageLengthLabel, R.string.talkback_twitter_share_msg_length_label,
                                22, 140);
                    }
                }
            });
        }
    }

    private void configureSocialNetworkCheckbox(CheckBox checkbox, boolean socialNetworkLinked, int socialNetworkNameResId, Intent registrationIntent)
    {
        if (socialNetworkLinked)
        {
            // A linked network needs no interception, so any earlier listener is removed.
            checkbox.setOnCheckedChangeListener(null);
        }
        else
        {
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
                {
                    // Reverting with setChecked(false) calls this listener again with isChecked
                    // false, which does nothing, so no loop occurs.
                    if (isChecked && isVisible())
                    {
                        // if checked but social network is not linked then revert the checkbox to
                        // unchecked ...
                        checkbox.setChecked(false);

                        // ... and show the dialog
                        AlertDialog dialog = createDialog(socialNetworkNameResId, registrationIntent);
                        dialog.show();
                    }
                }
            });
        }

        // For an unlinked network this sets false after the listener is attached, which does not
        // open the dialog; a linked network starts checked.
        checkbox.setChecked(socialNetworkLinked);
        checkbox.setEnabled(true);
    }

    private AlertDialog createDialog(int socialNetworkNameResId, final Intent registerSocialNetworkIntent)
    {
        String socialNetworkName = getString(socialNetworkNameResId);
        // The format string receives the network name twice.
        String message =
                String.format(getString(R.string.sn_sharing_social_account_not_connected),
                socialNetworkName,
                socialNetworkName);

        // The dialog cannot be cancelled by back or outside touch; "go to settings" launches the
        // registration intent, and cancel only dismisses it, leaving the checkbox unchecked.
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message)
                .setCancelable(false).setPositiveButton(R.string.go_to_settings,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        startActivity(registerSocialNetworkIntent);
                    }
                }).setNegativeButton(R.string.cancel_button_label, null);
        return builder.create();
    }

    private void showMissingParametersDialog()
    {
        // Either the button or any dismissal calls finish, so the activity cannot stay open
        // without its parameters.
        AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setTitle(R.string.sn_gr_account_error_title)
            .setPositiveButton(R.string.cancel_button_label, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    finish();
                }
            })
            .setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                public void onDismiss(DialogInterface dialogInterface)
                {
                    finish();
                }
            })
            .create();
        dialog.show();
    }

    private final class TwitterLinkStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... args)
        {
            SNDSClient sndsClient = new SNDSClient(getApplicationContext());
            try
            {
                // Any IOException or JSONException is logged and treated as "not linked".
                return Boolean.valueOf(sndsClient.isTwitterLinked());
            }
            catch (IOException exc)
            {
                Log.d(TAG, "Cannot determine social networks linked to Goodreads", exc);
            }
            catch (JSONException exc)
            {
                Log.d(TAG, "Cannot determine social networks linked to Goodreads", exc);
            }
            return Boolean.valueOf(false);
        }

        @Override
        protected void onPostExecute(Boolean twitterLinkStatus)
        {
            // Results that arrive after the activity is no longer visible, or on a screen without
            // checkboxes (no reader share parameters), are dropped.
            if (isVisible() && twitterLinkStatus != null && mTwitterShare != null)
            {
                configureTwitterCheckbox(mTwitterShare, twitterLinkStatus.booleanValue());
                // Unboxing is safe here because null was excluded above.
                if (twitterLinkStatus)
                {
                    setupMessageLengthListener(mTextToShareField, null, true,
                            null, R.id.message_length_label, R.string.talkback_twitter_share_msg_length_label,
                            22, 140);
                    // The label is looked up only after its listener is set up, and only in the
                    // linked case.
                    mShareTwitterMessageLengthLabel =
                            (TextView)findViewById(R.id.message_length_label);
                }
            }
        }
    }

    private final class FacebookLinkStatusTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... args)
        {
            // Short-circuit evaluation skips the profile request entirely when no Goodreads id is
            // present.
            return Boolean.valueOf(validateGoodreadsIdSpecified() && isFacebookLinkedToGoodreads());
        }

        private boolean validateGoodreadsIdSpecified()
        {
            return !TextUtils.isEmpty(mGoodreadsId);
        }

        private boolean isFacebookLinkedToGoodreads()
        {
            try
            {
                // get() blocks, which is why this runs inside doInBackground.
                GetGoodreadsProfileOperation operation =
                        new GetGoodreadsProfileOperation(mAuthenticationMethod, mGoodreadsId);
                JSONObject profile = operation.get();
                // A profile without "social_networks" throws JSONException and falls through to
                // false.
                JSONArray socialNetworks = profile.getJSONArray("social_networks");
                for (int i = 0; i < socialNetworks.length(); i++)
                {
                    String socialNetwork = socialNetworks.getString(i);
                    // Matching is exact and case-sensitive; for example ["twitter","facebook"]
                    // returns true, while ["Facebook"] does not.
                    if ("facebook".equals(socialNetwork))
                    {
                        return true;
                    }
                }
            }
            catch (IllegalArgumentException exc)
            {
                Log.d(TAG, "Cannot determine social networks linked to Goodreads", exc);
            }
            catch (IOException exc)
            {
                Log.d(TAG, "Cannot determine social networks linked to Goodreads", exc);
            }
            catch (JSONException exc)
            {
                Log.d(TAG, "Cannot determine social networks linked to Goodreads", exc);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean facebookLinkStatus)
        {
            if (isVisible() && facebookLinkStatus != null && mFacebookShare != null)
            {
                configureFacebookCheckbox(mFacebookShare, facebookLinkStatus.booleanValue());
            }
        }
    }

    /* overrides BaseShareActivity.isSocialNetworkLinked() */
    protected boolean isSocialNetworkLinked(SNDSClient sndsClient)
    {
        // Always reports linked, regardless of the client.
        return true;
    }

    /* overrides BaseShareActivity.getSocialNetworkType() */
    protected SNDSConstants.SocialNetworkType getSocialNetworkType()
    {
        return null;
    }

    /* overrides BaseShareActivity.getSocialNetworkName() */
    protected String getSocialNetworkName()
    {
        return getString(R.string.goodreads);
    }

    /* overrides BaseShareActivity.getLinkIntentSocialNetworkName() */
    protected String getLinkIntentSocialNetworkName()
    {
        // Network name used by the base class when building a link intent.
        return "GOODREADS_ACCOUNT";
    }

    /* overrides BaseShareActivity.isSocialNetworkAllowed(String) */
    protected boolean isSocialNetworkAllowed(String sndsEndpoint)
    {
        // Goodreads is always allowed
        return true;
    }

    /* overrides BaseShareActivity.getPostCharacterCount(String) */
    protected int getPostCharacterCount(String text)
    {
        // Post length is counted with Twitter's rules because the 140-character limit applies only
        // to the Twitter cross-post.
        return SocialPlatformUtils.characterCountForTwitterPost(text);
    }

    //
    // SharePostButtonClickListener
    //

    private class SharePostButtonClickListener implements View.OnClickListener
    {
        private HashMap<String, String> mReaderShareParams;
        private SocialEditText mTextToShareField;

        public SharePostButtonClickListener(HashMap<String, String> readerShareParams, SocialEditText textToShareField)
        {
            mReaderShareParams = readerShareParams;
            mTextToShareField = textToShareField;
        }

        public void onClick(View v)
        {
            // The text is read from the view looked up by id, not from the stored field.
            SocialEditText readerText = (SocialEditText)findViewById(R.id.readerShareText);
            String note = readerText.getMessageText().toString();
            String highlightedText = mReaderShareParams.get("highlight_text");

            // A share needs either highlighted text or a note that is not blank; with no highlight
            // and a note of "   ", the error dialog is shown and nothing is sent.
            if (TextUtils.isEmpty(highlightedText) && TextUtils.isEmpty(note.trim()))
            {
                new ShareErrorDialog(R.string.sn_error_title, R.string.reader_share_note_empty_message).show(
                    getFragmentManager(), TAG);
                return;
            }

            // The untrimmed note is stored, so surrounding whitespace is kept.
            mReaderShareParams.put("note_text", note);
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mTextToShareField.getWindowToken(), 0);

            AmazonMetricsUtil.recordCountIncrementByOne(METRIC_SOURCE, "GR_PostButtonClicked");

            // Null checks cover the case where the checkboxes were never found.
            boolean shareWithFb = mFacebookShare != null && mFacebookShare.isChecked();
            boolean shareWithTw = mTwitterShare != null && mTwitterShare.isChecked();

            // The limit applies only when Twitter is checked; a 141-character post is refused with
            // Twitter checked but accepted for Goodreads and Facebook alone.
            if (shareWithTw && mPostLength > 140)
            {
                new ShareErrorDialog(R.string.sn_error_title, R.string.post_exceeds_limit_message).show(
                    getFragmentManager(), TAG);
                return;
            }

            // The service does the posting; the activity does not wait for it.
            Intent shareIntent = ShareIntentService.createGoodreadsShareIntent(mContext,
                    mReaderShareParams, shareWithFb, shareWithTw);
            startService(shareIntent);

            // The result intent carries the note so the caller can see what was shared.
            setResultImpl(RESULT_OK, createResultIntent(note));

            finish();

        }
    }
}
