/*
 * Pairs a blood-glucose record with one plotted x/y position for a trend chart. The record
 * reference is stored as given, and both coordinates are set together.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class TrendChartVO {
    private BGRecordVO mBGRecordVO;
    private float mXPosition;
    private float mYPosition;
    
    public TrendChartVO() {
    }

    public BGRecordVO getBGRecordVO() {
        return mBGRecordVO;
    }
    public float getXPosition() {
        return mXPosition;
    }
    public float getYPosition() {
        return mYPosition;
    }


    public void setBGRecordVO(BGRecordVO bgRecordVO) {
        mBGRecordVO = bgRecordVO;
    }
    public void setPosition(float xPosition, float yPosition) {
        mXPosition = xPosition;
        mYPosition = yPosition;
    }
}
