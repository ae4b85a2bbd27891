/*
 * Decodes one 13-byte thermometer packet in the constructor. Byte 0 holds flags, bytes 1 to 3 an
 * unsigned little-endian 24-bit reading, byte 4 a decimal exponent, bytes 5 to 11 the year, month,
 * day, hour, minute and second, and byte 12 a type byte. The reading divided by ten to the
 * exponent becomes temp_in_celcius, and the date fields become time_stamp, which is also kept as
 * eight bytes for getBuffer. A packet of any other length leaves all decoded fields at false, 0 or
 * null and mTimeBuffer null.
 */
package com.velveria.tdlink.grx_ctm.model;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TMMedicalRecord {
    private final int HTS_MEAS_FLAG_TEMP_UNITS_BIT = 0x01;   /* 1 - Fahrenheit, 0 - Celcius */
    private final int HTS_MEAS_FLAG_TIME_STAMP_BIT = 0x02;   /* timestamp field present */
    private final int HTS_MEAS_FLAG_TEMP_TYPE_BIT  = 0x04;   /* temperature type present */

    /**
     * temp is in fahrenheit units (not celcius)
     */
    private boolean temp_in_fahr_units;

    /**
     * time stamp is present
     */
    private boolean time_stamp_present;

    /**
     * temperature type is present
     */
    private boolean temp_type_present;

    /**
     * temperature measurement value
     */
    private float temp_in_celcius;

    /**
     * optional time stamp
     */
    private Date time_stamp;

    /**
     * optional temperature type
     */
    private PCLinkLibraryEnum.MeasurementType temp_type;

    /**
     * buffer (byte)
     */
    private List<Byte> mBuffer;

    /**
     * Holds time_stamp as eight bytes of epoch milliseconds. It is empty when no time stamp was
     * built, and null unless the packet had 13 bytes.
     */
    private List<Byte> mTimeBuffer;

    /**
     * Needs a 13-byte packet first; otherwise mTimeBuffer is null and this throws
     * NullPointerException. Each call returns a fresh array.
     */
    public byte[] getBuffer() {
        byte[] buffer = new byte[mTimeBuffer.size()];
        for (int i = 0; i < mTimeBuffer.size(); i++) {
            buffer[i] = mTimeBuffer.get(i);
        }
        return buffer;
    }

    public TMMedicalRecord(byte[] buffer) {
        mBuffer = new ArrayList<Byte>();

        // iterate original byte
        for (byte b : buffer) {
            mBuffer.add(b);
        }

        if (mBuffer.size() == 13) {

            int flags = mBuffer.get(0);
            int temperature_low_byte;
            int temperature_medium_byte;
            int temperature_high_byte;
            int temperature = 0;
            int divisor = 100;
            int year, month, day, hour, min, sec, type;
            year = month = day = hour = min = sec = type = 0;

            temperature_low_byte = mBuffer.get(1);
            // Java bytes are signed, so 0x8A reads as -118; masking with 0xFF gives 138.
            if (temperature_low_byte < 0) {
                temperature_low_byte = mBuffer.get(1) & 0xFF;
            }
            temperature_medium_byte = mBuffer.get(2);
            if (temperature_medium_byte < 0) {
                temperature_medium_byte = mBuffer.get(2) & 0xFF;
            }
            temperature_high_byte = mBuffer.get(3);
            if (temperature_high_byte < 0) {
                temperature_high_byte = mBuffer.get(3) & 0xFF;
            }

            // With bytes 0x8A, 0x0E, 0x00 this gives 0x0E00 + 138 + 0 = 3722. The += acts like |=
            // because the low byte never overlaps the shifted bytes.
            temperature |= temperature_medium_byte << 8;
            temperature += temperature_low_byte;
            temperature |= temperature_high_byte << 16;

            // The sign of byte 4 is dropped, so 2 and -2 both give a divisor of 100, and a reading
            // of 3722 becomes 37.22.
            divisor = (int)Math.pow(10, Math.abs(mBuffer.get(4)));
            year =  mBuffer.get(5);
            // Bytes 5 and 6 are the low and high bytes of an offset that is added to 2000.
            year = year + (mBuffer.get(6) << 8) + 2000;

            month = mBuffer.get(7);
            day = mBuffer.get(8);
            hour = mBuffer.get(9);
            min = mBuffer.get(10);
            sec = mBuffer.get(11);
            type = mBuffer.get(12);

            temp_in_fahr_units = (flags & HTS_MEAS_FLAG_TEMP_UNITS_BIT) == HTS_MEAS_FLAG_TEMP_UNITS_BIT;
            time_stamp_present = (flags & HTS_MEAS_FLAG_TIME_STAMP_BIT) == HTS_MEAS_FLAG_TIME_STAMP_BIT;
            temp_type_present = (flags & HTS_MEAS_FLAG_TEMP_TYPE_BIT) == HTS_MEAS_FLAG_TEMP_TYPE_BIT;

            temp_in_celcius = (temperature) / (float)divisor;

            if (year != 0) {
                Calendar cal = Calendar.getInstance();
                // Calendar months start at zero, hence month - 1. Milliseconds are reset, so the
                // same packet always gives the same time.
                cal.set(year, month - 1, day, hour, min, sec);
                cal.set(Calendar.MILLISECOND, 0);
                time_stamp = cal.getTime();
            }

            // Set to Ear whatever byte 12 or the type flag hold.
            temp_type = PCLinkLibraryEnum.MeasurementType.Ear;

            mTimeBuffer = new ArrayList<Byte>();
            if (time_stamp != null) {
                // Long.SIZE / Byte.SIZE is 8, and ByteBuffer writes big-endian, so the most
                // significant byte comes first.
                byte[] time = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(time_stamp.getTime()).array();
                for (int i = 0; i < time.length; i++) {
                    mTimeBuffer.add(time[i]);
                }
            }
        }
    }


    public boolean getTempInFahrUnits() {
        return temp_in_fahr_units;
    }

    public boolean getTimeStampPresent() {
        return time_stamp_present;
    }

    public boolean getTempTypePresent() {
        return temp_type_present;
    }

    public float getTempInCelcius() {
        return temp_in_celcius;
    }

    public Date getTimeStamp() {
        return time_stamp;
    }

    public PCLinkLibraryEnum.MeasurementType getTempType() {
        return temp_type;
    }

}
