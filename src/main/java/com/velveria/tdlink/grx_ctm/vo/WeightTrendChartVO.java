/*
 * Pairs a weight record with one plotted x/y position for a weight trend chart.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class WeightTrendChartVO {
    /**
     * Holds the reference passed to setWeightRecordVO, not a copy.
     */
    private WeightRecordVO mWeightRecordVO;
    private float mXPosition;
    private float mYPosition;
    
    public WeightTrendChartVO() {
    }

    public WeightRecordVO getWeightRecordVO() {
        return mWeightRecordVO;
    }
    public float getXPosition() {
        return mXPosition;
    }
    public float getYPosition() {
        return mYPosition;
    }


    public void setWeightRecordVO(WeightRecordVO weightRecordVO) {
        mWeightRecordVO = weightRecordVO;
    }
    /**
     * Writes x and y together. Both stay at 0 until this is called.
     */
    public void setPosition(float xPosition, float yPosition) {
        mXPosition = xPosition;
        mYPosition = yPosition;
    }
}
