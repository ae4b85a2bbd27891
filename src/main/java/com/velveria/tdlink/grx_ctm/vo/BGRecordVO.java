/*
 * Holds one blood-glucose reading: a glucose value and a BloodGlucoseType slot, added to the
 * common record fields it inherits from MedicalRecordVO.
 */
package com.velveria.tdlink.grx_ctm.vo;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

public class BGRecordVO extends MedicalRecordVO {
    private double mGlucose;
    /**
     * Stays null until setSlot is called, and nothing here checks it.
     */
    private PCLinkLibraryEnum.BloodGlucoseType mSlot;
    
    public BGRecordVO() {
    }
    
    public double getGlucose() {
        return mGlucose;
    }
    public PCLinkLibraryEnum.BloodGlucoseType getSlot() {
        return mSlot;
    }
    
    public void setGlucose(double glucose) {
        mGlucose = glucose;
    }
    public void setSlot(PCLinkLibraryEnum.BloodGlucoseType slot) {
        mSlot = slot;
    }

}
