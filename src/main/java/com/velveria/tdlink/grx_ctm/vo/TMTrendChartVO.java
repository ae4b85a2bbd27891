/*
 * Pairs a temperature record with one plotted x/y position and a count of notes, for drawing a
 * temperature trend point.
 */
package com.velveria.tdlink.grx_ctm.vo;

public class TMTrendChartVO {
    private TMRecordVO mTMRecordVO;
    /**
     * Kept exactly as passed to setNoteCount. Nothing here derives it from note objects.
     */
    private int mNoteCount;
    private float mXPosition;
    private float mYPosition;
    
    public TMTrendChartVO() {
    }
    
    public TMRecordVO getTMRecordVO() {
        return mTMRecordVO;
    }
    public int getNoteCount() {
        return mNoteCount;
    }
    public float getXPosition() {
        return mXPosition;
    }
    public float getYPosition() {
        return mYPosition;
    }


    public void setTMRecordVO(TMRecordVO tmRecordVO) {
        mTMRecordVO = tmRecordVO;
    }
    public void setNoteCount(int count) {
        mNoteCount = count;
    }
    /**
     * Sets both coordinates in one call. They default to 0 until it is called.
     */
    public void setPosition(float xPosition, float yPosition) {
        mXPosition = xPosition;
        mYPosition = yPosition;
    }
}
