/*
 * One named configuration entry: a value-type code plus separate byte, string, int and float value
 * slots. Nothing in the class ties the type code to a slot or clears the other slots, so the
 * caller must read the slot that matches mConfValueType.
 */
package com.velveria.tdlink.grx_ctm.model;

public class Setting {

    private int mId;
    private String mConfName;
    private int mConfValueType;
    /**
     * Kept by reference, so later changes to the passed array show through getConfByteValue.
     */
    private byte[] mConfByteValue;
    private String mConfStrValue;
    private int mConfIntValue;
    /**
     * Unlike the other fields this one is public, so code can write it directly as well as through
     * setConfFtValue.
     */
    public float mConfFtValue;

    public byte[] getConfByteValue() {
        return mConfByteValue;
    }

    public float getConfFtValue() {
        return mConfFtValue;
    }

    public int getConfIntValue() {
        return mConfIntValue;
    }

    public String getConfName() {
        return mConfName;
    }

    public String getConfStrValue() {
        return mConfStrValue;
    }

    public int getConfValueType() {
        return mConfValueType;
    }

    public int getId() {
        return mId;
    }

    public void setConfByteValue(byte[] confByteValue) {
        mConfByteValue = confByteValue;
    }

    public void setConfFtValue(float confFtValue) {
        mConfFtValue = confFtValue;
    }

    public void setConfIntValue(int confIntValue) {
        mConfIntValue = confIntValue;
    }

    public void setConfName(String confName) {
        mConfName = confName;
    }

    public void setConfStrValue(String confStrValue) {
        mConfStrValue = confStrValue;
    }

    public void setConfValueType(int confValueType) {
        mConfValueType = confValueType;
    }

    public void setId(int _id) {
        mId = _id;
    }
    
}
