/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportBluetoothException extends RuntimeException {

    public NotSupportBluetoothException() {
        super();
    }

    public NotSupportBluetoothException(String message) {
        super(message);
    }
}
