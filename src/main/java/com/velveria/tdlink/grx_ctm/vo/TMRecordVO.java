/*
 * Temperature record that adds one double to the shared MedicalRecordVO fields and uses the
 * implicit default constructor.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class TMRecordVO extends MedicalRecordVO {
    private double mTemperature;
    
    public double getTemperature() {
        return mTemperature;
    }
    
    public void setTemperature(double temperature) {
        mTemperature = temperature;
    }
}
