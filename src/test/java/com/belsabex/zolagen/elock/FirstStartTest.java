/*
 * Checks that a launch before activation forwards straight from MainActivity to the activation
 * screen, and that this screen shows its Activate button.
 */
package com.belsabex.zolagen.elock;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1, and the app's start: a fresh install opens activation from the launcher. */
public class FirstStartTest extends AppTestCase {

    @Test
    public void launcherOpensActivationAndFinishes() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only create() runs, since the redirect and finish already happen there when no
        // activation data is stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivateActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class, next).setup().get();
        assertEquals("Activate", ((Button) activate.findViewById(R.id.btnActivate)).getText().toString());
    }
}
