/*
 * Tests that the main screen shows what is stored: texts in the stored language, the automatic
 * unlocking switch, and the distance seek bar, whose progress maps to the stored signal threshold.
 */
package com.belsabex.zolagen.elock;

import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: the activated main screen; job 8: the distance seek bar. */
public class MainScreenTest extends AppTestCase {

    @Test
    public void showsStoredSettingsInStoredLanguage() {
        activated();
        bluetooth(true);
        SettingsManager.setLanguage(app, "serbian");
        SettingsManager.setAutoUnlock(app, true);
        SettingsManager.setAutoLockDistance(app, -60);

        MainActivity main = launchMain().get();

        assertEquals("Директно откључавање", ((TextView) main.findViewById(R.id.directUnlock)).getText().toString());
        assertEquals("далеко", ((TextView) main.findViewById(R.id.far)).getText().toString());
        assertEquals("еБрава", main.getTitle().toString());
        assertTrue(((Switch) main.findViewById(R.id.chkMainAuto)).isChecked());
        // Progress is the threshold plus 80, so a stored -60 shows as 20.
        assertEquals(20, ((SeekBar) main.findViewById(R.id.sbMainDistance)).getProgress());
    }

    @Test
    public void seekBarStoresThreshold() {
        activated();
        bluetooth(true);
        MainActivity main = launchMain().get();

        ((SeekBar) main.findViewById(R.id.sbMainDistance)).setProgress(35);

        // The reverse mapping: progress 35 is stored as 35 - 80 = -45.
        assertEquals(-45, SettingsManager.getAutoLockDistance(app));
    }
}
