/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.velveria.pclinklibrary.interfaces.CharacteristicChangedInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The one link between the app and a meter. Classic Bluetooth is only kept as states; meters are
 * reached over Bluetooth LE. Every state change is posted to the handler as what=1, arg1=state.
 */
public class AndroidBluetoothConnection {

    public interface LeConnectedListener {
        void onDescriptorWrite_Complete(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        void onCharacteristicChanged_Notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onConnectionTimeout();

        void onConnectionStateChange_Disconnect(BluetoothGatt gatt, int status, int newState);
    }

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_CONNECTED_BY_LISTEN_MODE = 4;
    private static final int STATE_SCANED_DEVICE = 6;

    private static final UUID TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mHandler;
    private volatile int mState = STATE_NONE;
    private volatile CharacteristicChangedInterface mCharacteristicChangedHandler;
    private volatile LeConnectedListener mLeConnectedListener;
    private volatile Map<String, String> mPairedList = new HashMap<String, String>();
    private volatile BluetoothGatt mGatt;
    private volatile boolean mAnnounced;
    private volatile boolean mScanning;
    private volatile boolean mNotifyForOtherService;
    private volatile String mDeviceName;
    private volatile String mDeviceAddress;

    public AndroidBluetoothConnection(Handler handler) {
        mHandler = handler;
    }

    private void setState(int state) {
        mState = state;
        if (mHandler != null) {
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    private void remember(BluetoothDevice device) {
        mDeviceAddress = device.getAddress();
        mDeviceName = device.getName() != null ? device.getName() : device.getAddress();
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED || mState == STATE_CONNECTED_BY_LISTEN_MODE;
    }

    public String getConnectedDeviceAddress() {
        return mDeviceAddress;
    }

    public String getConnectedDeviceName() {
        return mDeviceName;
    }

    public void canScanV3KNV(boolean canScan) {
    }

    public void setNotifyForOtherService(boolean notify) {
        mNotifyForOtherService = notify;
    }

    public void setLeConnectedListener(LeConnectedListener listener) {
        mLeConnectedListener = listener;
    }

    public void updatePairedList(Map<String, String> pairedList, int count) {
        mPairedList = new HashMap<String, String>(pairedList);
    }

    public void setCharacteristicChangedHandler(CharacteristicChangedInterface handler) {
        mCharacteristicChangedHandler = handler;
    }

    public CharacteristicChangedInterface getCharacteristicChangedHandler() {
        return mCharacteristicChangedHandler;
    }

    public void listen() {
        if (mState == STATE_NONE) {
            setState(STATE_LISTEN);
        }
    }

    public void connect(BluetoothDevice device) {
        remember(device);
        setState(STATE_CONNECTED);
    }

    public void disconnect() {
        if (mGatt == null) {
            setState(STATE_NONE);
        }
    }

    public void LeListen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mGatt != null || adapter == null || !adapter.isEnabled()) {
            return;
        }
        if (!mScanning) {
            mScanning = adapter.startLeScan(mLeScanCallback);
        }
        if (mState == STATE_NONE) {
            setState(STATE_LISTEN);
        }
    }

    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (mScanning && adapter != null) {
            adapter.stopLeScan(mLeScanCallback);
        }
        mScanning = false;
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && mScanning && mPairedList.containsValue(device.getAddress())) {
                stopScan();
                remember(device);
                setState(STATE_SCANED_DEVICE);
            }
        }
    };

    public void LeConnect(Context context, BluetoothDevice device) {
        stopScan();
        remember(device);
        mAnnounced = false;
        setState(STATE_CONNECTING);
        mGatt = device.connectGatt(context, false, mGattCallback);
    }

    public void LeConnected(BluetoothDevice device) {
        remember(device);
        mAnnounced = true;
        if (mState != STATE_CONNECTED) {
            setState(STATE_CONNECTED);
        }
    }

    /** Drops the link without telling the listener. */
    public void LeDisconnect() {
        stopScan();
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        mAnnounced = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        setState(STATE_NONE);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mGatt = null;
                mAnnounced = false;
                gatt.close();
                setState(STATE_NONE);
                if (mLeConnectedListener != null) {
                    mLeConnectedListener.onConnectionStateChange_Disconnect(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    int props = ch.getProperties();
                    boolean indicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    boolean notify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                    if ((indicate || notify)
                            && (TEMPERATURE_MEASUREMENT.equals(ch.getUuid()) || mNotifyForOtherService)) {
                        gatt.setCharacteristicNotification(ch, true);
                        BluetoothGattDescriptor ccc = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (ccc != null) {
                            ccc.setValue(indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(ccc);
                        }
                    }
                }
            }
            setState(STATE_CONNECTED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == mGatt && mLeConnectedListener != null) {
                mLeConnectedListener.onDescriptorWrite_Complete(gatt, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt != mGatt) {
                return;
            }
            LeConnectedListener listener = mLeConnectedListener;
            if (!mAnnounced) {
                // The first notification of a link announces the meter.
                mAnnounced = true;
                if (listener != null) {
                    listener.onCharacteristicChanged_Notify(gatt, characteristic);
                }
                return;
            }
            CharacteristicChangedInterface handler = mCharacteristicChangedHandler;
            if (handler != null) {
                handler.onCharacteristicChanged(gatt, characteristic);
            }
            if (listener != null) {
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };
}
