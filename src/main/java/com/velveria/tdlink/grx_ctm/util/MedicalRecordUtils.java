/*
 * Converts medical readings (glucose, blood pressure, weight, temperature, BMI) between units and
 * turns them into display strings. The unit-setting readers take the user's stored choice from
 * shared preferences through SharePreferencesUtils. The matching get...Value method takes a
 * reading kept in mg/dL, mmHg, kg or Celsius and converts it only when the other unit is chosen.
 * It then formats the result with MathUtils.convertValueToString and a MathUtils pattern, so a
 * shown digit can pass through two rounding steps.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.content.Context;
import android.content.res.Resources;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.BloodGlucoseType;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.GlucoseUnit;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.PressureUnit;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.TemperatureUnit;
import com.velveria.tdlink.grx_ctm.constant.TDLinkEnum.WeightUnit;

public class MedicalRecordUtils {

	/** Convert glucose value from mg/dL to mmol/L */
	public static double convertMgdlToMmol(double mgdlValue) {
		double mmolValue = mgdlValue / 18;
		// Truncates to one decimal instead of rounding: 100 mg/dL gives 5.555…, and
		// floor(55.55)/10 gives 5.5.
		mmolValue = Math.floor(mmolValue * 10) / 10;
		
		return mmolValue;
	}

	/** Convert pressure value from mmhg to kpa */
	public static double convertMmhgToKpa(double mmhgValue) {
		double kpaValue = mmhgValue / 7.5;
		// Truncates to one decimal, so 125 mmHg gives 16.666… and becomes 16.6.
		kpaValue = Math.floor(kpaValue * 10) / 10;

		return kpaValue;
	}

	/** Convert pressure value from kpa to mmhg */
	public static double convertKpaToMmhg(double kpaValue) {
		double mmhgValue = kpaValue * 7.5;
		// Drops the fraction, so 16.6 kPa gives 124.5 and becomes 124 mmHg.
		mmhgValue = Math.floor(mmhgValue);

		return mmhgValue;
	}

	/** Convert weight value from kg to lb */
	public static double convertKgToLb(double kgValue) {
		// Convert unit.
		double lbValue = kgValue * 2.20462262;
		// Rounds to one decimal, so 70 kg gives 154.3235… and becomes 154.3 lb.
		lbValue = Math.round(lbValue*10)/10.0;
		return lbValue;
	}
	
	/** Convert weight value from lb to kg */
	public static double convertLbToKg(double lbValue) {
		double kgValue = lbValue/2.20462262;
		// Rounds to a whole kilogram, so 154.3 lb gives 69.99… and becomes 70.0.
		kgValue = Math.round(kgValue);
		return kgValue;
	}
	
	/** Calculate bmi value */
	public static double calculateBmi(Context context, float currentWeight) {
		// Get desire height from shared preferences.
		int savedHeight = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(context, "HEIGHT", 170);
		double bmi = 0;
		// Convert height unit from centimeters to meters.
		if(savedHeight > 0) {
			double heightInMeters = savedHeight/100.0;
			bmi = currentWeight / Math.pow(heightInMeters, 2);
			bmi = Math.round (bmi * 10) / 10.0;
		}
		return bmi;
	}

	public static int convertCelciusToFahrenheit(double celciusValue) {
		// The cast applies before the integer division by 100, so the result is truncated to whole
		// degrees: 36.6 °C gives 9788 and then 97.
		return (int) (celciusValue * 100 * 18 / 10 + 3200) / 100;
	}
	
	/**
	 * Convert celsius to Fahrenheit, truncated to two decimal places
	 * @param celciusValue The temperature in Celsius units
	 * @return The temperature in Fahrenheit units
	 */
	public static float convertCelciusToFahrenheitFor1035(double celciusValue) {
		float fahrenheitValue = (float) (celciusValue * 100 * 18 / 10 + 3200) / 100.0F;
		// Truncates to two decimals rather than rounding, so 36.6 °C stays at 97.88.
		fahrenheitValue = (float) Math.floor(fahrenheitValue*100.0F) / 100.0F;
		return fahrenheitValue;
	}

	public static BloodGlucoseType getBloodGlucoseType(int slotValue)
	{
		BloodGlucoseType type = null;
		// Slot values other than 0 to 3 leave the type null.
		switch (slotValue) {
		case 0:
			type = BloodGlucoseType.General;
			break;
		case 1:
			type = BloodGlucoseType.AC;
			break;
		case 2:
			type = BloodGlucoseType.PC;
			break;
		case 3:
			type = BloodGlucoseType.QC;
			break;
		}
		return type;
	}

	public static GlucoseUnit getGlucoseUnitSetting(Context context)
	{
		GlucoseUnit recordUnit = null;
		// String.valueOf lets the stored value be compared as text whatever its stored type. "0",
		// which is also the default, selects mg/dL, and any other value selects mmol/L.
		if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "GLUCOSE_UNIT", "0"))
				.equals("0")) {
			recordUnit = GlucoseUnit.mgdL;
		} else {
			recordUnit = GlucoseUnit.mmolL;
		}
		return recordUnit;
	}

	public static String getGlucoseValue(double recordValue, GlucoseUnit glucoseUnit, Resources res)
	{
		String recordText = "";
		// recordValue is in mg/dL. The mmol/L branch truncates to one decimal first and then
		// formats with one decimal.
		switch (glucoseUnit) {
		case mgdL:
			recordText = MathUtils.convertValueToString(recordValue, MathUtils.PATTERN_1);
			break;
		case mmolL:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertMgdlToMmol(recordValue), MathUtils.PATTERN_2);
			break;
		}
		return recordText;
	}

	public static PressureUnit getPressureUnitSetting(Context context)
	{
		PressureUnit pressureUnit = null;
		if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "PRESSURE_UNIT", "0"))
				.equals("0")) {
			pressureUnit = PressureUnit.mmHg;
		} else {
			pressureUnit = PressureUnit.Kpa;
		}
		return pressureUnit;
	}

	/**
	 * recordValue is in mmHg. The kPa branch truncates to one decimal before formatting.
	 */
	public static String getPressureValue(double recordValue, PressureUnit pressureUnit, Resources res)
	{
		String recordText = "";
		switch (pressureUnit) {
		case mmHg:
			recordText = MathUtils.convertValueToString(recordValue, MathUtils.PATTERN_1);
			break;
		case Kpa:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertMmhgToKpa(recordValue), MathUtils.PATTERN_2);
			break;
		}
		return recordText;
	}

	public static WeightUnit getWeightUnitSetting(Context context)
	{
		WeightUnit weightUnit = null;
		if (String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "WEIGHT_UNIT", "0"))
				.equals("0")) {
			weightUnit = WeightUnit.kg;
		} else {
			weightUnit = WeightUnit.lb;
		}
		return weightUnit;
	}

	public static String getWeightValue(double recordValue, WeightUnit weightUnit, Resources res)
	{
		String recordText = "";
		// recordValue is in kg. Kilograms always show one decimal, with at least one integer digit
		// ("##0.0"), while pounds are rounded to one decimal before formatting.
		switch (weightUnit) {
		case kg:
			recordText = MathUtils.convertValueToString(recordValue, MathUtils.PATTERN_4);
			break;
		case lb:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(recordValue), MathUtils.PATTERN_2);
			break;
		}
		return recordText;
	}
	
	/**
	 * Same as the method above, but both units use the caller's DecimalFormat pattern, and the
	 * pound value is still pre-rounded to one decimal.
	 */
	public static String getWeightValue(double recordValue, WeightUnit weightUnit, Resources res, String pattern)
	{
		String recordText = "";
		switch (weightUnit) {
		case kg:
			recordText = MathUtils.convertValueToString(recordValue, pattern);
			break;
		case lb:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertKgToLb(recordValue), pattern);
			break;
		}
		return recordText;
	}
	
	public static String getBmiValue(Context context, float currentWeight){
		return MathUtils.convertValueToString(MedicalRecordUtils.calculateBmi(context, currentWeight),
				MathUtils.PATTERN_2);
	}

	public static String getTemperatureValue(double recordValue, TemperatureUnit temperatureUnit, Resources res, boolean limit)
	{
		String recordText = "";
		// limit selects two decimals instead of one. Fahrenheit is first truncated to two decimals
		// and then formatted half-up, so 36.6 °C without limit shows "97.9".
		switch (temperatureUnit) {
		case Celsius:
			recordText = MathUtils.convertValueToString(recordValue, limit ? MathUtils.PATTERN_5 : MathUtils.PATTERN_2);
			break;
		case Fahrenheit:
			recordText = MathUtils.convertValueToString(MedicalRecordUtils.convertCelciusToFahrenheitFor1035(recordValue), limit ? MathUtils.PATTERN_5 : MathUtils.PATTERN_2);
			break;
		}
		return recordText;
	}
}
