/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.meter.record;

public abstract class AbstractRecord {

    private final byte[] mRawData;

    protected AbstractRecord(byte[] rawData) {
        mRawData = rawData == null ? new byte[0] : rawData.clone();
    }

    /** The record's payload bytes as unsigned decimals joined by commas. */
    public String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mRawData.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(mRawData[i] & 0xFF);
        }
        return sb.toString();
    }
}
