/*
 * Finishes a widget tap that had to switch Bluetooth on first. The widget providers register an
 * instance for ACTION_STATE_CHANGED and set the static ACTION. When the adapter reaches STATE_ON,
 * this receiver starts UnlockService if auto unlock is on. Otherwise it sends the door or elevator
 * request with the stored lock MAC, pseudo MAC and user id. After a door request it schedules
 * bleTurnOff to report failure and switch Bluetooth off after ten seconds.
 */
package com.belsabex.zolagen.elock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

public class UnlockBroadCastReceiver extends BroadcastReceiver{

    /**
     * Shared with the widget providers, which set it just before enabling Bluetooth.
     */
    public static int ACTION;
    public static final int ACTION_UNLOCK = 1;
    public static final int ACTION_ELEVATOR = 2;
    public static final int ACTION_START_AUTO = 3;
    public static final int ACTION_STOP_AUTO = 4;
    public static final int ACTION_WAIT = 5;

    protected Context ctx;
    protected BluetoothAdapter adapter;
    private Handler handler;
    private String unsuccessful_unlock;

    /**
     * Runs on the handler ten seconds after a door request. If unlockingSuccessfull is still false
     * the failure text is shown, and Bluetooth is switched off either way.
     */
    Runnable bleTurnOff = new Runnable() {
        @Override
        public void run() {
            try {
                if (!SettingsManager.unlockingSuccessfull)
                    Toast.makeText(UnlockBroadCastReceiver.this.ctx, unsuccessful_unlock, Toast.LENGTH_SHORT).show();
                BluetoothHelper.setBluetooth(false);
            } catch (Exception e) {
            }
        }
    };

    public UnlockBroadCastReceiver(Context ctx, BluetoothAdapter adapter) {
        this.ctx = ctx;
        this.adapter = adapter;
        // The failure text is resolved once here, so a language change after construction does not
        // affect this instance.
        this.setUnsuccessfullUnlockString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            boolean autoUnlock = SettingsManager.getAutoUnlock(context);
            //current state
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            boolean unlockElevator = SettingsManager.getUnlockElevator(context);
            String lockMac = SettingsManager.getLockMac(context);
            String pseudoMac = SettingsManager.getMac(context);
            int userId = SettingsManager.getUserId(context);

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:
                    // With auto unlock on, the service takes over and ACTION is left unchanged.
                    if(autoUnlock){
                        context.startService(new Intent(context, UnlockService.class));
                    }else{
                        if(ACTION == ACTION_UNLOCK){
                            BluetoothUnlocker.connectToBleDeviceAndUnlock(mBluetoothAdapter, context, lockMac, pseudoMac, userId, true, unlockElevator, false);
                            SettingsManager.unlockingSuccessfull = false;
                            // Only the door path schedules bleTurnOff; the elevator path below
                            // leaves Bluetooth on.
                            handler = new Handler();
                            handler.postDelayed(bleTurnOff, 10000);
                            // ACTION_WAIT matches neither branch, so further STATE_ON events do
                            // nothing until a widget sets ACTION again.
                            ACTION = ACTION_WAIT;
                        }else if(ACTION == ACTION_ELEVATOR){
                            BluetoothUnlocker.connectToBleDeviceAndUnlock(mBluetoothAdapter, context, lockMac, pseudoMac, userId, false, true, false);
                            ACTION = ACTION_WAIT;
                        }
                    }
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
              }
        }
    }

    public void setUnsuccessfullUnlockString() {
        String str = SettingsManager.getLanguage(this.ctx);
        // no language stored yet means english
        if(str == null || str.equals("english")){
            unsuccessful_unlock = ctx.getResources().getString(R.string.unsuccessful_unlock);
        }else if(str.equals("serbian")){
            unsuccessful_unlock = "Неуспешно откључавање";
        }else if(str.equals("croatian")){
            unsuccessful_unlock = ctx.getResources().getString(R.string.hr_unsuccessful_unlock);
        }
    }
}
