/*
 * Groups the enumerations as static nested enums. Some carry a fixed int or String code, which
 * each stores in a final field and returns from getValue(). The others carry no extra data, so
 * only their name and ordinal tell their constants apart.
 */
package com.velveria.tdlink.grx_ctm.constant;

public class TDLinkEnum {

	public static enum LeavePageState {
		Back, Tab, CurrentTab
	}

	public static enum WeightScaleDay {
		Seven(7), Thirdty(30), SixMonth(180), Year(360);
		private final int mValue;

		WeightScaleDay(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum WeightUnit {
		kg, lb
	}

	public static enum PressureUnit {
		mmHg, Kpa
	}

	public static enum GlucoseUnit {
		mgdL, mmolL
	}

	/**
	 * Each code equals the constant's ordinal (0 to 3), so getValue() and ordinal() agree only
	 * while this declaration order is kept.
	 */
	public static enum AlertKind {
		Immediately(0), TooHigh(1), TooLow(2), Normally(3);

		private final int mValue;

		AlertKind(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum UploadParamErrorCode {
		UnknownURL, InvalidURL, NoError, NoInternet, NoUploadRecord
	}

	public static enum ImportStatus {
		ImportSuccess, NoNeedImport, ImportFail
	}

	public static enum UploadStatusEnum {
		/**
		 * The codes are strings, and several share prefixes, such as "200" and "2000" or "400" and
		 * "4001", so a code must match by exact string equality. valueOf() looks up constant
		 * names, not these codes.
		 */
		Successful("200"), DiarySuccessful("2000"), NoMappingAccount("2002"), AlreadyExistRecord(
				"2003"), MeasureDateFormatInvaild("2004"), RecordContentFormatError(
				"400"), RecordContentFail("4001"), DataTypeInvaild("4004"), ParsingContentFail(
				"4005"), ParamsEmpty("4006"), NeedParams("4007"), DecryptionFail(
				"4008"), OtherError("4010"), ServerFail("500");

		private final String mValue;

		UploadStatusEnum(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	public static enum ScaleTime {
		None(0), Hour1(1), Hour4(4), Hour12(12);
		private final int mValue;

		ScaleTime(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum PressureType {
		Sys, Dia, Pulse
	}

	public static enum ScaleDay {
		/**
		 * The day counts are 7, 14 and 30.
		 */
		Seven(7), Foruteen(14), Thirdty(30);
		private final int mValue;

		ScaleDay(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum TemperatureUnit {
		Celsius, Fahrenheit
	}

	public static enum Alignment {
		Left, Center, Right
	}


	public static enum NoteCategory {

		/**
		 * The codes run from 1 to 5, one above each ordinal; for example, Diet has ordinal 0 and
		 * value 1.
		 */
		Diet(1), Exercise(2), InsulinAndPill(3), Medication(4), Other(5);

		private final int mValue;

		NoteCategory(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	}

	public static enum ShareBtnResult {

		Facebook,

		Email,

		Cancel
	}

	public static enum TargetSettingType {
		BG, BP, Weight
	}

	public static enum SlotType {
		All, Gen, AC, PC
	}
}
