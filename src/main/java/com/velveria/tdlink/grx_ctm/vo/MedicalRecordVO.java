/*
 * Abstract base for each kind of measurement record, including the glucose, pressure, temperature
 * and weight records. It holds the fields they share: measure date, start date, record id, record
 * status and a data-sys id string.
 */
package com.velveria.tdlink.grx_ctm.vo;

import java.util.Date;

public abstract class MedicalRecordVO {
    /**
     * Both Date fields keep the reference they are given. Because java.util.Date is mutable,
     * changing the caller's Date object also changes this record.
     */
    private Date mMeasureDate;
    private Date mStartDate;
    private int mMedicalRecordId;
    private int mRecStatus;
    private String mDataSysId;
    
    public MedicalRecordVO() {
    }
    
    public Date getMeasureDate() {
        return mMeasureDate;
    }
    public Date getStartDate() {
        return mStartDate;
    }
    public int getMedicalRecordId() {
        return mMedicalRecordId;
    }
    public int getRecStatus() {
        return mRecStatus;
    }
    public String getDataSysId() {
        return mDataSysId;
    }
    
    public void setMeasureDate(Date measureDate) {
        mMeasureDate = measureDate;
    }
    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }
    public void setMedicalRecordId(int medicalRecordId) {
        mMedicalRecordId = medicalRecordId;
    }
    public void setRecStatus(int recStatus) {
        mRecStatus = recStatus;
    }
    public void setDataSysId(String dataSysId) {
        mDataSysId = dataSysId;
    }
}
