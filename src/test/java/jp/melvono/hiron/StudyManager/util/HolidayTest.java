/*
 * Checks Holiday against known Japanese calendar dates: isHoliday(year, month, day) takes a
 * 1-based month and gives the holiday's name or null, while isSubstituteHoliday takes a Calendar
 * and must leave its date where it was.
 */
package jp.melvono.hiron.StudyManager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class HolidayTest {

	@Test
	public void namesFixedMondayAndEquinoxHolidays() {
		assertEquals("元日", Holiday.isHoliday(2024, 1, 1));
		assertEquals("文化の日", Holiday.isHoliday(2024, 11, 3));
		assertEquals("成人の日", Holiday.isHoliday(2024, 1, 8));
		// The third Monday of January 2024, a week after the second-Monday 成人の日 above, so no name
		// is expected.
		assertNull(Holiday.isHoliday(2024, 1, 15));
		assertEquals("スポーツの日", Holiday.isHoliday(2024, 10, 14));
		assertEquals("海の日", Holiday.isHoliday(2021, 7, 22));
		assertEquals("春分の日", Holiday.isHoliday(2024, 3, 20));
		assertEquals("秋分の日", Holiday.isHoliday(2025, 9, 23));
		assertEquals("国民の休日", Holiday.isHoliday(2026, 9, 22));
		assertNull(Holiday.isHoliday(2024, 6, 10));
		// 振替休日そのものは名前を持たない
		assertNull(Holiday.isHoliday(2024, 2, 12));
	}

	@Test
	public void seedsTheSubstituteHolidayFlagWithoutMovingTheDate() {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field, so the current time of day can't leak into the dates set
		// below.
		cal.clear();
		// 2024-02-11 (Sun) 建国記念の日 → 2/12 is the substitute day
		cal.set(2024, Calendar.FEBRUARY, 12);
		assertTrue(Holiday.isSubstituteHoliday(cal));
		// The call must not move the Calendar it was given.
		assertEquals(12, cal.get(Calendar.DATE));
		// 2025-05-04 (Sun) みどりの日, 5/5 こどもの日 → 5/6 still substitute
		cal.set(2025, Calendar.MAY, 6);
		assertTrue(Holiday.isSubstituteHoliday(cal));
		cal.set(2024, Calendar.FEBRUARY, 13);
		assertFalse(Holiday.isSubstituteHoliday(cal));
	}
}
