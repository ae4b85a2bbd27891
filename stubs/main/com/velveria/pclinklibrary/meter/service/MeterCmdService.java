/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter.service;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.TemperatureRecord;

import java.util.Date;

public class MeterCmdService {

    public static TemperatureRecord parseTMRxCmdToTemperatureRec(PCLinkLibraryEnum.User user, Date measureTime,
            double objectTemperature, double ambientTemperature, byte[] rawData) {
        return new TemperatureRecord(measureTime, objectTemperature, rawData);
    }
}
