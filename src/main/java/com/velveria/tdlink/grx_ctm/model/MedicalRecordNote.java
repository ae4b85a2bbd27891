/*
 * Holds one note tied to a measurement record through mMedicalRecordId, with a category code, text
 * content, a measure time and an int demo flag. DataService.insertNote sets the record id,
 * category, content and a demo flag of 1 or 0, and leaves the id and measure time at zero.
 * findMedicalRecordNote maps category codes 1 to 4 onto named NoteCategory values and any other
 * code onto Other.
 */
package com.velveria.tdlink.grx_ctm.model;

public class MedicalRecordNote {

    private int mId;
    private int mMedicalRecordId;
    private long mMeasureDateTime;
    private int mCategory;
    private String mContent;
    private int mIsDemo;

    public final int getCategory() {
        return mCategory;
    }

    public final String getContent() {
        return mContent;
    }

    public final int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public final int getMedicalRecordId() {
        return mMedicalRecordId;
    }

    public final int getIsDemo() {
        return mIsDemo;
    }

    public final void setCategory(int category) {
        mCategory = category;
    }

    public final void setContent(String content) {
        mContent = content;
    }

    public final void setId(int _id) {
        mId = _id;
    }

    public void setMeasureDateTime(long measureDateTime) {
        mMeasureDateTime = measureDateTime;
    }

    public final void setMedicalRecordId(int medicalRecordId) {
        mMedicalRecordId = medicalRecordId;
    }

    public final void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }
}
