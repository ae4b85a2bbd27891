/*
 * Holds one blood-pressure reading: systolic, diastolic and pulse values, an IHB value from the
 * library enum, and a flag marking whether the reading is an average. All of these sit on top of
 * the shared MedicalRecordVO fields.
 */
package com.velveria.tdlink.grx_ctm.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

public class BPRecordVO extends MedicalRecordVO {
    private double mDiastolic;
    private double mPulse;
    private double mSystolic;
    /**
     * Null until setIHB is called.
     */
    private PCLinkLibraryEnum.IHB mIHB;
    /**
     * Read through getAvg rather than an isAvg-style getter, and written through setAvg. It
     * defaults to false.
     */
    private boolean mIsAvg;
    
    public BPRecordVO() {
    }
    
    public double getDiastolic() {
        return mDiastolic;
    }
    public double getPulse() {
        return mPulse;
    }
    public double getSystolic() {
        return mSystolic;
    }
    public PCLinkLibraryEnum.IHB getIHB() {
        return mIHB;
    }
    public boolean getAvg() {
        return mIsAvg;
    }
    
    public void setDiastolic(double diastolic) {
        mDiastolic = diastolic;
    }
    public void setPulse(double pulse) {
        mPulse = pulse;
    }
    public void setSystolic(double systolic) {
        mSystolic = systolic;
    }
    public void setIHB(PCLinkLibraryEnum.IHB ihb) {
        mIHB = ihb;
    }
    public void setAvg(boolean isAvg) {
        mIsAvg = isAvg;
    }

}
