/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import java.util.Date;

/** Driver of the TD-1035 thermometer: every command acts on the meter at the other end of the link. */
public class TD1035 extends AbstractMeter {

    private final MeterChannel mMeter;

    public TD1035(MeterChannel meter) {
        mMeter = meter;
    }

    @Override
    public DeviceModel getDeviceModel() {
        return new DeviceModel("1035");
    }

    @Override
    public void setSystemClock(Date date) {
        mMeter.setClock(date);
    }

    public void setMeterUnit(int unit) {
        mMeter.setUnit(unit);
    }

    @Override
    public StorageNumberRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user) {
        return new StorageNumberRecord(mMeter.getStoredRecords().size());
    }

    @Override
    public SerialNumberRecord getSerialNumberRecord() {
        return new SerialNumberRecord(mMeter.getSerialNumber());
    }

    @Override
    public AbstractRecord getStorageDataRecord(int index) {
        return mMeter.getStoredRecords().get(index);
    }

    @Override
    public void turnOffMeterOrBluetooth(int mode) {
    }
}
