/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.connection.util;

import android.os.Handler;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;

public class ConnectionManager {

    public static AndroidBluetoothConnection createAndroidBluetoothConnection(Handler handler) {
        return new AndroidBluetoothConnection(handler);
    }
}
