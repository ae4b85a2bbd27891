/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter.record;

public class WeightScaleRecord extends AbstractRecord {

    public WeightScaleRecord() {
        super(null);
    }
}
