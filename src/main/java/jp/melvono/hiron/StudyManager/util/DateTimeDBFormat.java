/*
 * Static helpers split yyyymmdd integers by division and remainder, reading a Time's start or end
 * date.
 */
package jp.melvono.hiron.StudyManager.util;

import jp.melvono.hiron.StudyManager.database.Time;

/**
 * データベースの日付（yyyymmdd の整数）を年・月（1〜12）・日や表示用の "y/M/d" に変換する。
 */
public class DateTimeDBFormat {

	public static String getSimpleDate(int date) {
		// For example 20240610 gives 2024 from /10000, 6 from /100%100 and 10 from %100, so
		// "2024/6/10" with no zero padding.
		return (date / 10000) + "/" + (date / 100 % 100) + "/" + (date % 100);
	}

	/**
	 * Same as getStartDate: it formats the start date, not the end date.
	 */
	public static String getDate(Time time) {
		return getSimpleDate(time.getStartDate());
	}

	public static String getStartDate(Time time) {
		return getSimpleDate(time.getStartDate());
	}

	public static String getEndDate(Time time) {
		return getSimpleDate(time.getEndDate());
	}

	public static int getStartYear(Time time) {
		return time.getStartDate() / 10000;
	}

	public static int getStartMonth(Time time) {
		return time.getStartDate() / 100 % 100;
	}

	public static int getStartDay(Time time) {
		return time.getStartDate() % 100;
	}

	public static int getEndYear(Time time) {
		return time.getEndDate() / 10000;
	}

	public static int getEndMonth(Time time) {
		return time.getEndDate() / 100 % 100;
	}

	public static int getEndDay(Time time) {
		return time.getEndDate() % 100;
	}
}
