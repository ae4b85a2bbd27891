/*
 * Mutable holder describing one meter: a numeric id, device id, type and MAC address strings, a
 * last-import byte array and an int demo flag. The accessors only store and return fields, with no
 * validation.
 */
package com.velveria.tdlink.grx_ctm.model;

public class MeterProfile {

    private int mId;
    private String mDeviceId;
    private String mDeviceType;
    private String mDeviceMac;
    /**
     * Stored and returned by reference, so a caller that changes the array after setLastImport or
     * getLastImport also changes what this object holds.
     */
    private byte[] mLastImport;
    private int mIsDemo;

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public int getId() {
        return mId;
    }

    public byte[] getLastImport() {
        return mLastImport;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceMac(String deviceMac) {
        mDeviceMac = deviceMac;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setId(int _id) {
        mId = _id;
    }

    public void setLastImport(byte[] lastImport) {
        mLastImport = lastImport;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

}
