/*
 * Tests the path for phones without Bluetooth LE: the main screen hands over to
 * BleNotSupportedActivity and finishes, and that screen's button unlocks through an HTTPS request,
 * showing a retry toast when the lock is refused.
 */
package com.belsabex.zolagen.elock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a phone without Bluetooth LE unlocks over the internet. */
public class BleNotSupportedTest extends AppTestCase {

    /**
     * The feature flag is turned off after activation data is stored, so MainActivity's own
     * start-up check does the redirect.
     */
    private BleNotSupportedActivity open(String lockIdentifier) {
        activated();
        SettingsManager.setLockIdentifier(app, lockIdentifier);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = launchMain().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BleNotSupportedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(BleNotSupportedActivity.class, next).setup().get();
    }

    /**
     * The button is reached by position, as the first child of the layout's root, so a change to
     * that layout order breaks this helper.
     */
    private static void clickButton(BleNotSupportedActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
    }

    @Test
    public void buttonUnlocksOverInternet() throws Exception {
        BleNotSupportedActivity activity = open(LOCK_ID);

        clickButton(activity);

        await(() -> !server.requests.isEmpty());
        assertEquals("https://api.doorlock.example/api/unlock device=" + LOCK_ID, server.requests.get(0));
    }

    @Test
    public void refusedUnlockSaysTryAgain() throws Exception {
        // An identifier other than LOCK_ID is expected to be refused.
        BleNotSupportedActivity activity = open("entrance-zz");

        clickButton(activity);

        awaitToast("Unlocking failed. Please try again.");
    }
}
