/*
 * Describes one note attached to a measurement: its id, category, measurement time, text content
 * and plotted x/y position. hasMedication reads structure out of the content string.
 */
package com.velveria.tdlink.grx_ctm.vo;

import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum;

public class MedicalRecordNoteVO {
    private int mMedicalRecordNoteId;
    private TDLinkEnum.NoteCategory mNoteCategory;
    /**
     * Stored as a long, unlike the Date fields on MedicalRecordVO.
     */
    private long mMeasureDateTime;
    private String mContent;
    private float mXPosition;
    private float mYPosition;
    
    public MedicalRecordNoteVO() {
    }

    public String getContent() {
        return mContent;
    }
    public int getMedicalRecordNoteId() {
        return mMedicalRecordNoteId;
    }
    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }
    public TDLinkEnum.NoteCategory getNoteCategory() {
        return mNoteCategory;
    }
    public float getXPosition() {
        return mXPosition;
    }
    public float getYPosition() {
        return mYPosition;
    }

    public void setContent(String content) {
        mContent = content;
    }
    public void setMedicalRecordNoteId(int medicalRecordNoteId) {
        mMedicalRecordNoteId = medicalRecordNoteId;
    }
    public void setNoteCategory(TDLinkEnum.NoteCategory noteCategory) {
        mNoteCategory = noteCategory;
    }
    public void setMeasureDateTime(long measureDateTime) {
        mMeasureDateTime = measureDateTime;
    }
    public void setPosition(float xPosition, float yPosition) {
        mXPosition = xPosition;
        mYPosition = yPosition;
    }
    
    /**
     * Splits the content on ";;;" and returns true only when there are at least two parts and the
     * first two are both non-empty. For example, "a;;;b" gives true, ";;;b" gives false, and
     * "a;;;" gives false because split drops trailing empty strings, leaving one part. Content
     * must be set first, because a null mContent makes the split call throw NullPointerException.
     */
    public boolean hasMedication() {
        String[] strNotes = mContent.split(";;;");
        return (strNotes.length > 1 && strNotes[0].length() > 0 && strNotes[1].length() > 0);

    }

}
