/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.meter.record.TemperatureRecord;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the stand-in's meter commands reach on the other end of a link: the meter's own memory.
 * A device registers itself under its Bluetooth address.
 */
public interface MeterChannel {

    Map<String, MeterChannel> DEVICES = new ConcurrentHashMap<String, MeterChannel>();

    String getSerialNumber();

    /** The stored records, newest first. */
    List<TemperatureRecord> getStoredRecords();

    void setClock(Date date);

    void setUnit(int unit);

    void setInterval(int seconds);
}
