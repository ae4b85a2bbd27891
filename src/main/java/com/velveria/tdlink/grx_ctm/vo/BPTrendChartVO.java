/*
 * Pairs a blood-pressure record with three plotted points, one each for systolic, diastolic and
 * pulse. Each point has its own x and y, so the three values can sit at different heights or
 * positions on a trend chart.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class BPTrendChartVO {
    /**
     * Holds the reference passed to setBPRecordVO, so later changes to that record object show
     * through here.
     */
    private BPRecordVO mBPRecordVO;
    private float mSysXPosition;
    private float mSysYPosition;
    private float mDiaXPosition;
    private float mDiaYPosition;
    private float mPulseXPosition;
    private float mPulseYPosition;
    
    public BPTrendChartVO() {
    }
    
    public BPRecordVO getBPRecordVO() {
        return mBPRecordVO;
    }
    public float getSysXPosition() {
        return mSysXPosition;
    }
    public float getSysYPosition() {
        return mSysYPosition;
    }
    public float getDiaXPosition() {
        return mDiaXPosition;
    }
    public float getDiaYPosition() {
        return mDiaYPosition;
    }
    public float getPulseXPosition() {
        return mPulseXPosition;
    }
    public float getPulseYPosition() {
        return mPulseYPosition;
    }
    
    public void setBPRecordVO(BPRecordVO bpRecordVO) {
        mBPRecordVO = bpRecordVO;
    }
    /**
     * Each setter writes x and y together. A point that was never set stays at 0, 0.
     */
    public void setSysPosition(float xPosition, float yPosition) {
        mSysXPosition = xPosition;
        mSysYPosition = yPosition;
    }
    public void setDiaPosition(float xPosition, float yPosition) {
        mDiaXPosition = xPosition;
        mDiaYPosition = yPosition;
    }
    public void setPulsePosition(float xPosition, float yPosition) {
        mPulseXPosition = xPosition;
        mPulseYPosition = yPosition;
    }
}
