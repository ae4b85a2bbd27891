/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;
import com.velveria.pclinklibrary.meter.record.AbstractRecord;

import java.util.Date;

public abstract class AbstractMeter {

    public static final class DeviceModel {
        private final String mProjectCode;

        public DeviceModel(String projectCode) {
            mProjectCode = projectCode;
        }

        public String getProjectCode() {
            return mProjectCode;
        }
    }

    public static final class StorageNumberRecord {
        private final int mStorageNumber;

        public StorageNumberRecord(int storageNumber) {
            mStorageNumber = storageNumber;
        }

        public int getStorageNumber() {
            return mStorageNumber;
        }
    }

    public static final class SerialNumberRecord {
        private final String mSerialNumber;

        public SerialNumberRecord(String serialNumber) {
            mSerialNumber = serialNumber;
        }

        public String getSerialNumber() {
            return mSerialNumber;
        }
    }

    public abstract DeviceModel getDeviceModel();

    public abstract void setSystemClock(Date date);

    public abstract StorageNumberRecord getStorageNumberAndNewestIndex(PCLinkLibraryEnum.User user);

    public abstract SerialNumberRecord getSerialNumberRecord();

    public abstract AbstractRecord getStorageDataRecord(int index);

    public abstract void turnOffMeterOrBluetooth(int mode);
}
