/*
 * Runs Bluetooth LE for the app as a started service. The static RecExHandler reaches the single
 * instance through service, so messages posted before onCreate are dropped. A search (4) empties
 * deviceList and restarts scanning; each newly seen address is added and reported to
 * MainActivity.handler as 10001. Connecting (2) stops the search and opens GATT to the address
 * given to setMyBluetoothDevice. Once services are found, the DATA_UUID characteristic is kept,
 * notifications are switched on, BLESTA becomes '2' and MainActivity gets 9. From then on, writes
 * (82) go to that characteristic and every notification goes to BlutoothSpp.checkHead.
 */
package com.example.checkkey.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.example.checkkey.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Finds the key devices over Bluetooth LE, connects to the chosen one, writes to it what
 * RecExHandler is sent, and hands what it notifies to BlutoothSpp.
 */
public class BleService extends Service {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it asks the device itself to notify, since
     * setCharacteristicNotification only sets up the phone side.
     */
    private static final UUID NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Public and static, so other classes read the same list that scan() clears and the scan
     * callback fills, in order of first sighting.
     */
    public static List<BluetoothDevice> deviceList = new ArrayList<>();
    private static BleService service;
    private static String myBluetoothDevice;
    // '2' while connected
    private static char BLESTA = '0';

    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    /**
     * 4: search again; 2: connect to the device given to setMyBluetoothDevice; 82: write msg.obj to
     * the connected device.
     */
    public static Handler RecExHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 4:
                    service.scan();
                    break;
                case 2:
                    service.connect();
                    break;
                case 82:
                    // msg.obj must be a byte[]; anything else fails this cast on the main thread.
                    service.write((byte[]) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Devices advertise repeatedly, so an address already listed is skipped. Without this,
            // each advertisement would add another row and another 10001.
            for (BluetoothDevice known : deviceList) {
                if (known.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            deviceList.add(device);
            MainActivity.handler.sendEmptyMessage(10001);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BLESTA = '0';
                // Clearing data and BLESTA makes write() drop later sends instead of using the
                // closed gatt, which the field still holds.
                data = null;
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            data = gatt.getService(SERVICE_UUID).getCharacteristic(DATA_UUID);
            gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor descriptor = data.getDescriptor(NOTIFY_UUID);
            // If the device has no such descriptor, only the phone side is set up, and BLESTA
            // still becomes '2'.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            BLESTA = '2';
            MainActivity.handler.sendEmptyMessage(9);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // Each notification's bytes are passed on as they arrive, so a frame split over two
            // notifications reaches checkHead in two calls.
            BlutoothSpp.checkHead(value, value.length);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        BLESTA = '0';
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static List<BluetoothDevice> getDeviceList() {
        return deviceList;
    }

    public static void setMyBluetoothDevice(String mac) {
        myBluetoothDevice = mac;
    }

    public static char getBLESTA() {
        return BLESTA;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    private void scan() {
        deviceList.clear();
        if (scanner != null) {
            // The same callback object is reused, so the old search must be stopped before
            // startScan registers it again.
            scanner.stopScan(scanCallback);
        }
        // The scanner is only there while Bluetooth is on
        scanner = adapter().getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    private void connect() {
        // Uses the scanner that scan() set, so a search must have run first. Stopping it keeps new
        // results from arriving while connecting.
        scanner.stopScan(scanCallback);
        gatt = adapter().getRemoteDevice(myBluetoothDevice).connectGatt(this, false, gattCallback);
    }

    private void write(byte[] value) {
        // Sends made before services are found, after a disconnect, or with null bytes are dropped
        // without notice.
        if (BLESTA == '2' && value != null) {
            data.setValue(value);
            gatt.writeCharacteristic(data);
        }
    }
}
