/*
 * Home-screen widget whose button unlocks the lock over Bluetooth. onUpdate wires every instance's
 * button to a broadcast back to this class. onReceive handles that tap with the stored lock MAC,
 * pseudo MAC, user id and elevator flag. It either unlocks at once when Bluetooth is on, or
 * switches Bluetooth on and leaves the unlock to an UnlockBroadCastReceiver waiting for STATE_ON.
 * With auto unlock enabled the tap only shows a toast.
 */
package com.belsabex.zolagen.elock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;
import android.widget.Toast;

public class UnlockAppWidgetProvider extends AppWidgetProvider {

    /**
     * Intents with this action are addressed explicitly to this class, so the same string in
     * UnlockElevatorAppWidgetProvider reaches only that provider.
     */
    public static final String ACTION_UNLOCK = "action_unlock";
    // the receiver of the last tap; a new tap replaces it
    private static UnlockBroadCastReceiver mReceiver;
    private String toastText;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Get all ids
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // get view
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.unlock_appwidget);
            // attach an on-click listener to the unlock button
            Intent intent = new Intent(context, UnlockAppWidgetProvider.class);
            intent.setAction(ACTION_UNLOCK);
            // Request code 0 with FLAG_UPDATE_CURRENT gives all widget instances the same
            // PendingIntent, which works because the tap carries no per-widget data.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                    0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_button_turn_on_off, pendingIntent);
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String str = SettingsManager.getLanguage(context);
        // A null or english setting uses the default string resource; any other unlisted language
        // leaves toastText as it was.
        if(str != null && !str.equals("english")){

            if(str.equals("serbian")){
                toastText = "Аутоматско откључавање је активирано";
            }else if(str.equals("croatian")){
                toastText = context.getResources().getString(R.string.hr_automaticUnlockingActivated);
            }
        }else{
            toastText = context.getResources().getString(R.string.auto_unlock_active);
        }
        if(intent.getAction().equals(ACTION_UNLOCK)) {
            //check if auto unlock is active
            boolean autoUnlock = SettingsManager.getAutoUnlock(context);
            boolean unlockElevator = SettingsManager.getUnlockElevator(context);
            String lockMac = SettingsManager.getLockMac(context);
            String pseudoMac = SettingsManager.getMac(context);
            int userId = SettingsManager.getUserId(context);

            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered on the application context so the receiver outlives this broadcast. The
            // previous tap's receiver is unregistered first so only one listens for Bluetooth
            // state changes.
            if (mReceiver != null) context.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = new UnlockBroadCastReceiver(context, mBluetoothAdapter);
            context.getApplicationContext().registerReceiver(mReceiver, filter);

            if (!autoUnlock) {
                if(mBluetoothAdapter.isEnabled()){
                    BluetoothUnlocker.connectToBleDeviceAndUnlock(mBluetoothAdapter, context, lockMac, pseudoMac, userId, true, unlockElevator, false);
                }else{
                    // ACTION must be set before Bluetooth is enabled, since the receiver reads it
                    // on STATE_ON to know which request to send.
                    UnlockBroadCastReceiver.ACTION = UnlockBroadCastReceiver.ACTION_UNLOCK;
                    BluetoothHelper.setBluetooth(true);

                }
            }else {
                // Auto unlock being on means UnlockService handles unlocking, so the tap sends
                // nothing.
                Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
