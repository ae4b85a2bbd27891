/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter.util;

import com.velveria.pclinklibrary.connection.AndroidBluetoothConnection;
import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.exceptions.CommunicationTimeoutException;
import com.velveria.pclinklibrary.meter.AbstractMeter;
import com.velveria.pclinklibrary.meter.MeterChannel;
import com.velveria.pclinklibrary.meter.TD1035;

public class MeterManager {

    /** The meter at the other end of an open link, or null. */
    private static MeterChannel getMeter(AndroidBluetoothConnection connection) {
        if (connection == null || !connection.isConnected() || connection.getConnectedDeviceAddress() == null) {
            return null;
        }
        return MeterChannel.DEVICES.get(connection.getConnectedDeviceAddress());
    }

    private static MeterChannel requireMeter(AndroidBluetoothConnection connection) {
        MeterChannel meter = getMeter(connection);
        if (meter == null) {
            throw new CommunicationTimeoutException("No meter answers on this connection");
        }
        return meter;
    }

    public static AbstractMeter detectConnectedMeterSkipCmd22(AndroidBluetoothConnection connection) {
        MeterChannel meter = getMeter(connection);
        return meter == null ? null : new TD1035(meter);
    }

    public static void setMeterInterval(AndroidBluetoothConnection connection, int seconds) {
        requireMeter(connection).setInterval(seconds);
    }

    public static void setMeterUnit(AndroidBluetoothConnection connection, int unit) {
        MeterChannel meter = getMeter(connection);
        if (meter != null) {
            meter.setUnit(unit);
        }
    }

    public static int getMeterCount(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
        return requireMeter(connection).getStoredRecords().size();
    }

    public static boolean clearMeterData(AndroidBluetoothConnection connection, PCLinkLibraryEnum.User user) {
        requireMeter(connection).getStoredRecords().clear();
        return true;
    }

    public static boolean factoryReset(AndroidBluetoothConnection connection, int interval) {
        MeterChannel meter = requireMeter(connection);
        meter.getStoredRecords().clear();
        meter.setInterval(interval);
        return true;
    }
}
