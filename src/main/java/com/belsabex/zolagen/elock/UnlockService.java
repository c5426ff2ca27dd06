/*
 * Foreground service that performs auto unlock. onCreate loads the user id, pseudo MAC, lock MAC
 * and retry interval once, then starts a BLE scan. Each scan result is checked against the stored
 * lock MAC, an RSSI threshold and a cooldown held in lastUnlockTime. onStartCommand posts the
 * ongoing notification and registers a receiver. When Bluetooth starts turning off, that receiver
 * saves auto unlock as off, updates the widget, sends a broadcast and stops the service. onDestroy
 * stops the scan and shows the stopped toast.
 */
package com.belsabex.zolagen.elock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class UnlockService extends Service {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * Seconds since the epoch of the last attempt; 0 lets the first near scan through at once.
     */
    private long lastUnlockTime = 0L;

    private int unlockDistanceRssi;
    private int unlockWaitSeconds;
    private String pseudoMac;
    private String lockMac;
    private int userID;

    private long currentTimeMilis;
    private long currentTime;

    private BroadcastReceiver bluetoothOffReceiver;
    private static final int NOTIFICATION_ID = 1;
    private Handler handler;

    private String service_down;
    private String service_active;


    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    // Reread on every result so a changed threshold applies without restarting the
                    // service, while the interval and MACs stay as loaded in onCreate.
                    unlockDistanceRssi = SettingsManager.getAutoLockDistance(UnlockService.this);
                    currentTimeMilis = System.currentTimeMillis();
                    currentTime = TimeUnit.MILLISECONDS.toSeconds(currentTimeMilis);

                    boolean isNear = rssi >= unlockDistanceRssi;

                    // Example with unlockWaitSeconds 5 and lastUnlockTime 1000: at currentTime
                    // 1004, 999 >= 1000 fails; at 1005, 1000 >= 1000 passes. The rssi must be at
                    // least the threshold, so -75 passes against -80.
                    if (isNear && (currentTime - unlockWaitSeconds) >= lastUnlockTime) {
                        //device that should be unlocked has been found
                        if (device.getAddress().equalsIgnoreCase(lockMac)) {
                            //set current unlock attempt time
                            lastUnlockTime = currentTime;
                            //connect to gatt server and attempt unlock
                            BluetoothUnlocker.connectToBleDeviceAndUnlock(mBluetoothAdapter, UnlockService.this, lockMac, pseudoMac, userID, true, false, true);
                        }
                    }
                }
            };

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setStrings();
        Toast.makeText(this, service_active, Toast.LENGTH_SHORT).show();
        userID = SettingsManager.getUserId(this);
        pseudoMac = SettingsManager.getMac(this);
        lockMac = SettingsManager.getLockMac(this);
        unlockWaitSeconds = SettingsManager.getAutoLockInterval(this);

        bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Scanning starts here, before onStartCommand makes the service foreground.
        startScanning();
    }

    public void setStrings(){
        String str = SettingsManager.getLanguage(this);
        // no language stored yet means english
        if(str == null || str.equals("english")){
            service_active = getResources().getString(R.string.service_active);
            service_down = getResources().getString(R.string.service_down);
        }else if(str.equals("serbian")){
            service_active = "Аутоматско окључавање укључено";
            service_down = "Аутоматско откључавање искључено";
        }else if(str.equals("croatian")){
            service_active = getResources().getString(R.string.hr_service_active);
            service_down = getResources().getString(R.string.hr_service_down);

        }
    }

    private void startScanning() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    void stopScanning() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.keyicon)
                        .setContentTitle(getResources().getString(R.string.service_notification));

        Intent resultIntent = new Intent(this, MainActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        Notification notification = mBuilder.build();

        // These flags keep the user from clearing the notification while the service runs.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;

        startForeground(NOTIFICATION_ID, notification);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // onStartCommand can run more than once for one service; the previous receiver is
        // unregistered so only one reacts.
        if (bluetoothOffReceiver != null) unregisterReceiver(bluetoothOffReceiver);
        bluetoothOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // Only TURNING_OFF is handled. The widget is switched back to the enabled
                        // image, and auto unlock is saved as off so widget taps unlock directly
                        // again. Then the service stops itself.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            WidgetHelper.updateWidgetImage(false, context);
                            SettingsManager.setAutoUnlock(UnlockService.this, false);
                            sendTurnOffBluetoothBroadcast(context);
                            stopSelf();
                            break;
                    }
                }
            }
        };
        registerReceiver(bluetoothOffReceiver, filter);


        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate and restarts scanning.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopScanning();
        // Re-resolved so the stopped toast follows the current language setting.
        setStrings();
        try{
            // Wrapped because the receiver is unregistered here even when onStartCommand never
            // registered it.
            unregisterReceiver(bluetoothOffReceiver);
        }catch(Exception e){}

        Toast.makeText(this, service_down, Toast.LENGTH_LONG).show();
        super.onDestroy();
    }

    private void sendTurnOffBluetoothBroadcast(Context cntx) {
        Intent broadcastIntent = new Intent();
        // Sent without a target component, so any receiver registered for this action gets it.
        broadcastIntent.setAction("com.belsabex.zolagen.elock.turnoffbluetooth");
        cntx.sendBroadcast(broadcastIntent);
    }
}
