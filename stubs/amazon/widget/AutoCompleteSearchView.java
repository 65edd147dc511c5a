/*
 * Stand-in for the device framework's search field: an EditText.
 */
package amazon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AutoCompleteSearchView extends EditText {
    public AutoCompleteSearchView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
