/*
 * Finds Japanese holiday names by month and day rules keyed on the year, using Calendar for
 * weekday arithmetic. isHoliday adds the rule for a weekday between two holidays, and
 * isSubstituteHoliday walks back through consecutive holidays from the day before.
 */
package jp.melvono.hiron.StudyManager.util;

import java.util.Calendar;

/**
 * 日本の祝日。振替休日は名前を返さず、isSubstituteHoliday で前日までの連休に日曜の祝日があるかを返す。
 */
public class Holiday {

	/**
	 * 祝日ならその名前、祝日でなければnullを返します。月は1〜12。
	 */
	public static String isHoliday(int year, int month, int day) {
		String name = nationalHoliday(year, month, day);
		if (name != null) {
			return name;
		}
		// 祝日に挟まれた平日は国民の休日
		if (year >= 1986 && dayOfWeek(year, month, day) != Calendar.SUNDAY) {
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(year, month - 1, day);
			cal.add(Calendar.DATE, -1);
			String before = nationalHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
			cal.add(Calendar.DATE, 2);
			String after = nationalHoliday(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
			if (before != null && after != null) {
				return "国民の休日";
			}
		}
		return null;
	}

	/**
	 * cal の前日から遡って続く祝日の中に日曜の祝日があればtrueを返します。cal は変更しません。
	 */
	public static Boolean isSubstituteHoliday(Calendar cal) {
		Calendar c = (Calendar) cal.clone();
		c.add(Calendar.DATE, -1);
		// Stops at the first non-holiday; for Monday 2024-02-12 the day before is Sunday the 11th,
		// 建国記念の日, so it returns true at once.
		while (isHoliday(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)) != null) {
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				return true;
			}
			c.add(Calendar.DATE, -1);
		}
		return false;
	}

	private static String nationalHoliday(int y, int m, int d) {
		switch (m) {
		case 1:
			if (d == 1) return "元日";
			if (y >= 2000 ? d == monday(y, m, 2) : d == 15) return "成人の日";
			break;
		case 2:
			if (d == 11 && y >= 1967) return "建国記念の日";
			if (d == 23 && y >= 2020) return "天皇誕生日";
			break;
		case 3:
			if (d == springEquinox(y)) return "春分の日";
			break;
		case 4:
			if (d == 29) return y >= 2007 ? "昭和の日" : y >= 1989 ? "みどりの日" : "天皇誕生日";
			break;
		case 5:
			if (d == 1 && y == 2019) return "天皇の即位の日";
			if (d == 3) return "憲法記念日";
			if (d == 4 && y >= 2007) return "みどりの日";
			if (d == 5) return "こどもの日";
			break;
		case 7:
			// 2020 and 2021 use fixed dates; otherwise the third Monday from 2003, 20 July from
			// 1996, and none before that.
			if (y == 2020 ? d == 23 : y == 2021 ? d == 22 : y >= 2003 ? d == monday(y, m, 3) : y >= 1996 && d == 20) return "海の日";
			if ((y == 2020 && d == 24) || (y == 2021 && d == 23)) return "スポーツの日";
			break;
		case 8:
			if (y == 2020 ? d == 10 : y == 2021 ? d == 8 : y >= 2016 && d == 11) return "山の日";
			break;
		case 9:
			if (y >= 2003 ? d == monday(y, m, 3) : y >= 1966 && d == 15) return "敬老の日";
			if (d == autumnEquinox(y)) return "秋分の日";
			break;
		case 10:
			if (y == 2019 && d == 22) return "即位礼正殿の儀";
			if (y >= 2022 && d == monday(y, m, 2)) return "スポーツの日";
			if (y >= 2000 && y < 2020 && d == monday(y, m, 2)) return "体育の日";
			if (y >= 1966 && y < 2000 && d == 10) return "体育の日";
			break;
		case 11:
			if (d == 3) return "文化の日";
			if (d == 23) return "勤労感謝の日";
			break;
		case 12:
			if (d == 23 && y >= 1989 && y <= 2018) return "天皇誕生日";
			break;
		}
		return null;
	}

	// n番目の月曜日の日付
	private static int monday(int y, int m, int n) {
		int first = dayOfWeek(y, m, 1);
		// Days from the 1st to the first Monday, plus whole weeks; January 2024 starts on a
		// Monday, so n=2 gives 1 + 0 + 7 = 8.
		return 1 + (Calendar.MONDAY - first + 7) % 7 + (n - 1) * 7;
	}

	private static int dayOfWeek(int y, int m, int d) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(y, m - 1, d);
		return cal.get(Calendar.DAY_OF_WEEK);
	}

	// 1980〜2099年に使われる近似式
	private static int springEquinox(int y) {
		// For 2024, 20.8431 + 0.242194 × 44 truncates to 31, and subtracting 44 / 4 = 11 gives 20
		// March.
		return (int) (20.8431 + 0.242194 * (y - 1980)) - (y - 1980) / 4;
	}

	private static int autumnEquinox(int y) {
		return (int) (23.2488 + 0.242194 * (y - 1980)) - (y - 1980) / 4;
	}
}
