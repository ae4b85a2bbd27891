/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.exceptions;

public class ExceedRetryTimesException extends RuntimeException {

    public ExceedRetryTimesException() {
        super();
    }

    public ExceedRetryTimesException(String message) {
        super(message);
    }
}
