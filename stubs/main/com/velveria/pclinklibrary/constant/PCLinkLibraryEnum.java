/*
 * Stand-in for the meter maker's Bluetooth library (com.velveria.pclinklibrary), which is served nowhere.
 * It declares only the members the app calls.
 */
package com.velveria.pclinklibrary.constant;

public final class PCLinkLibraryEnum {

    public enum User {
        CurrentUser
    }

    public enum MeasurementType {
        BG(1), BP(2), BodyWeight(3), Ear(60);

        private final int mValue;

        MeasurementType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum BloodGlucoseType {
        General, AC, PC, QC
    }

    public enum IHB {
        None
    }
}
