/*
 * Stand-in for the phone's Toast, registered for all runs in robolectric.properties. A phone gives
 * a makeText toast a view holding its message in android.R.id.message, as an app that targets
 * SDK 25 sees; Robolectric's Toast has no view.
 */
package standin;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class PhoneToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        // The view is the TextView itself; Android inflates a layout that holds it as a child.
        toast.setView(message);
        return toast;
    }
}
