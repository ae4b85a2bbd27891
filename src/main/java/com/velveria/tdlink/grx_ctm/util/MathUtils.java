package com.velveria.tdlink.grx_ctm.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Formatting patterns for convertValueToString; "#0.0" gives one decimal, "#0.00" two, and "###"
 * and "##" no decimals.
 */
public class MathUtils
{
	public static final String PATTERN_1 = "###";
	public static final String PATTERN_2 = "#0.0";
	public static final String PATTERN_3 = "##";
	public static final String PATTERN_4 = "##0.0";
	public static final String PATTERN_5 = "#0.00";

	/**
	 * Returns a ratio, not a value times 100: 3 of 4 gives 0.75, which convertPercentToString
	 * shows as "75%". A non-positive argument gives 0, so a zero divisor never divides.
	 */
	public static double calcPercent(double dividend, double divisor)
	{
		double percent = 0;
		if (dividend <= 0 || divisor <= 0) {
			percent = 0.0D;
		} else {
			percent = dividend / divisor;
		}
		return percent;
	}
	
	/**
	 * Parses only when pointDigits is 0 and the result has no grouping comma. Otherwise the
	 * decimal point or comma makes parseInt throw.
	 */
	public static int convertPercentToInt(double percent, int pointDigits) {
		// convert precent to string
		String percentValue = convertPercentToString(percent, pointDigits, false);

		// convert value from string to int
		return Integer.parseInt(percentValue);
	}
	
	/** convert byte data to a comma-separated string of unsigned byte values */
	public static String convertBytesToStr(byte[] data) {
		StringBuilder result = new StringBuilder();
		for(byte b : data) {
			result.append(String.valueOf(b & 0xFF)).append(",");
		}
		// Drops the trailing comma, so data must be non-empty; an empty array leaves no character
		// to delete.
		result.deleteCharAt(result.length() - 1);
		return result.toString();
	}
	
	/**
	 * Reverses convertBytesToStr. An empty string gives an empty array. An empty or blank field,
	 * as in "1,,2", makes Integer.valueOf throw.
	 */
	public static byte[] convertStrToBytes(String str) {
		// parse comma-separated integer values into bytes
		int len = str.length();
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < len; ) {
            int next = str.indexOf(',', i);
            if (next == -1) { // Last field
                next = len;
            }
            String subStr = str.substring(i, next);
            list.add(Integer.valueOf(subStr));
            i = next + 1;
        }

		byte[] bytes = new byte[list.size()];
		for(int i=0; i<list.size(); i++) {
			// byteValue keeps the low 8 bits, so 200 becomes -56; the unsigned form comes back
			// through convertBytesToStr.
			byte b = list.get(i).byteValue();
			bytes[i] = b;
		}
		return bytes;
	}

	public static String convertPercentToString(double percent, int pointDigits, boolean isNeedPercentUnit)
	{
		// Locale.US fixes '.' and '%' whatever the device locale. FLOOR truncates: 0.12345 with 1
		// digit gives "12.3%".
		NumberFormat nf = NumberFormat.getPercentInstance(Locale.US);
		nf.setRoundingMode(RoundingMode.FLOOR);
		if (pointDigits > 0) {
			nf.setMaximumFractionDigits(pointDigits);
			nf.setMinimumFractionDigits(pointDigits);
		} else {
			// This only affects parsing. Formatting still uses the percent instance's default of
			// no fraction digits, so 0.129 gives "12%".
			nf.setParseIntegerOnly(true);
		}
		
		String percentValue = nf.format(percent);
		if (!isNeedPercentUnit) {
			percentValue = percentValue.replace("%", "");
		}
		return percentValue;
	}

	/** Convert string value to double */
	public static double convertStringToValue(String str)
	{
		// Get current local settings.
		Locale locale = Locale.getDefault();
		// Get correct format object.
		NumberFormat format = NumberFormat.getInstance(locale);
		// -1 is returned when parsing fails, so it cannot be told apart from a parsed -1. The
		// default locale decides the decimal separator.
		double value = -1;
		try {
			// Parse to double.
			Number number = format.parse(str);
			value = number.doubleValue();
		} catch (Exception ex) {
		}
		return value;
	}
	
	/**
	 * convert data of height from ft/in to cm
	 * @param ft height in ft
	 * @param in height in in
	 * @return cm
	 */
	public static float convertImperialToMetric(int ft, int in) {
		float cm = 0f;
		// 5 ft 7 in = 67 in, times 2.54 = 170.18, rounded to 170.2 cm.
		double totalInches = ft * 12 + in;
		cm = (float) MathUtils.round(totalInches * 2.54, 1);
		return cm;
	}
	
	/**
	 * convert data of height from cm to ft/in 
	 * @param cm height value
	 * @return {@link HashMap} of ft and in
	 */
	public static HashMap<String, Integer> convertMetricToImperial(int cm){
		HashMap<String, Integer> imperialMap = new HashMap<String, Integer>();
		int ft, in;
		double feet = cm / 30.48;
		ft = (int)feet;
		in = (int) ((cm % 30.48) / 2.54);
		imperialMap.put("FT", ft);
		imperialMap.put("IN", in);
		return imperialMap;
	}

	/**
	 * Convert value to string value by pattern string.
	 * @param value
	 * @param numberFormatString decimal format pattern
	 * @return value in string type
	 */
	public static String convertValueToString(double value, String numberFormatString)
	{
		// create decimalFormat object with the given pattern, rounding half up
		DecimalFormat df = new DecimalFormat(numberFormatString);
		// HALF_UP, so 2.25 with "#0.0" gives "2.3".
		df.setRoundingMode(RoundingMode.HALF_UP);
		
		// return formatted value in string type.
		return df.format(value);
	}

	/**
	 * Sorts the array in place in ascending order; an empty array is left as is.
	 */
	public static void quick(int[] numbers)
	{
		sort(numbers, 0, numbers.length - 1);
	}

	public static double round(double value, int scale)
	{
		if (scale > 0) {
			// Adding 0.5 then casting to long rounds half up for positives: 170.18 at scale 1
			// gives 1702.3, then 1702, then 170.2. The cast truncates toward zero, so -1.26 gives
			// -12.1, then -12, then -1.2.
			return (long) (Math.pow(10, scale) * value + 0.5) / Math.pow(10, scale);
		} else if (scale == 0) {
			return Math.round(value);
		} else {
			throw new RuntimeException("scale parameter must be positive or zero");
		}
	}

	/**
	 * Partition around numbers[left]. The down scan always stops by left, because numbers[left] <=
	 * itself. The final swap puts the pivot at y, between the two recursive ranges.
	 */
	private static void sort(int[] numbers, int left, int right)
	{
		if (left < right) {
			int x = left;
			int y = right + 1;
			while (true) {
				while (x + 1 < numbers.length) {
					x++;
					if (numbers[x] >= numbers[left]) {
						break;
					}
				}
				while (y - 1 > -1) {
					y--;
					if (numbers[y] <= numbers[left]) {
						break;
					}
				}
				if (x >= y) {
					break;
				}
				swap(numbers, x, y);
			}
			swap(numbers, left, y);
			sort(numbers, left, y - 1);
			sort(numbers, y + 1, right);
		}
	}

	private static void swap(int[] numbers, int i, int j) {
		int temp = numbers[i];
		numbers[i] = numbers[j];
		numbers[j] = temp;
	}
}
