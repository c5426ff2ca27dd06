package com.belsabex.zolagen.elock;

import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import standin.DoorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the door and elevator widgets. */
public class WidgetTest extends AppTestCase {

    /**
     * Each call creates a new widget for the provider and clicks the button in its rendered view,
     * so the provider's click handling runs as it would from a home screen; two calls make two
     * widgets.
     */
    private void tap(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout, int button) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(provider, layout);
        widgets.getViewFor(widgetId).findViewById(button).performClick();
    }

    @Test
    public void doorWidgetUnlocksDoorAndElevator() throws Exception {
        activated();
        SettingsManager.setUnlockElevator(app, true);
        bluetooth(true);
        DoorLock lock = new DoorLock(LOCK_MAC);

        tap(UnlockAppWidgetProvider.class, R.layout.unlock_appwidget, R.id.widget_button_turn_on_off);

        // The write comes only after DoorLock's connection answer, which it posts to the main
        // looper, so the test waits for the write instead of checking at once.
        await(() -> lock.lastWritten() != null);
        // 010 + auto 0, elevator 1, door 1 + user 37 = 0x4C25
        assertArrayEquals(new byte[]{0x4C, 0x25, 0x3f, (byte) 0x9a, 0x1c, 0x07, (byte) 0xb2, (byte) 0xe4}, lock.lastWritten());
    }

    @Test
    public void elevatorWidgetTurnsBluetoothOnThenUnlocksElevator() throws Exception {
        activated();
        DoorLock lock = new DoorLock(LOCK_MAC);

        tap(UnlockElevatorAppWidgetProvider.class, R.layout.unlock_elevator_appwidget, R.id.widget_button_elevator_turn_on_off);
        // Bluetooth was left off in this test, so this runs the posted main-thread work, including
        // the ACTION_STATE_CHANGED broadcasts PhoneBluetoothAdapter posts once the widget enables
        // it.
        shadowOf(app.getMainLooper()).idle();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        await(() -> lock.lastWritten() != null);
        // 010 + auto 0, elevator 1, door 0 + user 37 = 0x4825
        assertArrayEquals(new byte[]{0x48, 0x25, 0x3f, (byte) 0x9a, 0x1c, 0x07, (byte) 0xb2, (byte) 0xe4}, lock.lastWritten());
    }

    @Test
    public void automaticUnlockingOnRefusesTaps() {
        activated();
        SettingsManager.setAutoUnlock(app, true);
        bluetooth(true);

        tap(UnlockAppWidgetProvider.class, R.layout.unlock_appwidget, R.id.widget_button_turn_on_off);
        // The latest toast is read right after each tap, since the next tap's toast replaces it.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Automatic unlocking is active", ShadowToast.getTextOfLatestToast());

        tap(UnlockElevatorAppWidgetProvider.class, R.layout.unlock_elevator_appwidget, R.id.widget_button_elevator_turn_on_off);
        shadowOf(app.getMainLooper()).idle();
        assertEquals("Aktivno je automatsko otključavanje", ShadowToast.getTextOfLatestToast());
        // No GATT object on the lock's device means neither tap started a connection.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)).getBluetoothGatts().isEmpty());
    }
}
