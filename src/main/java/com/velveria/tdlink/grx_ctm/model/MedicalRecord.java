/*
 * Mutable holder for one stored measurement: an id, measure and start times, a type code, a slot,
 * a meter profile id, raw data text, a record status, an external id string, five numeric value
 * slots and an int demo flag. Each getter and setter only reads or writes its field, with no
 * checks and no defaults beyond Java's zero and null. DataService turns a record whose type code
 * is 60 into a TMRecordVO, reading the measure time as epoch milliseconds and value1 as the
 * temperature.
 */
package com.velveria.tdlink.grx_ctm.model;

public class MedicalRecord {

    private int mId;
    /**
     * DataService passes this straight to new Date(long), so it is taken as milliseconds since the
     * epoch.
     */
    private long mMeasureDateTime;
    private long mStartDateTime;
    private int mMeasurementType;
    private int mMeasureSlot;
    private int mMeterProfileId;

    private String mRawData;
    /**
     * updateMedicalRecordRecStatus in DataService hands the whole record to the DAO, and the
     * type-60 conversion copies this status into the view object.
     */
    private int mRecStatus;
    private String mDataSysId;

    /**
     * For type 60 this is the only value slot that DataService copies, and it becomes the
     * temperature.
     */
    private double mValue1;

    private double mValue2;

    private double mValue3;

    private double mValue4;

    private double mValue5;
    private int mIsDemo;

    public int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public long getStartDateTime() {
        return mStartDateTime;
    }

    public int getMeasurementType() {
        return mMeasurementType;
    }

    public int getMeasureSlot() {
        return mMeasureSlot;
    }

    public int getMeterProfileId() {
        return mMeterProfileId;
    }

    public String getRawData() {
        return mRawData;
    }

    public int getRecStatus() {
        return mRecStatus;
    }

    public String getDataSysId() {
        return mDataSysId;
    }

    public double getValue1() {
        return mValue1;
    }

    public double getValue2() {
        return mValue2;
    }

    public double getValue3() {
        return mValue3;
    }

    public double getValue4() {
        return mValue4;
    }

    public double getValue5() {
        return mValue5;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public void setId(int _id) {
        mId = _id;
    }

    public void setMeasureDateTime(long measureDateTime) {
        mMeasureDateTime = measureDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        mStartDateTime = startDateTime;
    }

    public void setMeasurementType(int measurementType) {
        mMeasurementType = measurementType;
    }

    public void setMeasureSlot(int measureSlot) {
        mMeasureSlot = measureSlot;
    }

    public void setMeterProfileId(int meterProfileId) {
        mMeterProfileId = meterProfileId;
    }

    public void setRawData(String rawData) {
        mRawData = rawData;
    }

    public void setRecStatus(int recStatus) {
        mRecStatus = recStatus;
    }

    public void setDataSysId(String dataSysId) {
        mDataSysId = dataSysId;
    }

    public void setValue1(double value1) {
        mValue1 = value1;
    }

    public void setValue2(double value2) {
        mValue2 = value2;
    }

    public void setValue3(double value3) {
        mValue3 = value3;
    }

    public void setValue4(double value4) {
        mValue4 = value4;
    }

    public void setValue5(double value5) {
        mValue5 = value5;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }
}
