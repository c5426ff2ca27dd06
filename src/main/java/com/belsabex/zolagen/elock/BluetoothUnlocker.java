/*
 * Unlocks a lock over BLE by writing an 8-byte command to one GATT characteristic through
 * RxAndroidBle. connectToBleDeviceAndUnlock builds the command from a 16-bit id (flags plus user
 * id, from createHexId) and the user MAC. writeCharacteristic then connects and writes once, and
 * on success notifyAboutSuccessfullyUnlocking broadcasts the result. All state is static and
 * shared: unlocking blocks overlapping requests, subscription tracks the current attempt, and
 * numOfRerties counts retries within one request.
 */
package com.belsabex.zolagen.elock;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleGattException;

import java.util.UUID;

import rx.Subscription;

public class BluetoothUnlocker {
    private static Subscription subscription;
    private static int userId;
    private static String userMac;
    private static int numOfRerties = 0;
    /**
     * True from the start of a request until success, a non-retried error or a stale check;
     * retries keep it true.
     */
    private static boolean unlocking = false;
    //to ensure that we always use only one rxBleCLient and its associated rxBleDevice we store them here
    private static RxBleClient rxBleClient = null;
    private static RxBleDevice rxBleDevice = null;


    public static void connectToBleDeviceAndUnlock(BluetoothAdapter mBluetoothAdapter, Context context, String lockMac,final String userMac, int userId, boolean door, boolean elevator, boolean auto) {

        // Clears a flag left true with no live subscription, so a finished or never-started
        // attempt cannot block new requests.
        if(unlocking && (subscription == null || subscription.isUnsubscribed())) {
            unlocking = false;
        }
        if (!unlocking) {
            unlocking = true;
            BluetoothUnlocker.userMac = userMac;
            BluetoothUnlocker.userId = userId;

            // Created once; the device is bound to the lockMac of the first call, and later calls
            // reuse it whatever lockMac they pass.
            if (rxBleClient == null) {
                rxBleClient = RxBleClient.create(context);
            }
            if (rxBleDevice == null) {
                rxBleDevice = rxBleClient.getBleDevice(lockMac);
            }

            // hex id followed by user mac, packed into 8 bytes
            byte[] bytes = new byte[8];
            // Needs at least 16 hex characters: 4 from createHexId plus 12 from userMac with no
            // separators, since parseInt rejects non-hex characters.
            String message = (createHexId(BluetoothUnlocker.userId,door,elevator,auto) + BluetoothUnlocker.userMac);

            int ind = -1;
            // i = 0, 2, ..., 14 gives eight two-character pairs, e.g. "4405" + "A1B2C3D4E5F6"
            // becomes bytes 44 05 A1 B2 C3 D4 E5 F6.
            for(int i =0; i < 15; i+=2){
                bytes[++ind] = (byte)(Integer.parseInt(message.substring(i,i+2),16)&0xFF);
            }

            // The retry count restarts for every new request, so each request gets up to 50
            // retries.
            numOfRerties = 0;

            writeCharacteristic(rxBleDevice, context, bytes);
        }
    }




    //---------------------
    // write characteristic
    //---------------------
    private static void writeCharacteristic(RxBleDevice rxBleDevice,Context ctx,byte[] bytes) {

        // Replaces subscription with this attempt, which is what the stale-flag check in
        // connectToBleDeviceAndUnlock inspects.
        subscription = rxBleDevice
                .establishConnection(ctx,false)
                .flatMap(rxBleConnection ->
                        rxBleConnection.writeCharacteristic(UUID.fromString("3031314c-4142-5f65-4272-6176615f3111"),bytes))
                // one write is all; completing releases the connection for the next unlock
                .take(1)
                .subscribe(
                        characteristicValue -> {
                                unlocking = false;
                                notifyAboutSuccessfullyUnlocking(ctx);
                        },
                        // retry on GATT error 133 or timeout, up to 50 times
                        throwable -> {
                            // Errors are told apart by class name. A GATT error with another
                            // status, any other error kind, or the 51st retry falls through and
                            // clears unlocking without notifying anyone.
                            if(throwable.getClass().toString().contains("BleGattException")) {
                                if(((BleGattException) throwable).getStatus() == 133) {
                                    numOfRerties++;
                                    if(numOfRerties <= 50) {
                                        Log.i("ebr","133 retry #" + numOfRerties);
                                        retryAfterDisconnect(rxBleDevice, ctx, bytes);
                                        return;
                                    }
                                }
                            }   else if (throwable.getClass().toString().contains("TimeoutException")){
                                numOfRerties++;
                                if(numOfRerties <= 50) {
                                    Log.i("ebr","timeout retry #" + numOfRerties);
                                    retryAfterDisconnect(rxBleDevice, ctx, bytes);
                                    return;
                                }
                            }
                            unlocking = false;
                        }
                );
    }
    // the failed connection is released only after its error is delivered; connecting again before
    // that is refused as already connected
    private static void retryAfterDisconnect(RxBleDevice rxBleDevice, Context ctx, byte[] bytes) {
        // Posting defers the reconnect to a later main-thread turn, after the current error
        // handler has returned.
        new Handler(Looper.getMainLooper()).post(() -> writeCharacteristic(rxBleDevice, ctx, bytes));
    }

    //-------------------------------------
    // function for notifiying main activity
    // that unlocking was succesful
    //-------------------------------------
    private static void notifyAboutSuccessfullyUnlocking(Context context){
        //-----------------------------------------
                // send broadcast notification to the UI
                //-----------------------------------------
                Intent local = new Intent();
                local.setAction("com.belsabex.zolagen.elock.locksuccessfullyunlocked");
                // The flag is set before sending, so it is already true when a receiver handles
                // the broadcast.
                SettingsManager.unlockingSuccessfull = true; //We set value in settings manager directly

                //-- SEND BROBCAST --//
                context.sendBroadcast(local);
    }


    /**
     * Builds a 16-bit id from the bits 010, auto, elevator and door, followed by userId
     * zero-padded to 10 bits, and returns it as uppercase hex. Example: userId 5 with only door
     * set gives 010 001 0000000101, which is 0x4405, so "4405". The top nibble is always 4 or 5,
     * so a userId from 0 to 1023 always yields exactly 4 hex digits.
     */
    public static String createHexId( final int userId,  final boolean door,  final boolean elevator,  final boolean auto) {

        String binaryId = "010";


        if(auto) {
            binaryId += "1";
        }else{
            binaryId += "0";
        }
        if(elevator) {
            binaryId += "1";
        }else{
            binaryId += "0";
        }
        if(door){
            binaryId += "1";
        }else{
            binaryId += "0";
        }

        binaryId += String.format("%10s",Integer.toBinaryString(userId)).replace(' ', '0');
        Log.i("ebr",String.format("%10s", Integer.toBinaryString(userId)).replace(' ', '0'));
        return Integer.toString(Integer.parseInt(binaryId,2),16).toUpperCase();
    }
}
