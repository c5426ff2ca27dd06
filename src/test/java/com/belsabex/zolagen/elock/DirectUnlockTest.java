package com.belsabex.zolagen.elock;

import org.junit.Test;

import standin.DoorLock;

import static org.junit.Assert.assertArrayEquals;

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
    }
}
