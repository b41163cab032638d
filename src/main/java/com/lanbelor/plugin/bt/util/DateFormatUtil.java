/*
 * Converts between Date values and fixed-pattern strings, computes week boundaries in epoch
 * seconds, and renders millisecond durations as clock or voice-length text. Every format method
 * returns null for a null date, and every parse method prints the ParseException and returns null.
 * The week methods share mCalendar: dayOfWeek sets it to the date, and the caller then sets it
 * again before shifting days, so these steps must run in that order.
 */
package com.lanbelor.plugin.bt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
	/**
	 * Durations are in milliseconds, so AN_HOUR is 3,600,000.
	 */
	private static final long ONE_MINUTE=60000;
	private static final long AN_HOUR = ONE_MINUTE * 60;
	
	/**
	 * A single shared, mutable calendar used by the week-boundary methods; each call overwrites
	 * its time.
	 */
	private static Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
	
	private static final SimpleDateFormat sdfNoTime = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
	private static final SimpleDateFormat sdfNoTimeZh = new SimpleDateFormat("yyyy年MM月dd日",Locale.getDefault());
	private static final SimpleDateFormat sdfForPic = new SimpleDateFormat("yyyyMMddHHmmss",Locale.getDefault());
	private static final SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	private static final SimpleDateFormat sdfForImageUrl = new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());
	private static final SimpleDateFormat sdfHourMin = new SimpleDateFormat("HH:mm",Locale.getDefault());
	
	private static final SimpleDateFormat sdfMinuteSecond = new SimpleDateFormat("mm:ss",Locale.getDefault());
	private static final SimpleDateFormat sdfJustTime = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
	private static final SimpleDateFormat sdfNoYear = new SimpleDateFormat("MM-dd HH:mm",Locale.getDefault());
	private static final SimpleDateFormat sdfForYtx = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
	public static String formatDateNoYear(Date dt) {
		return dt == null ? null : sdfNoYear.format(dt);
	}
	
	public static String formatDateMinuteSecond(Date dt) {
		return dt == null ? null : sdfMinuteSecond.format(dt);
	}
	
	public static String formatDateJustTime(Date dt) {
		return dt == null ? null : sdfJustTime.format(dt);
	}
	
	public static String formatDateHourMin(Date dt) {
		return dt==null ? null : sdfHourMin.format(dt);
	}
	
	public static String formatDateForImageUrl(Date dt) {
		return dt == null ? null : sdfForImageUrl.format(dt);
	}
	
	public static String formatDateFull(Date dt) {
		return dt == null ? null : sdfFull.format(dt);
	}
	
	public static Date parseDateFull(String str) {
		Date dt = null;
		try {
			dt = sdfFull.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
		
	}
	
	
	public static String formatDateNotime(Date dt) {
		return dt == null ? null : sdfNoTime.format(dt);
	}
	
	public static Date parseDateNotime(String str) {
		Date dt = null;
		try {
			dt = sdfNoTime.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
		
	}
	
	public static String formatDateNotimeZh(Date dt) {
		return dt == null ? null : sdfNoTimeZh.format(dt);
	}
	public static String formatDateForPic(Date dt){
		return dt == null ? null : sdfForPic.format(dt);
	}
	public static String formatDateForYtx(Date dt){
		return dt == null ? null : sdfForYtx.format(dt);
	}
	/**
	 * 获取日期 的周一零点时间。格式 精确到秒。 yyyy-MM-dd 00:00:00
	 * @param date 
	 * @return
	 */
	public static long getMondayStart(Date date) {	
		if(date==null){
			date=new Date();
		}
		// dayOfWeek gives Monday=1 through Sunday=7, so adding 1 - dayOfWeek days lands on the
		// Monday of the same week; a Sunday moves back 6 days.
		int dayOfWeek = dayOfWeek(date);
		
		mCalendar.setTime(date);
		mCalendar.add(Calendar.DATE, 1 - dayOfWeek);
		mCalendar.set(Calendar.HOUR_OF_DAY, 0);
		mCalendar.set(Calendar.MINUTE, 0);
		mCalendar.set(Calendar.SECOND, 0);
		// Milliseconds are not reset, but integer division by 1000 drops them, giving whole epoch
		// seconds.
		return mCalendar.getTime().getTime() / 1000 ;
	}
	
	/**
	 * 获取当前的 精确到秒的时间
	 * @param date
	 * @return
	 */
	public static long getStartThisTime(Date date) {	
		if(date==null){
			date=new Date();
		}
		// Whole epoch seconds; the sub-second part is truncated, so 1,500 ms gives 1.
		return date.getTime() / 1000 ;
	}
	
	public static long getSundayEnd(Date date) {	
		if(date==null){
			date=new Date();
		}
		int dayOfWeek = dayOfWeek(date);
		mCalendar.setTime(date);
		// Adding 7 - dayOfWeek reaches the Sunday that ends the Monday-based week; a Sunday has
		// offset 0 and stays on the same day.
		mCalendar.add(Calendar.DATE, 7 - dayOfWeek);
		mCalendar.set(Calendar.HOUR_OF_DAY, 23);
		mCalendar.set(Calendar.MINUTE, 59);
		mCalendar.set(Calendar.SECOND, 59);
		return mCalendar.getTime().getTime() / 1000;
	}
	
	private static int dayOfWeek(Date date) {
		mCalendar.setTime(date);
		// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 gives 0 to 6, and
		// Sunday's 0 is remapped to 7.
		int dayOfWeek = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		return dayOfWeek == 0 ? 7 : dayOfWeek;
	}
	/**
	 * 字符串转时分日期
	 * @param str
	 * @return
	 */
	public static Date parseHourAndMinute(String str) {
		Date dt = null;
		try {
			dt = sdfHourMin.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
		
	}
	public static String formatTime(long millis) {
		int hour = 0;
		int minute = 0;
		int second = 0;
		// Splits millis step by step: 3,725,000 gives 1 hour, the remaining 125,000 gives 2
		// minutes, and the remaining 5,000 gives 5 seconds, so the output is "01:02:05".
		if(millis >= AN_HOUR){
			hour =(int)(millis / AN_HOUR);
			millis = millis - hour * AN_HOUR;
		}
		if(millis >= ONE_MINUTE){
			minute =(int)(millis /ONE_MINUTE);
			millis = millis - minute * ONE_MINUTE;
		}
		// Any leftover under one second is dropped.
		second = (int)millis / 1000;
		StringBuffer sb = new StringBuffer();
		// The buffer is still empty here, so zero hours give "00:". The later appends always take
		// the padded branch, which yields the same two-digit text.
		sb.append(sb.length() == 0 && hour == 0 ?"00:" : Util.padLeft("" + hour, 2, "0") + ":");
		sb.append(sb.length() == 0 && minute == 0 ?"00:" : Util.padLeft("" + minute, 2, "0") + ":");
		sb.append(sb.length() == 0 && second  == 0 ?"00:" : Util.padLeft("" + second, 2, "0") + ":");
		// Removes the trailing colon left by the last append.
		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}
	public static String formatTimeForVoice(long millis) {
		int minute = 0;
		int second = 0;
		if(millis >= ONE_MINUTE){
			minute =(int)(millis /ONE_MINUTE);
			millis = millis - minute * ONE_MINUTE;
		}
		second = (int)millis / 1000;
		StringBuffer sb = new StringBuffer();
		// Minutes appear only when non-zero, as in 8'20" for 500,000 ms.
		sb.append(sb.length() == 0 && minute == 0 ?"" : minute + "'");
		// Once minutes are printed, seconds always follow, so 60,000 ms gives 1'0". With neither
		// minutes nor seconds the result is 0".
		sb.append(sb.length() == 0 && second  == 0 ?"0\"" : second + "\"");
		return sb.toString();
	}
	
	public static void main(String[] args){
		// Prints the voice format for 500 seconds, which is 8'20".
		System.out.println("500sec:" + formatTimeForVoice(500000));
	}
}
