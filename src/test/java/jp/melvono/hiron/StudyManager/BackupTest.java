/*
 * Robolectric tests that open BackupActivity from the calendar menu and drive its file dialogs as
 * a user would: backup and restore of the database, export to SQL scripts and CSV, a failing
 * restore, and the Google Drive row. Records are written straight through TimeDataSource, and
 * files are chosen by tapping rows in the package folder. The confirm dialog's last message line
 * names the file, and execute waits for the worker threads before any results are checked.
 * Exported text is read back as Shift_JIS.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	private static final Charset SJIS = Charset.forName("Shift_JIS");
	/**
	 * Label of the row that asks for a new file in the open folder; the generated name appears in
	 * the confirm message.
	 */
	private static final String NEW_FILE = "(このディレクトリに新規作成)";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Tapping the row with this name opens the folder in which the tests' files are listed.
	 */
	private final String pkg = context.getPackageName();
	private final int today;
	{
		Calendar c = Calendar.getInstance();
		// Date as a yyyymmdd integer, the form Time dates use; for example 2024×10000 + 6×100 + 10
		// = 20240610.
		today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/** A study record of today for subject 1 (英語), 09:00-10:00, 60 minutes. */
	private Time record(String memo, int rating, int done) {
		Time t = new Time();
		t.setSubjectId(1);
		t.setStartDate(today);
		t.setEndDate(today);
		t.setStime("09:00");
		t.setEtime("10:00");
		t.setTotalTime(60);
		t.setDone(done);
		t.setMemo(memo);
		t.setRating(rating);
		t.setNotify(10);
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		// The returned Time carries the new id that delete needs.
		Time saved = ds.createPlan(t);
		ds.close();
		return saved;
	}

	/**
	 * Opens and closes its own data source, like the other helpers, so each call stands alone.
	 */
	private void delete(Time... times) {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		for (Time t : times) {
			ds.deleteTime(t.getId());
		}
		ds.close();
	}

	private List<Time> allTimes() {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		List<Time> times = ds.getAllTimes();
		ds.close();
		return times;
	}

	/** Opens バックアップ from the calendar's menu, as the user does. */
	private static BackupActivity openFromMenu() {
		// A fresh calendar each time; its menu item starts BackupActivity, and that intent is
		// passed on.
		Activity calendar = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		shadowOf(calendar).clickMenuItem(R.id.menu_backup);
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		return Robolectric.buildActivity(BackupActivity.class, intent).setup().get();
	}

	/** Taps the row with this name in the file dialog on screen. */
	private static void tapRow(String name) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((FileInfo) list.getItemAtPosition(i)).filename)) {
				// Clicks through the ListView so the dialog's item listener runs as it would for a
				// real tap.
				list.performItemClick(null, i, i);
				return;
			}
		}
		fail("no row " + name);
	}

	/** The file named in the confirm dialog on screen (its message ends with the path). */
	private static File confirmedFile() {
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// Everything after the last newline is the path; a message with no newline yields the
		// whole text, since lastIndexOf gives -1.
		return new File(message.substring(message.lastIndexOf('\n') + 1));
	}

	/** Presses 実行 in the confirm dialog and waits for the worker thread it starts. */
	private static void execute() throws InterruptedException {
		// Threads alive before the click are left alone; only the ones the click started are
		// waited for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The worker posts to the main thread, so that thread keeps running posted work.
			for (int i = 0; !before.contains(t) && t.isAlive() && i < 1000; i++) {
				t.join(20);
				ShadowLooper.idleMainLooper();
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The system's permission prompt: the user allows what the screen asked for. */
	private static void allowPermission(Activity activity, String permission) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission, request.requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(permission);
		// The grant is recorded in the shadow first, so any check made inside the callback sees
		// it.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
	}

	private static void texts(View v, List<String> out) {
		// Buttons and other TextView subclasses count too; no view is both a TextView and a
		// ViewGroup, so none is added twice.
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void backupThenRestoreFromTheMenuBringsTheRecordsBackOnTheCalendar() throws Exception {
		Time words = record("英単語を50個", 3, 1);
		Time reading = record("長文読解", 4, 1);

		BackupActivity backup = openFromMenu();
		// The backup button opens the file dialog; the package folder and then the new-file row
		// lead to the confirm dialog.
		backup.findViewById(R.id.backup_backup_button).performClick();
		tapRow(pkg);
		tapRow(NEW_FILE);
		File file = confirmedFile();
		execute();
		// Twelve digits follow the prefix; when the check fails, the assertion message shows the
		// actual name.
		assertTrue(file.getName(), file.getName().matches("StudyManager\\d{12}\\.db"));
		assertTrue(file.length() > 0);
		// A successful backup finishes the screen.
		assertTrue(backup.isFinishing());

		// With the records removed, what the calendar shows afterwards can only come from the
		// restore.
		delete(words, reading);

		BackupActivity restore = openFromMenu();
		restore.findViewById(R.id.backup_restore_button).performClick();
		tapRow(pkg);
		tapRow(file.getName());
		execute();
		// A successful restore starts the calendar again.
		Intent restart = shadowOf(restore).getNextStartedActivity();
		assertEquals(WeekCalendarActivity.class.getName(), restart.getComponent().getClassName());
		Activity calendar = Robolectric.buildActivity(WeekCalendarActivity.class, restart).setup().get();
		ShadowLooper.idleMainLooper();
		List<String> shown = new ArrayList<String>();
		texts(calendar.getWindow().getDecorView(), shown);
		// Each cell shows the minutes and the memo on two lines.
		assertTrue(shown.toString(), shown.contains("60分\n英単語を50個"));
		assertTrue(shown.toString(), shown.contains("60分\n長文読解"));
	}

	@Test
	public void restoreFromAScriptTheAppWroteSkipsBrokenStatementsAndBringsTheRecordsBack() throws Exception {
		Time words = record("英単語を50個", 3, 1);

		BackupActivity export = openFromMenu();
		export.findViewById(R.id.convert_sbm_button2).performClick();
		tapRow(pkg);
		tapRow(NEW_FILE);
		File script = confirmedFile();
		execute();
		String text = new String(Files.readAllBytes(script.toPath()), SJIS);
		// The script is meant for 勉強時間管理2: its book rows have no table here.
		assertTrue(text.startsWith("INSERT INTO time (_id, book_id"));
		assertTrue(text.contains("INSERT INTO book"));
		// The restore list shows only files named StudyManager….db, so the user renames it.
		File renamed = new File(script.getParent(), "StudyManager_script.db");
		assertTrue(script.renameTo(renamed));

		delete(words);
		BackupActivity restore = openFromMenu();
		restore.findViewById(R.id.backup_restore_button).performClick();
		tapRow(pkg);
		tapRow(renamed.getName());
		execute();
		assertEquals(WeekCalendarActivity.class.getName(),
				shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
		// One time row comes back with its memo, rating, minutes and date, so the statements for
		// the book table did not stop the rest.
		List<Time> times = allTimes();
		assertEquals(1, times.size());
		assertEquals("英単語を50個", times.get(0).getMemo());
		assertEquals(3, times.get(0).getRating());
		assertEquals(60, times.get(0).getTotalTime());
		assertEquals(today, times.get(0).getStartDate());
	}

	@Test
	public void aRestoreThatFailsSaysSoAndDoesNotRestartTheApp() throws Exception {
		Time words = record("英単語を50個", 3, 1);
		File gone = new File(context.getExternalFilesDirs("")[0], "StudyManager_gone.db");
		// Three arbitrary bytes; the file only has to exist so that its row is listed.
		Files.write(gone.toPath(), new byte[] { 1, 2, 3 });

		BackupActivity restore = openFromMenu();
		restore.findViewById(R.id.backup_restore_button).performClick();
		tapRow(pkg);
		tapRow(gone.getName());
		// The file disappears (card taken out) before 実行 is pressed.
		assertTrue(confirmedFile().delete());
		execute();
		// No restart intent, a toast instead, and the earlier record still in place.
		assertNull(shadowOf(restore).getNextStartedActivity());
		assertEquals("リストアできませんでした。\n確認後、やり直してください。", ShadowToast.getTextOfLatestToast());
		assertEquals(words.getMemo(), allTimes().get(0).getMemo());
	}

	@Test
	public void aSecondChoiceOnTheSameScreenIsTheFileTheConfirmNames() throws Exception {
		// Two one-byte files, named to pass the StudyManager….db filter of the lists.
		File dir = context.getExternalFilesDirs("")[0];
		File first = new File(dir, "StudyManager_first.db");
		File second = new File(dir, "StudyManager_second.db");
		Files.write(first.toPath(), new byte[] { 1 });
		Files.write(second.toPath(), new byte[] { 1 });

		BackupActivity backup = openFromMenu();
		assertEquals(first.getName(), confirmedChoice(backup, R.id.backup_backup_button, first.getName()));
		// Choosing the new-file row after an existing file still yields a freshly generated name.
		assertTrue(confirmedChoice(backup, R.id.backup_backup_button, NEW_FILE).matches("StudyManager\\d{12}\\.db"));
		assertEquals(first.getName(), confirmedChoice(backup, R.id.backup_restore_button, first.getName()));
		// The confirm names the second restore choice, not the file left over from the previous
		// dialog.
		assertEquals(second.getName(), confirmedChoice(backup, R.id.backup_restore_button, second.getName()));
	}

	/** Opens the file list with the button, taps the row in the app's folder, cancels its confirm and returns the file it named. */
	private String confirmedChoice(Activity backup, int button, String row) {
		backup.findViewById(button).performClick();
		tapRow(pkg);
		tapRow(row);
		String name = confirmedFile().getName();
		// Cancelling means no backup or restore runs between the choices.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		return name;
	}

	@Test
	public void csvHasTheHeaderAndOneQuotedRowPerRecord() throws Exception {
		Time words = record("単語\"熟語\"", 3, 1);
		Time reading = record("長文読解", 5, 1);
		// A plan that is not done and has no rating; it must not appear, so the file holds a
		// header and two rows.
		record("予定だけ", 0, 0);

		BackupActivity csv = openFromMenu();
		csv.findViewById(R.id.backup_csv_button).performClick();
		// The CSV button asks for storage permission before it lists any files.
		allowPermission(csv, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tapRow(pkg);
		tapRow(NEW_FILE);
		File file = confirmedFile();
		execute();
		// CSV files get the same generated name pattern as backups, but ending in .csv.
		assertTrue(file.getName(), file.getName().matches("StudyManager\\d{12}\\.csv"));
		List<String> lines = Files.readAllLines(file.toPath(), SJIS);
		assertEquals("\"科目\",\"メモ\",\"開始年月日\",\"終了年月日\",\"開始時刻\",\"終了時刻\",\"勉強時間(分）\",\"評価\"",
				lines.get(0));
		assertEquals(3, lines.size());
		String date = DateFormat.format("yyyy/M/d", Calendar.getInstance()).toString();
		Time[] records = { words, reading };
		for (int i = 0; i < 2; i++) {
			String row = lines.get(i + 1);
			assertTrue(row, row.startsWith("\"") && row.endsWith("\""));
			// The limit -1 keeps trailing empty fields, so a blank last field would still give
			// eight fields.
			String[] f = row.substring(1, row.length() - 1).split("\",\"", -1);
			assertEquals(8, f.length);
			assertEquals("英語", f[0]);
			// Straight double quotes in a memo become the full-width ” in the file.
			assertEquals(records[i].getMemo().replace("\"", "”"), f[1]);
			// Start and end are both today, written yyyy/M/d without zero padding.
			assertEquals(date, f[2]);
			assertEquals(date, f[3]);
			assertEquals("09:00", f[4]);
			assertEquals("10:00", f[5]);
			assertEquals("60", f[6]);
			assertEquals(String.valueOf(records[i].getRating()), f[7]);
		}
	}

	@Test
	public void exportForTimeScheduleCarriesTheRating() throws Exception {
		record("英単語を50個", 4, 1);

		BackupActivity export = openFromMenu();
		export.findViewById(R.id.convert_sbm_button3).performClick();
		tapRow(pkg);
		tapRow(NEW_FILE);
		File script = confirmedFile();
		execute();
		String time = null;
		// The last INSERT INTO time line is the one kept.
		for (String line : Files.readAllLines(script.toPath(), SJIS)) {
			if (line.startsWith("INSERT INTO time")) {
				time = line;
			}
		}
		// notify, study_rating: -1 and the rating 4 (not the notify setting 10).
		assertTrue(time, time.matches(".*'英単語を50個',\\s*-1,\\s*4\\);"));
	}

	@Test
	public void googleDriveRowOpensGoogleDriveActivityWhichAsksForAnAccount() throws Exception {
		BackupActivity backup = openFromMenu();
		backup.findViewById(R.id.backup_backup_button).performClick();
		tapRow("(Google Drive)");
		// Tapping the Drive row asks for GET_ACCOUNTS; once that is granted, the Drive screen
		// starts for a result.
		allowPermission(backup, Manifest.permission.GET_ACCOUNTS);
		ShadowActivity.IntentForResult drive = shadowOf(backup).getNextStartedActivityForResult();
		assertEquals(GoogleDriveActivity.class.getName(), drive.intent.getComponent().getClassName());
		// The backup button leads to backup_flag 1 in the intent.
		assertEquals(1, drive.intent.getIntExtra("backup_flag", 0));

		GoogleDriveActivity google = Robolectric.buildActivity(GoogleDriveActivity.class, drive.intent).setup().get();
		ShadowActivity.IntentForResult picker = shadowOf(google).getNextStartedActivityForResult();
		// The Drive screen asks for an account straight away, using the Google Play services
		// chooser action.
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
		assertEquals(GoogleDriveActivity.REQUEST_ACCOUNT_PICKER, picker.requestCode);

		// No account chosen: the Drive screen reports a failure and the backup screen shows it.
		shadowOf(google).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertTrue(google.isFinishing());
		// The Drive screen's result code and intent are handed to the backup screen through its
		// shadow.
		shadowOf(backup).receiveResult(drive.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("バックアップに失敗しました。\nもう一度やり直してください。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
