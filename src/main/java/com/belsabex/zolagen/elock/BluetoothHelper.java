/*
 * Switches the default Bluetooth adapter to the requested state, returning the enable() or
 * disable() result when a change is needed and true when the adapter already matches.
 */
package com.belsabex.zolagen.elock;

import android.bluetooth.BluetoothAdapter;

public class BluetoothHelper {
    public static boolean setBluetooth(boolean enable) {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();

        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }

        // adapter is already in the requested state
        return true;
    }
}
