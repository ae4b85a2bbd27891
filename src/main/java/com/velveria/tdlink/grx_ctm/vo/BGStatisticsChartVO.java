/*
 * Carries summary numbers for blood-glucose statistics: an average and counts of high, low, normal
 * and total readings. Callers fill it through the setters and read it back through the getters.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class BGStatisticsChartVO {
    private double mAvg;
    /**
     * The counts are doubles, so a ratio such as highCount / totalCount divides without integer
     * truncation. A total of zero gives NaN or infinity instead of an exception.
     */
    private double mHighCount;
    private double mLowCount;
    private double mNormalCount;
    private double mTotalCount;
    
    public BGStatisticsChartVO() {
    }


    public double getAvg() {
        return mAvg;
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
    
    public void setAvg(double avg) {
        mAvg = avg;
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
