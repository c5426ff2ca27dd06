/*
 * Tests the two-byte command header and the reconnect after a failed GATT connection; the command
 * written to the lock is that header followed by the six bytes of the twelve-hex-digit phone MAC.
 */
package com.belsabex.zolagen.elock;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;

import standin.DoorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The unlock command's bits, and the retry on a GATT error. */
public class BluetoothUnlockerTest extends AppTestCase {

    @Test
    public void hexIdCarriesFlagsAndTenBitUserId() {
        // The header is 0x4000, plus 0x400, 0x800 and 0x1000 for the three flags in argument
        // order, plus the user id in the low ten bits.
        assertEquals("4000", BluetoothUnlocker.createHexId(0, false, false, false));
        assertEquals("4400", BluetoothUnlocker.createHexId(0, true, false, false));
        assertEquals("4800", BluetoothUnlocker.createHexId(0, false, true, false));
        assertEquals("5000", BluetoothUnlocker.createHexId(0, false, false, true));
        assertEquals("43FF", BluetoothUnlocker.createHexId(1023, false, false, false));
        // User 513 with every flag set: 0x4000 + 0x400 + 0x800 + 0x1000 + 0x201 = 0x5E01.
        assertEquals("5E01", BluetoothUnlocker.createHexId(513, true, true, true));
    }

    @Test
    public void gattError133IsRetried() throws Exception {
        bluetooth(true);
        DoorLock lock = new DoorLock(LOCK_MAC);
        // The first connection fails with status 133, so a second GATT is opened, which the count
        // of two below confirms.
        lock.refuseNextConnection(133);

        BluetoothUnlocker.connectToBleDeviceAndUnlock(BluetoothAdapter.getDefaultAdapter(), app, LOCK_MAC, "0123456789ab", 513, true, true, true);

        await(() -> lock.lastWritten() != null);
        assertArrayEquals(new byte[]{0x5E, 0x01, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab}, lock.lastWritten());
        assertEquals(2, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).getBluetoothGatts().size());
    }
}
