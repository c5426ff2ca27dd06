/*
 * Stand-in for the building's Bluetooth LE door lock, under Robolectric (the device is not
 * rebuilt). The lock at the given MAC accepts the app's GATT connection, offers the unlock
 * characteristic in a discoverable service and keeps what is written to it. It can also show
 * itself, with a given RSSI, to the LE scans that are running.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.UUID;

public class DoorLock {

    private static final UUID UNLOCK_CHARACTERISTIC = UUID.fromString("3031314c-4142-5f65-4272-6176615f3111");
    private static final UUID SERVICE = UUID.fromString("3031314c-4142-5f65-4272-6176615f3100");

    private final BluetoothDevice device;
    private int refusalStatus = BluetoothGatt.GATT_SUCCESS;

    public DoorLock(String mac) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UNLOCK_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.addDiscoverableService(service);
            // the lock answers once the app has finished asking for the connection
            int status = refusalStatus;
            refusalStatus = BluetoothGatt.GATT_SUCCESS;
            new Handler(Looper.getMainLooper()).post(() ->
                    shadowDevice.simulateGattConnectionChange(status, BluetoothProfile.STATE_CONNECTED));
        });
    }

    /** The next connection is answered with this GATT error status instead of success. */
    public void refuseNextConnection(int status) {
        refusalStatus = status;
    }

    /** The bytes last written to the unlock characteristic, or null. */
    public byte[] lastWritten() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        byte[] last = null;
        for (BluetoothGatt gatt : shadowDevice.getBluetoothGatts()) {
            byte[] written = ((ShadowBluetoothGatt) Shadow.extract(gatt)).getLatestWrittenBytes();
            if (written != null) {
                last = written;
            }
        }
        return last;
    }

    /** Shows the lock to every running LE scan with the given signal strength. */
    public void advertise(int rssi) {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }
}
