/*
 * Stand-in for the device framework's "location services off" dialog: an AlertDialog with a
 * message and an OK button that closes it.
 */
package amazon.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AmazonNoLBSDialog extends AlertDialog {
    public AmazonNoLBSDialog(final Context context) {
        super(context);
        setMessage("Location services are off. Turn them on in Settings to add a location.");
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }
}
