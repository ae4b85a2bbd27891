/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.exceptions;

public class NotSupportMeterException extends RuntimeException {

    public NotSupportMeterException() {
        super();
    }

    public NotSupportMeterException(String message) {
        super(message);
    }
}
