/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.exceptions;

public class AndroidDeviceBluetoothUtilException extends RuntimeException {

    public AndroidDeviceBluetoothUtilException() {
        super();
    }

    public AndroidDeviceBluetoothUtilException(String message) {
        super(message);
    }
}
