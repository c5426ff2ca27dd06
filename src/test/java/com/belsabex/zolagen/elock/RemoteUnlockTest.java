/*
 * Tests the main screen's remote unlock button, which sends the saved lock identifier to the
 * server over HTTPS and shows success or failure as a toast; with no network it shows a warning
 * dialog and sends nothing.
 */
package com.belsabex.zolagen.elock;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: remote unlock over the internet. */
public class RemoteUnlockTest extends AppTestCase {

    @Test
    public void knownLockUnlocksOverHttps() throws Exception {
        activated();
        bluetooth(true);
        MainActivity main = launchMain().get();

        main.findViewById(R.id.remoteUnlock).performClick();

        awaitToast("Unlocked successfully");
        // The body holds only device= and the stored lock identifier.
        assertEquals("https://lock-server.example/api/unlock device=" + LOCK_ID, server.requests.get(0));
    }

    @Test
    public void refusedLockShowsFailure() throws Exception {
        activated();
        // Swapping the stored identifier for one the server refuses gives the failure toast.
        SettingsManager.setLockIdentifier(app, "entrance-zz");
        bluetooth(true);
        MainActivity main = launchMain().get();

        main.findViewById(R.id.remoteUnlock).performClick();

        awaitToast("Unlocking failed");
    }

    @Test
    public void noNetworkShowsDialog() {
        activated();
        bluetooth(true);
        MainActivity main = launchMain().get();
        // The network is removed after launch, so only the button's own check finds it missing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        main.findViewById(R.id.remoteUnlock).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertTrue(server.requests.isEmpty());
    }
}
