package com.amazon.socialplatform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.socialplatform.receivers.SNDSLinkStatusChangedReceiver;

/**
 * Abstract {@link Activity} class that supports handling of disconnections from within SNDS flows
 */
public abstract class BaseActivity extends Activity {

    /** Tag for logging */
    private static final String TAG = BaseActivity.class.getName();

    /** Socialplatform custom return code to exit the app */
    protected static final int EXIT_APP = 6;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver sets this static flag, and it is cleared before finishing. Only the first
        // BaseActivity resumed after an unlink closes itself; the "finish" extra in its result
        // tells the caller to close too.
        if (SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected) {
            Log.d(TAG, "Unlink detected");
            SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected = false;
            Intent returnIntent = new Intent();
            returnIntent.putExtra("finish", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child returning EXIT_APP makes this activity return EXIT_APP and finish, so the code
        // passes down the whole back stack. The value 6 does not clash with RESULT_OK (-1),
        // RESULT_CANCELED (0) or RESULT_FIRST_USER (1).
        if (resultCode == EXIT_APP) {
            setResult(EXIT_APP);
            finish();
        }
    }

    
    /* UI fields */
    /** View header icon */
    protected ImageView mHeaderIcon;
    /** View header text */
    protected TextView mHeaderText;
    /** Negative button */
    protected Button mNegativeButton;
    /** Positive button */
    protected Button mPositiveButton;
    
    /**
     * Attempts to map the UI facets of interest to instance fields. Subclasses
     * must call this method appropriately indicate the desired fields were
     * found.
     */
    protected void findFieldsAndViews() {
        // Fields are bound only when their container exists in the current layout; otherwise they
        // keep their previous value, null if never set.
        View headerContainer = findViewById( R.id.share_header_container );
        if ( headerContainer != null ) {
            mHeaderIcon = ( (ImageView)findViewById( R.id.share_header_icon ) );
            mHeaderText = ( (TextView)findViewById( R.id.share_header_text ) );
        }
        View buttonContainer = findViewById( R.id.share_footer_container );
        if ( buttonContainer != null ) {
            mNegativeButton = ( (Button)findViewById( R.id.negative_button ) );
            mPositiveButton = ( (Button)findViewById( R.id.positive_button ) );
        }
    }

    /**
     * Updates the header icon and text according to the parameters.
     * Subclasses must call {@link #findFieldsAndViews()} beforehand and make 
     * sure the instance fields have been bound appropriately.
     * 
     * @param iconResourceId  - the id to the resource to use for the header icon
     * @param textResourceId  - the id of the header text to use
     */
    protected void updateHeader ( int iconResourceId, int textResourceId ) {
        // The null checks let layouts without a header call this safely.
        if ( mHeaderIcon != null ) {
            mHeaderIcon.setImageResource( iconResourceId );
        }
        if ( mHeaderText != null ) {
            mHeaderText.setText( textResourceId );
        }
    }
}
