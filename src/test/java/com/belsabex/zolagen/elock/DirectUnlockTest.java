/*
 * Tests the main screen's direct unlock button: it connects to the saved lock over Bluetooth,
 * writes the header and phone MAC, reports success and frees the lock for another unlock. If
 * Bluetooth was off it is turned on for the unlock and off again ten seconds later; with no unlock
 * in those ten seconds a failure toast appears. While automatic unlocking is on, the button only
 * shows a centred toast.
 */
package com.belsabex.zolagen.elock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.DoorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the main screen's direct unlock over Bluetooth. */
public class DirectUnlockTest extends AppTestCase {

    @Test
    public void bluetoothOnWritesCommandToLock() throws Exception {
        activated();
        bluetooth(true);
        DoorLock lock = new DoorLock(LOCK_MAC);
        MainActivity main = launchMain().get();

        main.findViewById(R.id.directUnlock).performClick();

        await(() -> lock.lastWritten() != null);
        // 010 + auto 0, elevator 0, door 1 + user 37 in 10 bits = 0x4425, then the phone's MAC
        assertArrayEquals(new byte[]{0x44, 0x25, 0x3f, (byte) 0x9a, 0x1c, 0x07, (byte) 0xb2, (byte) 0xe4}, lock.lastWritten());
        awaitToast("Unlocked successfully");

        // the lock is free again: a second unlock connects and writes anew
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).getBluetoothGatts();
        main.findViewById(R.id.directUnlock).performClick();
        await(() -> gatts.size() == 2 && shadowOf(gatts.get(1)).getLatestWrittenBytes() != null);
    }

    @Test
    public void bluetoothOffIsTurnedOnUnlocksThenTurnsOff() throws Exception {
        activated();
        DoorLock lock = new DoorLock(LOCK_MAC);
        MainActivity main = launchMain().get();

        main.findViewById(R.id.directUnlock).performClick();

        await(() -> lock.lastWritten() != null);
        awaitToast("Unlocked successfully");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Advancing the clock ten seconds runs the delayed step that turns Bluetooth back off;
        // after the earlier success no failure toast follows.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ShadowToast.showedToast("Unlocking failed"));
    }

    @Test
    public void noUnlockWithinTenSecondsShowsFailure() {
        activated();
        MainActivity main = launchMain().get();

        main.findViewById(R.id.directUnlock).performClick();
        // No DoorLock exists here, so nothing answers and the ten-second timeout reports failure.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);

        assertTrue(ShadowToast.showedToast("Unlocking failed"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void automaticUnlockingOnShowsCentredToastOnly() {
        activated();
        SettingsManager.setAutoUnlock(app, true);
        bluetooth(true);
        MainActivity main = launchMain().get();

        main.findViewById(R.id.directUnlock).performClick();

        Toast toast = ShadowToast.getLatestToast();
        TextView message = toast.getView().findViewById(android.R.id.message);
        assertEquals("Automatic unlocking is already on", message.getText().toString());
        assertEquals(Gravity.CENTER, message.getGravity());
        // An empty GATT list shows no connection was attempted.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).getBluetoothGatts().isEmpty());
    }
}
