/*
 * Static helpers for elapsed-time arithmetic on epoch milliseconds and Dates, for snapping a
 * moment to the start or end of its day in the default time zone, and for formatting dates by the
 * device's settings. Each day-boundary method loads the input into a Calendar and passes it to
 * setBeginTime or setEndTime. getDateString, getYearString, getYearMonthString and getMonthString
 * build their formatter through getSystemDateFormat. That method reads the system date pattern,
 * strips the day of week, localizes unit characters for Chinese and can append the time pattern.
 * The year and month helpers then format once per field with a FieldPosition and cut out just
 * those characters.
 */
package com.velveria.tdlink.grx_ctm.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static final long SECOND_IN_MILLIS = 1000L;
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;
	public static final long DAY_BEGIN_IN_MILLIS = 0;
	
	/**
	 * 計算兩個日期的總時間差
	 */
	public static long calculateDefferenceInMinutes(long firstDate, long secondDate) {
		// Takes the absolute difference, so argument order does not matter. Integer division
		// truncates, e.g. 179,999 ms gives 2 minutes.
		long difference = Math.abs(secondDate - firstDate);

		return difference / MINUTE_IN_MILLIS;
	}
	
	public static long calculateDefferenceInMinutes2(long earlyDate, long laterDate) {
		// Takes no absolute value, so a laterDate before earlyDate yields a negative count,
		// truncated toward zero.
		long difference = laterDate - earlyDate;

		return difference / MINUTE_IN_MILLIS;
	}

	public static long calculateDefferenceInSeconds(long firstDate, long secondDate) {
		long difference = Math.abs(secondDate - firstDate);

		return difference / SECOND_IN_MILLIS;
	}

	public static long calculateDifferenceHours(Date startDate, Date endDate) {
		long start = startDate.getTime();
		long end = endDate.getTime();

		// Truncates toward zero, e.g. 90 minutes apart gives 1 hour, and a reversed pair gives a
		// negative result.
		return (end - start) / HOUR_IN_MILLIS;
	}

	public static long calculateDifferenceDays(Date startDate, Date endDate) {
		long start = startDate.getTime();
		long end = endDate.getTime();

		// Counts whole 24-hour spans, not calendar days, plus one. Less than 24 hours apart gives
		// 1 even across midnight, and exactly 48 hours apart gives 2 + 1 = 3.
		return (end - start) / DAY_IN_MILLIS + 1;
	}

	public static int calculateDifferenceWeeks(Date startDate, Date endDate) {
		int numberDay;
		int numberWeek;

		numberDay = (int) DateUtils.calculateDifferenceDays(startDate, endDate);

		// Any count up to seven, including zero or negative ones, is one week. Above that it is a
		// ceiling division: 8 days give 2 weeks, 14 give 2 and 15 give 3.
		if (numberDay <= 7) {
			numberWeek = 1;

		} else {
			if ((numberDay % 7) == 0) {
				numberWeek = (numberDay / 7);

			} else {
				numberWeek = (numberDay / 7) + 1;
			}
		}

		return numberWeek;
	}

	public static long calculateTimeInMillis(int hour, int minute) {
		// hour and minute are combined in int arithmetic before the long multiply, e.g. 8:30 gives
		// 510 minutes, which is 30,600,000 ms.
		return (hour * 60 + minute) * MINUTE_IN_MILLIS;
	}

	/**
	 * 將str轉為date物件
	 * @param dateValue 日期,EX:20110831
	 * @param pattern 格式,EX:yyyyMMdd
	 */
	public static Date convertStringToDate(String dateValue, String pattern) {
		try {
			// Locale.US makes month and day names parse the same whatever the device locale. A
			// ParseException is rethrown unchecked.
			return (new SimpleDateFormat(pattern, Locale.US)).parse(dateValue);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public static Date getCurrentDateToDateObj() {
		Calendar calendar = Calendar.getInstance();
		// Today at 00:00:00.000 in the default time zone.
		setBeginTime(calendar);
		return calendar.getTime();
	}

	public static long getCurrentDateToLongObj() {
		Calendar calendar = Calendar.getInstance();
		setBeginTime(calendar);
		return calendar.getTimeInMillis();
	}

	public static String getCurrentDateToStringObj() {
		return String.valueOf(getCurrentDateToLongObj());
	}

	public static String getCurrentMillisecond() {
		return System.currentTimeMillis() + "";
	}

	public static String getDateString(Context context, Locale locale, Date date, boolean isHumanDateFormat, boolean showSecond) {
		// The date is passed to the builder as well, because the Chinese branch formats it to find
		// unit characters.
		return getSystemDateFormat(context, locale, date, isHumanDateFormat, showSecond).format(date);
	}
	
	public static String getDateToMillisecondString(long millis) {
		return String.valueOf(millis);
	}

	public static Date getDayBeginToDateObj(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setBeginTime(calendar);
		return calendar.getTime();
	}

	public static Date getDayBeginToDateObj(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		setBeginTime(calendar);
		return calendar.getTime();
	}

	public static long getDayBeginToLongObj(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setBeginTime(calendar);
		return calendar.getTimeInMillis();
	}

	public static String getDayBeginToStringObj(Date date) {
		return String.valueOf(getDayBeginToLongObj(date));
	}

	public static Date getDayEndToDateObj(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setEndTime(calendar);
		return calendar.getTime();
	}

	public static Date getDayEndToDateObj(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		setEndTime(calendar);
		return calendar.getTime();
	}

	public static long getDayEndToLongObj(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		setEndTime(calendar);
		return calendar.getTimeInMillis();
	}

	public static String getDayEndToStringObj(Date date) {
		return String.valueOf(getDayEndToLongObj(date));
	}

	public static String getMonthDateString(Context context, Date date) {
		// Formats with the system short date format only to learn whether month or day comes
		// first, then switches to a two-field numeric pattern.
		SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
		StringBuffer sb = new StringBuffer();
		FieldPosition monthFieldPosition = new FieldPosition(Calendar.MONTH);
		FieldPosition dateFieldPosition = new FieldPosition(java.text.DateFormat.DATE_FIELD);
		sdf.format(date, sb, monthFieldPosition);
		// FieldPosition indices are offsets into the whole buffer, so clearing it keeps the second
		// format's indices starting from zero like the first.
		sb.delete(0, sb.length());
		sdf.format(date, sb, dateFieldPosition);

		// A month field after the day field, as in a day-first system pattern, gives "dd/MM";
		// otherwise the result is "MM/dd".
		if (monthFieldPosition.getBeginIndex() > dateFieldPosition.getBeginIndex()) {
			sdf.applyPattern("dd/MM");
		} else {
			sdf.applyPattern("MM/dd");
		}

		return sdf.format(date);
	}

	public static String getTimeString(Context context, Date date) {
		return getSystemTimeFormat(context).format(date);
	}

	public static String getYearString(Context context, Locale locale, Date date) {
		SimpleDateFormat sdf = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer sb = new StringBuffer();
		FieldPosition yearFieldPosition = new FieldPosition(Calendar.YEAR);
		sdf.format(date, sb, yearFieldPosition);
		// Returns only the characters of the year field, dropping separators and the other fields.
		return sb.substring(yearFieldPosition.getBeginIndex(), yearFieldPosition.getEndIndex());
	}

	public static String getYearMonthString(Context context, Locale locale, Date date) {
		SimpleDateFormat sdf = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer sb = new StringBuffer();
		FieldPosition yearFieldPosition = new FieldPosition(Calendar.YEAR);
		FieldPosition monthFieldPosition = new FieldPosition(Calendar.MONTH);
		sdf.format(date, sb, yearFieldPosition);
		sb.delete(0, sb.length());
		sdf.format(date, sb, monthFieldPosition);
		int startPos = yearFieldPosition.getBeginIndex();
		// Starts out assuming the year precedes the month; the check below swaps the bounds when
		// the month comes first.
		int endPos = monthFieldPosition.getEndIndex();

		if (startPos > monthFieldPosition.getBeginIndex()) {
			startPos = monthFieldPosition.getBeginIndex();
			endPos = yearFieldPosition.getEndIndex();
		}

		// Takes one more character after the span unless it is a '/' separator or the span already
		// reaches the end of the text, so a unit character following the last field is kept.
		if ((endPos + 1 <= sb.length()) && !(sb.substring(endPos, endPos + 1).toString().equals("/"))) {
			endPos++;
		}

		return sb.substring(startPos, endPos);
	}

	public static String getMonthString(Context context, Locale locale, Date date) {
		SimpleDateFormat sdf = getSystemDateFormat(context, locale, date, false, false);
		StringBuffer sb = new StringBuffer();
		FieldPosition monthFieldPosition = new FieldPosition(Calendar.MONTH);
		FieldPosition dateFieldPosition = new FieldPosition(java.text.DateFormat.DATE_FIELD);
		sdf.format(date, sb, monthFieldPosition);
		sb.delete(0, sb.length());
		sdf.format(date, sb, dateFieldPosition);
		int startPos = monthFieldPosition.getBeginIndex();
		// Same span logic as getYearMonthString, applied to the month and day-of-month fields.
		int endPos = dateFieldPosition.getEndIndex();

		if (startPos > dateFieldPosition.getBeginIndex()) {
			startPos = dateFieldPosition.getBeginIndex();
			endPos = monthFieldPosition.getEndIndex();
		}

		if ((endPos + 1 <= sb.length()) && !(sb.substring(endPos, endPos + 1).toString().equals("/"))) {
			endPos++;
		}

		return sb.substring(startPos, endPos);
	}

	public static boolean is24HourFormat(Context context) {
		// Follows the user's 12/24-hour system choice, not the locale default.
		return DateFormat.is24HourFormat(context);
	}

	/**
	 * 比對兩個value 是否改日有跨日
	 * @param sValue 3點 
	 * @param eValue 11點
	 */
	public static boolean isAcrossOneDay(long sValue, long eValue){
	    boolean isAcross = false;

	    // True only when the start is later than the end and both lie within one day's offset,
	    // e.g. start 79,200,000 (22:00) and end 21,600,000 (06:00). An end of exactly 0 gives
	    // false.
	    if((sValue > eValue) && 
	            (sValue < DAY_IN_MILLIS && eValue > 0 && eValue < DAY_IN_MILLIS)){
	        isAcross =  true;
	    }

	    return isAcross;
	}
	
	private static SimpleDateFormat getSystemDateFormat(Context context, Locale locale, Date date, boolean isHumanDateFormat,
			boolean showSecond) {
		// Reads the user's date-format system setting, which can be null or empty; in that case
		// the locale's short date format supplies the pattern string edited below.
		String dateFormatStr = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
		SimpleDateFormat dateFormat;

		if (TextUtils.isEmpty(dateFormatStr)) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
			dateFormatStr = dateFormat.toLocalizedPattern();
		} else {
			dateFormat = new SimpleDateFormat(dateFormatStr, locale);
		}

		String brand = Build.MANUFACTURER.toLowerCase(Locale.US);

		// For these two manufacturer strings, '-' separators in the pattern become '/'.
		if (brand.contains("samsung") || brand.contains("sony")) {
			dateFormatStr = dateFormatStr.replace("-", "/");
			dateFormat.applyLocalizedPattern(dateFormatStr);
		}

		final String dayOfWeekFormantFront = ", EE";
		final String dayOfWeekFormantBack = "EE, ";

		// Removes the day-of-week field together with its comma, whether it trails (", EE") or
		// leads ("EE, ") the pattern.
		if (dateFormatStr.contains(dayOfWeekFormantFront)) {
			dateFormat.applyLocalizedPattern(dateFormatStr.replace(dayOfWeekFormantFront, ""));
		}

		if (dateFormatStr.contains(dayOfWeekFormantBack)) {
			dateFormat.applyLocalizedPattern(dateFormatStr.replace(dayOfWeekFormantBack, ""));
		}

		// Chinese: append the year/month/day unit characters to the pattern
		if (dateFormatStr.contains("MMM") && locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
			// Formats the date in the locale's FULL style once per field and takes the single
			// character right after each field's end as that field's unit character.
			SimpleDateFormat dateStyleDateformat = (SimpleDateFormat) java.text.DateFormat.getDateInstance(
					java.text.DateFormat.FULL, locale);
			StringBuffer sb = new StringBuffer();
			FieldPosition yearFieldPosition = new FieldPosition(Calendar.YEAR);
			FieldPosition monthFieldPosition = new FieldPosition(Calendar.MONTH);
			FieldPosition dateFieldPosition = new FieldPosition(java.text.DateFormat.DATE_FIELD);
			dateStyleDateformat.format(date, sb, yearFieldPosition);
			sb.delete(0, sb.length());
			dateStyleDateformat.format(date, sb, monthFieldPosition);
			sb.delete(0, sb.length());
			dateStyleDateformat.format(date, sb, dateFieldPosition);
			String yearCharacter = sb.substring(yearFieldPosition.getEndIndex(), yearFieldPosition.getEndIndex() + 1);
			String monthCharacter = sb.substring(monthFieldPosition.getEndIndex(), monthFieldPosition.getEndIndex() + 1);
			String dateCharacter = sb.substring(dateFieldPosition.getEndIndex(), dateFieldPosition.getEndIndex() + 1);
			// Re-reads the pattern from the formatter so the day-of-week removals above carry into
			// the edited pattern.
			dateFormatStr = dateFormat.toLocalizedPattern();
			dateFormatStr = dateFormatStr.replace("yyyy", "yyyy" + yearCharacter);
			dateFormatStr = dateFormatStr.replace("MMM", "M" + monthCharacter);
			// MMM becomes numeric M plus its unit, yyyy gains its unit, and every run of d is
			// followed by its unit through the $0 back-reference.
			dateFormatStr = dateFormatStr.replaceAll("d+", "$0" + dateCharacter);
			dateFormat.applyLocalizedPattern(dateFormatStr);
		}

		if (isHumanDateFormat) {
			SimpleDateFormat timeFormat = getSystemTimeFormat(context);

			if (showSecond) {
				// Inserts seconds after minutes, e.g. "h:mm a" becomes "h:mm:ss a".
				timeFormat.applyLocalizedPattern(timeFormat.toLocalizedPattern().replace("mm", "mm:ss"));
			}

			// The date and time patterns are joined with one space.
			dateFormat.applyLocalizedPattern(dateFormat.toLocalizedPattern() + " " + timeFormat.toLocalizedPattern());
		}

		return dateFormat;
	}

	private static SimpleDateFormat getSystemTimeFormat(Context context) {
		return (SimpleDateFormat) DateFormat.getTimeFormat(context);
	}

	private static void setBeginTime(Calendar calendar) {
		// Clears every field below the day, giving the first millisecond of that calendar day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	private static void setEndTime(Calendar calendar) {
		// Sets 23:59:59.999, so a day's end minus its begin is DAY_IN_MILLIS - 1.
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
	}
}
