/*
 * Tests the automatic unlocking switch on the main screen end to end. Turning it on stores the
 * setting, greys the home-screen widget, asks for coarse location, shows a background-apps dialog,
 * then turns Bluetooth on and starts UnlockService; turning it off reverses each of these. Each
 * refusal along the way, whether a denied permission, a dismissed explanation or a location
 * service left off, must leave the switch unchecked, the setting false and Bluetooth off.
 */
package com.belsabex.zolagen.elock;

import android.Manifest;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the automatic unlocking switch, through permission, location and background-app steps. */
public class AutoUnlockSwitchTest extends AppTestCase {

    /**
     * Returns the drawable resource the widget's on/off button image was made from, which tells
     * the disabled image from the normal one.
     */
    private int widgetImage(ShadowAppWidgetManager widgets, int widgetId) {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.widget_button_turn_on_off);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchOnAsksPermissionThenStartsServiceAndOffStopsIt() {
        activated();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(UnlockAppWidgetProvider.class, R.layout.unlock_appwidget);
        MainActivity main = launchMain().get();
        Switch auto = main.findViewById(R.id.chkMainAuto);

        // The setting and widget image change as soon as the switch is checked, before any
        // permission answer arrives.
        auto.setChecked(true);

        assertTrue(SettingsManager.getAutoUnlock(app));
        assertEquals(R.drawable.unlock_disabled, widgetImage(widgets, widgetId));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is granted in the shadow first, in case the activity checks it again,
        // then the result is delivered by hand with request code 1.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        AlertDialog backgroundApps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        backgroundApps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog click, after which Bluetooth is on and the
        // service has been started.
        shadowOf(main.getMainLooper()).idle();

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        auto.setChecked(false);

        assertFalse(SettingsManager.getAutoUnlock(app));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(R.drawable.unlock, widgetImage(widgets, widgetId));
    }

    @Test
    public void switchOnWithBluetoothOnStartsServiceAndStopsDirectUnlock() {
        activated();
        // Bluetooth is already on here, and the service starts without any dialog being clicked.
        bluetooth(true);
        MainActivity main = launchMain().get();

        ((Switch) main.findViewById(R.id.chkMainAuto)).setChecked(true);

        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // While automatic unlocking runs, a direct unlock is refused with a toast.
        main.findViewById(R.id.directUnlock).performClick();
        assertTrue(ShadowToast.showedToast("Automatic unlocking is already on"));
    }

    @Test
    public void declinedStepsUncheckTheSwitch() {
        activated();
        MainActivity main = launchMain().get();
        Switch auto = main.findViewById(R.id.chkMainAuto);

        auto.setChecked(true);
        // A denied answer alone unchecks the switch.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(auto.isChecked());

        // When a rationale should be shown, checking the switch opens an explanation dialog
        // instead; its negative button unchecks the switch.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        auto.setChecked(true);
        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bluetooth Low Energy uses location to search for devices efficiently, and it cannot search for nearby devices without permission to use location.",
                ((TextView) shadowOf(explanation).getView().findViewById(R.id.textView)).getText().toString());
        explanation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(auto.isChecked());

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off and permission granted, the next step is the
        // location-service dialog; declining it undoes everything, the stored setting included.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        auto.setChecked(true);
        AlertDialog locationOff = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Turn on the location service for automatic unlocking to work properly.", shadowOf(locationOff).getMessage().toString());
        locationOff.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(main.getMainLooper()).idle();

        assertFalse(auto.isChecked());
        assertFalse(SettingsManager.getAutoUnlock(app));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
