/*
 * Base class for the app's Robolectric tests. Before each test it gives the phone Bluetooth LE and
 * a fixed ANDROID_ID, starts the shared LockServer once and clears its request log, and resets the
 * app's static fields to fresh-install values through reflection. Helpers then store activation
 * data, set Bluetooth on or off, launch the main screen from the launcher intent, and wait on
 * conditions that depend on background threads.
 */
package com.belsabex.zolagen.elock;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.LockServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone and the app's first-commit statics, as a fresh install on a phone would have them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static final String LOCK_MAC = "C4:7C:8D:6A:3B:10";
    static final String LOCK_ID = "entrance-a1";
    static final String CODE = "K7Q2M9X4";
    static final int USER_ID = 37;
    static final String ANDROID_ID = "3f9a1c07b2e45d68";
    /**
     * The first twelve characters of ANDROID_ID, the value the app is expected to derive and send
     * as the phone MAC.
     */
    static final String PHONE_MAC = "3f9a1c07b2e4";

    static LockServer server;
    Application app;

    @Before
    public void setUpPhone() throws Exception {
        if (server == null) {
            // One server serves every test in the run; only its request log is cleared per test.
            server = LockServer.start();
        }
        server.requests.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // These statics outlive a single test, so without nulling them a Bluetooth client, device
        // or subscription from an earlier test would still be in use.
        for (String name : new String[]{"rxBleClient", "rxBleDevice", "subscription"}) {
            Field field = BluetoothUnlocker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> widget : new Class<?>[]{UnlockAppWidgetProvider.class, UnlockElevatorAppWidgetProvider.class}) {
            Field receiver = widget.getDeclaredField("mReceiver");
            receiver.setAccessible(true);
            receiver.set(null, null);
        }
        Field unlocking = BluetoothUnlocker.class.getDeclaredField("unlocking");
        unlocking.setAccessible(true);
        unlocking.set(null, false);
        SettingsManager.unlockingSuccessfull = false;
        UnlockBroadCastReceiver.ACTION = 0;
    }

    /**
     * Stores the four values a successful activation saves, so a test can open the main screen
     * without going through activation.
     */
    void activated() {
        SettingsManager.setUserId(app, USER_ID);
        SettingsManager.setMac(app, PHONE_MAC);
        SettingsManager.setLockMac(app, LOCK_MAC);
        SettingsManager.setLockIdentifier(app, LOCK_ID);
    }

    /** Bluetooth was turned on or off before the test, its broadcasts long delivered. */
    static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        // Idling the main looper delivers the state-change broadcasts now, before the test starts
        // any screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityController<MainActivity> launchMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Runs the main looper until the condition holds, while the app's other threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 15 seconds; the looper is idled before
        // each check so main-thread callbacks posted by worker threads can run, and a timeout
        // fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void awaitToast(String text) throws InterruptedException {
        await(() -> ShadowToast.showedToast(text));
    }
}
