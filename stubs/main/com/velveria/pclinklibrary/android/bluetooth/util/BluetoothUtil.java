/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.android.bluetooth.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.velveria.pclinklibrary.exceptions.AndroidDeviceBluetoothUtilException;
import com.velveria.pclinklibrary.exceptions.NotSupportBluetoothException;

public class BluetoothUtil {

    public static BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new NotSupportBluetoothException("This device does not support Bluetooth");
        }
        return adapter;
    }

    /** A meter is "paired" when the app lists its address; BLE meters need no bonding. */
    public static BluetoothDevice getPairedDevice(String mac) {
        try {
            return getBluetoothAdapter().getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            throw new AndroidDeviceBluetoothUtilException(e.getMessage());
        }
    }
}
