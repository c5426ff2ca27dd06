/*
 * Stand-in for the phone's Bluetooth adapter, registered for all runs in robolectric.properties.
 * Like a phone, it broadcasts ACTION_STATE_CHANGED when Bluetooth is turned on or off, after the
 * caller's current work on the main thread, which Robolectric's adapter does not.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class PhoneBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    protected boolean enable() {
        boolean wasOn = isEnabled();
        // The adapter is on at once here; Android's enable() only starts turning it on.
        boolean result = super.enable();
        if (!wasOn) {
            broadcast(BluetoothAdapter.STATE_TURNING_ON);
            broadcast(BluetoothAdapter.STATE_ON);
        }
        return result;
    }

    @Implementation
    protected boolean disable() {
        boolean wasOn = isEnabled();
        boolean result = super.disable();
        if (wasOn) {
            broadcast(BluetoothAdapter.STATE_TURNING_OFF);
            broadcast(BluetoothAdapter.STATE_OFF);
        }
        return result;
    }

    private static void broadcast(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Android always adds EXTRA_PREVIOUS_STATE too; this intent carries EXTRA_STATE only.
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
