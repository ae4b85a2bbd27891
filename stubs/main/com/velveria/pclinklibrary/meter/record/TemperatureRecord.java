/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Date;

public class TemperatureRecord extends AbstractRecord {

    private final Date mMeasureTime;
    private final double mObjectTemperature;

    public TemperatureRecord(Date measureTime, double objectTemperature, byte[] rawData) {
        super(rawData);
        mMeasureTime = measureTime;
        mObjectTemperature = objectTemperature;
    }

    public Date getMeasureTime() {
        return mMeasureTime;
    }

    public Date getStartTime() {
        return mMeasureTime;
    }

    public double getObjectTemperatureValue() {
        return mObjectTemperature;
    }
}
