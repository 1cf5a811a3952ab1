/*
 * Converts between eight-digit yyyymmdd strings and Chinese date text. displayInChinese strips a
 * leading zero from month and day. convertDBFormat pads a one-digit month or day with a zero.
 * displayInChineseWithWeekday keeps two-digit month and day and adds a weekday marker.
 */
package com.dalletra.dailybread.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateString {
	public static String displayInChinese(String yyyymmdd) {
		// Input that is not exactly eight characters long is returned unchanged.
		if(yyyymmdd.length() == 8) {
			String year = yyyymmdd.substring(0, 4);
			String month = null;
			// Only a single leading zero is dropped: a month of "03" becomes "3" and "12" stays
			// "12". The same holds for the day.
			if(yyyymmdd.charAt(4) == '0') {
				month = yyyymmdd.substring(5, 6);
			}
			else {
				month = yyyymmdd.substring(4, 6);
			}
			String day = null;
			if(yyyymmdd.charAt(6) == '0') {
				day = yyyymmdd.substring(7, 8);
			}
			else {
				day = yyyymmdd.substring(6, 8);
			}
			StringBuilder sb = new StringBuilder();
			sb.append(year);
			sb.append("年");
			sb.append(month);
			sb.append("月");
			sb.append(day);
			sb.append("日");
			return sb.toString();
		}
		else {
			return new StringBuilder(yyyymmdd).toString();
		}
	}

	/**
	 * Only one-character parts are padded. For example, month "3" and day "5" become year +
	 * "0305", and the year is copied as given.
	 */
	public static String convertDBFormat(String year, String month, String day) {
		StringBuilder sb = new StringBuilder(year);
		if(month.length() == 1) {
			sb.append("0");
		}
		sb.append(month);
		if(day.length() == 1) {
			sb.append("0");
		}
		sb.append(day);
		return sb.toString();
	}

	public static String displayInChineseWithWeekday(Date date) {
		StringBuilder sb = new StringBuilder(20);
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy年MM月dd日");
		sb.append(simpleDateformat.format(date));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar numbers Sunday as 1, which gets 主日; 2 to 7 map to 週一 through 週六. The date is
		// read in the default time zone.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if(dayOfWeek == 1) {
			sb.append("主日");
		}
		else if(dayOfWeek == 2) {
			sb.append("週一");
		}
		else if(dayOfWeek == 3) {
			sb.append("週二");
		}
		else if(dayOfWeek == 4) {
			sb.append("週三");
		}
		else if(dayOfWeek == 5) {
			sb.append("週四");
		}
		else if(dayOfWeek == 6) {
			sb.append("週五");
		}
		else if(dayOfWeek == 7) {
			sb.append("週六");
		}

		return sb.toString();
	}
}
