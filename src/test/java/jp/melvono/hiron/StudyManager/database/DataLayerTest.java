/*
 * Tests the database layer against the database each test gets from the asset scripts. Rows are
 * built with record and inserted with times, which returns the TimeDataSource still open; the
 * caller must close it. The tests cover summing, plan selection by weekday mask and date range,
 * aim upsert, next countdown target, and restoring from an SQL backup file.
 */
package jp.melvono.hiron.StudyManager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a 09:00–10:00 row with start and end on one date; done 1 marks a finished record.
	 */
	static Time record(int subject, int date, long minutes, int done) {
		Time t = new Time();
		t.setSubjectId(subject);
		t.setStartDate(date);
		t.setEndDate(date);
		t.setStime("09:00");
		t.setEtime("10:00");
		t.setTotalTime(minutes);
		t.setDone(done);
		return t;
	}

	/**
	 * Inserts each row with createPlan. With no rows it just opens a source for reading.
	 */
	private TimeDataSource times(Time... rows) {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		for (Time t : rows) {
			ds.createPlan(t);
		}
		return ds;
	}

	@Test
	public void newDatabaseHoldsTheAssetRows() {
		SubjectDataSource ds = new SubjectDataSource(context);
		ds.open();
		// Subject -1 is the "全科目" entry with a negative color; getAllSubject(false) is expected to
		// return five subjects, with 英語 first.
		Subject all = ds.getSubjectInfo(-1);
		ArrayList<Subject> subjects = ds.getAllSubject(false);
		Subject one = ds.getOne();
		ds.close();
		assertEquals("全科目", all.getName());
		assertTrue(all.getColor() < 0);
		assertEquals(5, subjects.size());
		assertEquals("英語", subjects.get(0).getName());
		assertTrue(one.getId() > 0);
		DBVersionDataSource versions = new DBVersionDataSource(context);
		versions.open();
		// The version table records which asset script has been applied.
		assertTrue(versions.existDBVersion("adddata140.sql"));
		versions.close();
	}

	@Test
	public void sumsCountDoneRecordsOnly() {
		TimeDataSource ds = times(record(1, 20240610, 30, 1), record(1, 20240610, 45, 1),
				record(2, 20240610, 20, 1), record(1, 20240610, 90, 0), record(1, 20240612, 15, 1),
				record(1, 20240620, 60, 1));
		// Only done rows count. On 20240610: 30+45+20 = 95, with the 90-minute plan left out;
		// subject 1 alone gives 30+45 = 75.
		assertEquals(95, ds.getTodaysTotalTimes(20240610));
		assertEquals(75, ds.getTodaysTotalTimes(20240610, 1));
		// For the week 20240610–20240616, subject 1 gives 30+45+15 = 90; 20240620 is outside the
		// range. Subject 2 gives 20, and the total is 90+20 = 110.
		assertEquals(90, ds.getSumTimes(20240610, 20240616, 1));
		for (Time sum : ds.getSumTimes(20240610, 20240616)) {
			assertEquals(sum.getSubjectId() == 1 ? 90 : 20, sum.getTotalTime());
		}
		assertEquals(110, ds.getTotalSumTimes(20240610, 20240616));
		ds.close();
	}

	@Test
	public void todaysPlansHonourWeekMaskAndDateRange() {
		Time everyDay = record(1, 20240601, 0, 0);
		everyDay.setEndDate(20240630);
		Time mondays = record(2, 20240601, 0, 0);
		mondays.setEndDate(20240630);
		// The test expects week 10+1 to limit a plan to day 1 of getTodaysPlans and 10+2 to day 2.
		// A plan with no week set appears every day within its dates, and the July plan is outside
		// June.
		mondays.setWeek(10 + 1);
		Time tuesdays = record(3, 20240601, 0, 0);
		tuesdays.setEndDate(20240630);
		tuesdays.setWeek(10 + 2);
		Time july = record(4, 20240701, 0, 0);
		july.setEndDate(20240731);
		TimeDataSource ds = times(everyDay, mondays, tuesdays, july);
		// 2024-06-10 is a Monday
		List<Time> monday = ds.getTodaysPlans(20240610, 1);
		List<Time> tuesday = ds.getTodaysPlans(20240611, 2);
		ds.close();
		assertEquals("[1, 2]", subjects(monday));
		assertEquals("[1, 3]", subjects(tuesday));
	}

	/**
	 * Sorts the subject ids, so the result doesn't depend on the order of the query.
	 */
	private static String subjects(List<Time> plans) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Time t : plans) {
			ids.add(t.getSubjectId());
		}
		java.util.Collections.sort(ids);
		return ids.toString();
	}

	@Test
	public void creatingAnAimForAnExistingPairUpdatesIt() {
		AimDataSource ds = new AimDataSource(context);
		ds.open();
		Aim aim = new Aim();
		aim.setSubjectId(1);
		aim.setTermId(3);
		aim.setValue(10);
		ds.createData(aim);
		aim.setValue(25);
		// A second createData for the same subject and term updates the row, leaving one row with
		// value 25.
		ds.createData(aim);
		List<Aim> all = ds.getAllDatas();
		ds.close();
		assertEquals(1, all.size());
		assertEquals(25, all.get(0).getValue());
	}

	@Test
	public void nextTargetIsTheNearestOnOrAfterToday() {
		WidgetMsgDataSource ds = new WidgetMsgDataSource(context);
		ds.open();
		ds.check();
		int[] dates = { 20240901, 20240610, 20240601, 20240715 };
		for (int date : dates) {
			WidgetMsg msg = new WidgetMsg();
			msg.setTarget("試験" + date);
			msg.setDate(date);
			ds.createData(msg);
		}
		// Returns the nearest date on or after the given day: the same day if one matches, the
		// next one otherwise, and null after the last.
		assertEquals(20240610, ds.getNaxtData(20240610).getDate());
		assertEquals(20240715, ds.getNaxtData(20240611).getDate());
		assertNull(ds.getNaxtData(20240902));
		ds.close();
	}

	@Test
	public void restoreBackupReplacesTablesAndSkipsAFailingStatement() throws Exception {
		TimeDataSource ds = times(record(1, 20240610, 30, 1));
		ds.close();
		File script = new File(context.getCacheDir(), "backup.sql");
		String body = "-- backup\n"
				+ "INSERT INTO subject (_id, name, priority, color) VALUES (7, '古文', 1, 3);\n"
				+ "INSERT INTO time (_id, subject_id, sdate, edate, week, stime, etime, ttime, done) VALUES (1, 7, 20240101, 20240101, 0, '08:00', '09:00', 60, 1);\n"
				+ "INSERT INTO nothing (x) VALUES (1);\n"
				+ "INSERT INTO time (_id, subject_id, sdate, edate, week, stime, etime, ttime, done) VALUES (2, 7, 20240102, 20240102, 0, '08:00', '08:40', 40, 1);\n";
		FileOutputStream out = new FileOutputStream(script);
		// The script is written in Shift_JIS, the encoding the test expects restoreBackup to read.
		out.write(body.getBytes("SJIS"));
		out.close();
		MySQLiteHelper helper = new MySQLiteHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The statement on a missing table fails, but the rest still run.
		helper.restoreBackup(db, script.getPath());
		helper.close();

		ds = times();
		// The old rows are replaced: 20240610 now sums to 0, and January sums to 60+40 = 100.
		// Subject 7 exists and subject 1 is gone, while subject -1 is still present.
		assertEquals(0, ds.getTodaysTotalTimes(20240610));
		assertEquals(100, ds.getTotalSumTimes(20240101, 20240131));
		ds.close();
		SubjectDataSource subjects = new SubjectDataSource(context);
		subjects.open();
		assertEquals("古文", subjects.getSubjectInfo(7).getName());
		assertNotNull(subjects.getSubjectInfo(-1));
		assertNull(subjects.getSubjectInfo(1));
		subjects.close();
	}

	@Test
	public void restoreFromAMissingFileThrowsAndKeepsTheData() {
		times(record(1, 20240610, 30, 1)).close();
		DBVersionDataSource versions = new DBVersionDataSource(context);
		versions.open();
		try {
			// A missing backup file must raise IOException before anything is changed, so the
			// earlier 30-minute record remains.
			versions.restoreBackup(new File(context.getCacheDir(), "missing.sql").getPath());
			fail("restore from a missing file succeeded");
		} catch (IOException expected) {
		} finally {
			versions.close();
		}
		TimeDataSource ds = times();
		assertEquals(30, ds.getTodaysTotalTimes(20240610));
		ds.close();
	}
}
