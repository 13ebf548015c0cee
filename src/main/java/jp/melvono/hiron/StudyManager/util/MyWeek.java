/*
 * Converts Calendar weekdays to the app's Monday-first numbering and tests a stored weekday value
 * against single days or ranges of days. A stored value is a single day 1–7 or 10 plus a bitmask
 * built by getWeekValue, where Monday is bit 1 and Sunday bit 64; existPlan also treats 0 as every
 * day.
 */
package jp.melvono.hiron.StudyManager.util;

import java.util.Calendar;

public class MyWeek {
	/**
	 * カレンダーから自分の曜日に計算し直す
	 * 月曜日＝0
	 */
	public static int getMyCalendarWeek(Calendar cal) {
		// Calendar numbers Sunday 1 through Saturday 7; moving Sunday to 8 makes Monday 0 and
		// Sunday 6 here, and Monday 1 and Sunday 7 in getMySpinnerWeek.
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SUNDAY) {
			day = 8;
		}
		return day - 2;
	}

	/**
	 * カレンダーから自分の曜日に計算し直す
	 * 月曜日＝1
	 */
	public static int getMySpinnerWeek(Calendar cal) {
		int day = cal.get(Calendar.DAY_OF_WEEK);
		if (day == Calendar.SUNDAY) {
			day = 8;
		}
		return day - 1;
	}

	/**
	 * 曜日の指定に含まれるか判断する
	 * 月曜日＝1
	 */
	public static Boolean isWeek(int week, int day) {
		if (week == day) return true;
		
		// Values above 10 carry a bitmask: Monday plus Wednesday is stored as 15, and isWeek(15,
		// 3) takes 5 and tests bit 4, giving true.
		if (week > 10) {
			week -= 10;
			switch (day) {
				case 1:	if ((week & 1) == 1) return true; break;
				case 2:	if ((week & 2) == 2) return true; break;
				case 3:	if ((week & 4) == 4) return true; break;
				case 4:	if ((week & 8) == 8) return true; break;
				case 5:	if ((week & 16) == 16) return true; break;
				case 6:	if ((week & 32) == 32) return true; break;
				case 7:	if ((week & 64) == 64) return true; break;
			}
		}
		return false;
		
	}		
	/**
	 * 曜日の指定を数値に変換する（10＋曜日ごとのビット値）
	 */
	public static int getWeekValue(Boolean mon, Boolean tue, Boolean wed, Boolean thu, Boolean fri, Boolean sat, Boolean sun) {
		int week = 10;
		week += mon ? 1 : 0;
		week += tue ? 2 : 0;
		week += wed ? 4 : 0;
		week += thu ? 8 : 0;
		week += fri ? 16 : 0;
		week += sat ? 32 : 0;
		week += sun ? 64 : 0;
		return week;
	}
	
	/**
	 * 予定があるか判断
	 * @param week 予定の項目
	 * @param st 開始曜日
	 * @param end 終了曜日
	 * @return 予定の有無
	 */
	public static Boolean existPlan(int week, int st, int end) {
		if (week == 0) return true;
		
    	Boolean bl = false;
    	if (st <= end) {
        	for (int i = st; i <= end; i++){
        		if (isWeek(week, i)) return true;
        	}
	    } else {
        	// A start after the end wraps past Sunday, so st=6 and end=2 checks days 1–2 and then
        	// 6–7.
        	for (int i = 1; i <= end; i++){
        		if (isWeek(week, i)) {
        			bl = true;
        			break;
        		}
        	}
        	for (int i = st; i <= 7; i++){
        		if (isWeek(week, i)) {
        			bl = true;
        			break;
        		}
        	}
	    }		
    	return bl;
	}

}
