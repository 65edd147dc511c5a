/*
 * Stand-in for the device framework's "no network" dialog: an AlertDialog with a message and an OK
 * button that closes it.
 */
package amazon.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AmazonNoWifiDialog extends AlertDialog {
    public AmazonNoWifiDialog(final Context context) {
        super(context);
        setMessage("No network connection. Connect to Wi-Fi and try again.");
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                (DialogInterface.OnClickListener) null);
    }
}
