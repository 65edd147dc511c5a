/*
 * Stand-in for the device framework's "no registered account" dialog: an AlertDialog with a
 * message and an OK button that closes it.
 */
package amazon.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AmazonNoAccountDialog extends AlertDialog {
    public AmazonNoAccountDialog(final Context context) {
        super(context);
        setMessage("This device is not registered. Register it to an account to share.");
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }
}
