/*
 * Carries summary numbers for blood-pressure statistics: separate averages for systolic, diastolic
 * and pulse, plus high, low, normal and total counts. It is a plain mutable holder with no logic
 * of its own.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class BPStatisticsChartVO {
    /**
     * There are three independent averages, one for each measured quantity, and each has its own
     * setter. Setting one leaves the other two unchanged.
     */
    private double mAvgSystolic;
    private double mAvgDiastolic;
    private double mAvgPulse;
    /**
     * The counts are doubles, so dividing one by mTotalCount keeps fractions. When the total is
     * zero, that division yields NaN or infinity and does not throw.
     */
    private double mHighCount;
    private double mLowCount;
    private double mNormalCount;
    private double mTotalCount;
    
    public BPStatisticsChartVO() {
    }

    public double getAvgSystolic() {
        return mAvgSystolic;
    }
    public double getAvgDiastolic() {
        return mAvgDiastolic;
    }
    public double getAvgPulse() {
        return mAvgPulse;
    }
    public double getHighCount() {
        return mHighCount;
    }
    public double getLowCount() {
        return mLowCount;
    }
    public double getNormalCount() {
        return mNormalCount;
    }
    public double getTotalCount() {
        return mTotalCount;
    }

    public void setAvgSystolic(double avg) {
        mAvgSystolic = avg;
    }
    public void setAvgDiastolic(double avg) {
        mAvgDiastolic = avg;
    }
    public void setAvgPulse(double avg) {
        mAvgPulse = avg;
    }
    public void setHighCount(double highCount) {
        mHighCount = highCount;
    }
    public void setLowCount(double lowCount) {
        mLowCount = lowCount;
    }
    public void setNormalCount(double normalCount) {
        mNormalCount = normalCount;
    }
    public void setTotalCount(double totalCount) {
        mTotalCount = totalCount;
    }
    
}
