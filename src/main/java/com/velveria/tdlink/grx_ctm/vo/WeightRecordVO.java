/*
 * Weight record that adds weight and BMI to the shared MedicalRecordVO fields.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class WeightRecordVO extends MedicalRecordVO {
    private double mWeight;
    /**
     * Stored independently of mWeight, so setWeight does not recalculate it.
     */
    private double mBMI;
    
    public WeightRecordVO() {
    }
    
    public double getBMI() {
        return mBMI;
    }
    public double getWeight() {
        return mWeight;
    }
    
    public void setBMI(double bmi) {
        mBMI = bmi;
    }
    public void setWeight(double weight) {
        mWeight = weight;
    }
}
