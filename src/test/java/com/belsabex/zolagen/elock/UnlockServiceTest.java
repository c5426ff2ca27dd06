/*
 * Tests UnlockService, the background scanner behind automatic unlocking. Started with Bluetooth
 * on, it shows a foreground notification and a toast, and when the saved lock advertises at or
 * above the stored signal threshold it connects once and writes the header with the automatic flag
 * plus the phone MAC. Weaker signals, other locks and repeat advertisements are ignored. Bluetooth
 * going off turns automatic unlocking off everywhere: the stored setting, the main screen switch,
 * the widget image, and the service, which stops itself.
 */
package com.belsabex.zolagen.elock;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import standin.DoorLock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the automatic unlocking service, and the signal threshold it unlocks at. */
public class UnlockServiceTest extends AppTestCase {

    /**
     * Bluetooth is turned on before the service is created; startCommand passes no flags and start
     * id 1.
     */
    private ServiceController<UnlockService> start() {
        bluetooth(true);
        return Robolectric.buildService(UnlockService.class).create().startCommand(0, 1);
    }

    @Test
    public void lockInRangeIsUnlockedWithAutoFlag() throws Exception {
        activated();
        SettingsManager.setLanguage(app, "croatian");
        DoorLock lock = new DoorLock(LOCK_MAC);
        UnlockService service = start().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Automatic unlocking is running", shadowOf(notification).getContentTitle().toString());
        // The toast follows the stored language while the notification title stays in English.
        assertEquals("Automatsko otključavanje uključeno", ShadowToast.getTextOfLatestToast());

        // No distance is stored in this test, and -80 still unlocks.
        lock.advertise(-80);

        await(() -> lock.lastWritten() != null);
        // 010 + auto 1, elevator 0, door 1 + user 37 = 0x5425
        assertArrayEquals(new byte[]{0x54, 0x25, 0x3f, (byte) 0x9a, 0x1c, 0x07, (byte) 0xb2, (byte) 0xe4}, lock.lastWritten());
    }

    @Test
    public void weakSignalRepeatAndOtherLockAreNotUnlocked() throws Exception {
        activated();
        SettingsManager.setAutoLockDistance(app, -60);
        DoorLock lock = new DoorLock(LOCK_MAC);
        DoorLock other = new DoorLock("C4:7C:8D:6A:3B:99");
        start();

        // -61 is one below the -60 threshold, and the other lock is strong but not the saved one,
        // so neither gets a connection.
        lock.advertise(-61);
        other.advertise(-40);
        shadowOf(app.getMainLooper()).idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(shadowOf(adapter.getRemoteDevice(LOCK_MAC)).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(adapter.getRemoteDevice("C4:7C:8D:6A:3B:99")).getBluetoothGatts().isEmpty());

        // -60 equals the threshold and unlocks, so the threshold itself counts as in range.
        lock.advertise(-60);
        await(() -> lock.lastWritten() != null);
        lock.advertise(-50);
        shadowOf(app.getMainLooper()).idle();
        // After one unlock, a stronger repeat advertisement opens no second connection.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(LOCK_MAC)).getBluetoothGatts().size());
        assertNull(other.lastWritten());
    }

    @Test
    public void bluetoothOffTurnsAutomaticUnlockingOff() {
        activated();
        SettingsManager.setAutoUnlock(app, true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(UnlockAppWidgetProvider.class, R.layout.unlock_appwidget);
        // The widget first gets its disabled image, so the test can see Bluetooth going off switch
        // it back.
        WidgetHelper.updateWidgetImage(true, app);
        MainActivity main = launchMain().get();
        ServiceController<UnlockService> service = start();

        // Bluetooth is switched off through the app's helper while the service runs; idling
        // delivers the resulting broadcast.
        BluetoothHelper.setBluetooth(false);
        shadowOf(app.getMainLooper()).idle();

        assertFalse(SettingsManager.getAutoUnlock(app));
        assertFalse(((Switch) main.findViewById(R.id.chkMainAuto)).isChecked());
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_button_turn_on_off);
        assertEquals(R.drawable.unlock, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
