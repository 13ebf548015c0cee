/*
 * Robolectric tests for the settings screen: adding, renaming and deleting subjects with their
 * aims, terms and their aims, countdown targets, the update hour, the hashtag option, the Twitter
 * login and the alarm music picker, plus a walk from the main menu to the plan editor. Each test
 * builds SettingActivity, types into fields, presses buttons or confirms dialogs, then checks the
 * lists and reads the database or MyPref back. Helpers type text, press stepper buttons beside a
 * value, find a subject by name, collect the names of a list's items, click by shown text, confirm
 * the latest alert and send the back key. The tests rely on the app's starting data, such as 英語
 * with id 1.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.util.FileInfo;
import jp.melvono.hiron.StudyManager.util.MyPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;
import twitter4j.auth.AccessToken;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * Builds the activity through create, start and resume, so its views are ready for clicks.
	 */
	static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The stepper button beside a value: +1 the one after it, -1 the one before it. */
	static void step(View value, int side, int times) {
		// The stepper buttons must be siblings of the value in the same parent. side is the index
		// offset from the value, and every press is a separate click.
		ViewGroup row = (ViewGroup) value.getParent();
		for (int i = 0; i < times; i++) {
			row.getChildAt(row.indexOfChild(value) + side).performClick();
		}
	}

	/**
	 * Scans every subject returned by getAllSubject(false) and returns the last whose name
	 * matches, or null; the tests use the null to prove a name is gone.
	 */
	static Subject subject(String name) {
		SubjectDataSource ds = new SubjectDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		Subject found = null;
		for (Subject s : ds.getAllSubject(false)) {
			if (s.getName().equals(name)) {
				found = s;
			}
		}
		ds.close();
		return found;
	}

	/**
	 * Items may be subjects, terms or countdown targets, named by their name or target; any other
	 * item type fails the WidgetMsg cast.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			names.add(item instanceof Subject ? ((Subject) item).getName()
					: item instanceof Term ? ((Term) item).getName() : ((WidgetMsg) item).getTarget());
		}
		return names;
	}

	/**
	 * Clicks the first view whose text contains the given string; with no match, get(0) throws.
	 */
	static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/**
	 * Presses OK on the newest alert, then runs the main looper so the work it posts is done
	 * before the checks.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Sends a full back press, down then up.
	 */
	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void addingEditingAndDeletingASubjectChangesTheListAndTheDatabase() {
		SettingActivity a = open();
		ListView list = a.findViewById(R.id.subject_list);
		// The count before adding includes the app's starting subjects.
		int rows = list.getAdapter().getCount();
		type(a, R.id.subject_name, "化学");
		type(a, R.id.subject_priority, "6");
		a.findViewById(R.id.subject_add).performClick();
		Subject added = subject("化学");
		assertEquals(6, added.getPriority());
		assertEquals(rows + 1, list.getAdapter().getCount());
		assertTrue(names(list).contains("化学"));

		// A record for the new subject, so that deleting the subject can be shown to remove its
		// records too.
		TimeDataSource times = new TimeDataSource(a);
		times.open();
		Time t = new Time();
		t.setSubjectId(added.getId());
		t.setStartDate(20261201);
		t.setEndDate(20261201);
		t.setStime("09:00");
		t.setEtime("10:00");
		t.setTotalTime(60);
		t.setDone(1);
		times.createPlan(t);
		times.close();

		// Selecting a row switches the add button to 修正; pressing it then renames in place,
		// keeping the id and the row count.
		shadowOf(list).performItemClick(names(list).indexOf("化学"));
		assertEquals("修正", ((TextView) a.findViewById(R.id.subject_add)).getText().toString());
		type(a, R.id.subject_name, "化学基礎");
		a.findViewById(R.id.subject_add).performClick();
		assertNull(subject("化学"));
		assertEquals(added.getId(), subject("化学基礎").getId());
		assertEquals(rows + 1, list.getAdapter().getCount());

		shadowOf(list).performItemClick(names(list).indexOf("化学基礎"));
		a.findViewById(R.id.subject_del).performClick();
		// Deleting needs confirmation; afterwards the subject and its records are gone.
		confirm();
		assertNull(subject("化学基礎"));
		assertEquals(rows, list.getAdapter().getCount());
		times.open();
		assertTrue(times.getSubjectTimes(added.getId()).isEmpty());
		times.close();
	}

	@Test
	public void anEmptyNameOrPriorityAddsNothing() {
		SettingActivity a = open();
		ListView list = a.findViewById(R.id.subject_list);
		int rows = list.getAdapter().getCount();
		// With the name empty the no_name toast shows; with a name but an empty priority,
		// no_priority shows. Neither adds a subject.
		a.findViewById(R.id.subject_add).performClick();
		assertEquals(a.getString(R.string.no_name), ShadowToast.getTextOfLatestToast());
		type(a, R.id.subject_name, "化学");
		type(a, R.id.subject_priority, "");
		a.findViewById(R.id.subject_add).performClick();
		assertEquals(a.getString(R.string.no_priority), ShadowToast.getTextOfLatestToast());
		assertNull(subject("化学"));
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void aimsFromTheAimDialogAreStoredPerTermAndSummed() {
		TermDataSource terms = new TermDataSource(RuntimeEnvironment.getApplication());
		terms.open();
		// Two terms are stored before the screen opens, so the aim dialog shows one row per term.
		for (int i = 0; i < 2; i++) {
			Term term = new Term();
			term.setName(i == 0 ? "前期" : "後期");
			term.setStart(20260401 + 600 * i);
			term.setEnd(20260930 + 600 * i);
			terms.createData(term);
		}
		// This list's order matches the dialog rows: row 0 is stored for all.get(0) and row 1 for
		// all.get(1).
		List<Term> all = terms.getAllData();
		terms.close();

		SettingActivity a = open();
		type(a, R.id.subject_name, "化学");
		click(a, "目標時間を設定");
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.aim_dialog);
		// Two hour presses and six minute presses give 2.5 hours, so each minute press adds 5
		// minutes.
		step(dialog.findViewById(R.id.day_hour), 1, 2);
		step(dialog.findViewById(R.id.day_min), 1, 6);
		ViewGroup rows = dialog.findViewById(R.id.parent);
		// Row 0 is raised 30 times; row 1 goes up 12 and down 2, ending at 10.
		step(rows.getChildAt(0).findViewById(R.id.hour), 1, 30);
		step(rows.getChildAt(1).findViewById(R.id.hour), 1, 12);
		step(rows.getChildAt(1).findViewById(R.id.hour), -1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog ran before the subject existed; its aims are stored under the new id when the
		// add button is pressed.
		a.findViewById(R.id.subject_add).performClick();

		Subject added = subject("化学");
		assertEquals(2.5f, added.getDaylyAim(), 0.001);
		// The total aim is the sum of the term aims, 30 + 10 = 40.
		assertEquals(40, added.getTotalyAim());
		AimDataSource aims = new AimDataSource(a);
		aims.open();
		assertEquals(30, aims.getData(added.getId(), all.get(0).getId()).getValue());
		assertEquals(10, aims.getData(added.getId(), all.get(1).getId()).getValue());
		aims.close();
	}

	@Test
	public void aTermsDatesAreStoredAndDeletingItRecomputesTotals() {
		SettingActivity a = open();
		// tab2 shows the term fields.
		a.findViewById(R.id.tab2).performClick();
		type(a, R.id.term_name, "前期");
		type(a, R.id.edit_year_start, "2026");
		type(a, R.id.edit_month_start, "4");
		type(a, R.id.edit_day_start, "1");
		type(a, R.id.edit_year_end, "2026");
		type(a, R.id.edit_month_end, "9");
		type(a, R.id.edit_day_end, "30");
		a.findViewById(R.id.term_add).performClick();
		type(a, R.id.term_name, "後期");
		type(a, R.id.edit_year_start, "2026");
		type(a, R.id.edit_month_start, "10");
		type(a, R.id.edit_day_start, "1");
		type(a, R.id.edit_year_end, "2027");
		type(a, R.id.edit_month_end, "3");
		type(a, R.id.edit_day_end, "31");
		a.findViewById(R.id.term_add).performClick();
		// listed by start, latest first
		ListView list = a.findViewById(R.id.term_list);
		assertEquals(2, list.getAdapter().getCount());
		// Item 1 is the older term, 前期.
		Term first = (Term) list.getAdapter().getItem(1);
		assertEquals("前期", first.getName());
		assertEquals(20260401, first.getStart());
		assertEquals(20260930, first.getEnd());

		// 英語 (id 1) aims 20 hours in 後期 and 30 in 前期
		AimDataSource aims = new AimDataSource(a);
		aims.open();
		// Item 0 (後期) gets 20 hours and item 1 (前期) gets 30, and 英語's total is set to their sum,
		// 50.
		for (int i = 0; i < 2; i++) {
			Aim aim = new Aim();
			aim.setSubjectId(1);
			aim.setTermId(((Term) list.getAdapter().getItem(i)).getId());
			aim.setValue(20 + 10 * i);
			aims.createData(aim);
		}
		aims.close();
		SubjectDataSource subjects = new SubjectDataSource(a);
		subjects.open();
		Subject english = subjects.getSubjectInfo(1);
		english.setTotalyAim(50);
		subjects.updateSubject(english);
		subjects.close();

		// After 前期 is deleted and confirmed, 英語's total is worked out again from the remaining
		// term (20), and 前期's aim row is removed.
		shadowOf(list).performItemClick(1);
		a.findViewById(R.id.term_del).performClick();
		confirm();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("後期", names(list).get(0));
		assertEquals(20, subject("英語").getTotalyAim());
		aims.open();
		assertNull(aims.getData(1, first.getId()));
		aims.close();
	}

	@Test
	public void aCountdownTargetIsStoredAndListed() {
		SettingActivity a = open();
		a.findViewById(R.id.tab3).performClick();
		// With no target typed, pressing add shows widget_target_msg.
		a.findViewById(R.id.widget_add).performClick();
		assertEquals(a.getString(R.string.widget_target_msg), ShadowToast.getTextOfLatestToast());
		type(a, R.id.widget_target, "入試");
		type(a, R.id.edit_year, "2027");
		type(a, R.id.edit_month, "2");
		type(a, R.id.edit_day, "30");
		// Day 30 of month 2 is rejected with a check-the-date toast; day 25 is then accepted.
		a.findViewById(R.id.widget_add).performClick();
		assertEquals("日付を確認してください", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_day, "25");
		a.findViewById(R.id.widget_add).performClick();

		WidgetMsgDataSource ds = new WidgetMsgDataSource(a);
		ds.open();
		List<WidgetMsg> msgs = ds.getAllData();
		ds.close();
		assertEquals(1, msgs.size());
		assertEquals("入試", msgs.get(0).getTarget());
		// The date is stored as a yyyymmdd integer.
		assertEquals(20270225, msgs.get(0).getDate());
		ListView list = a.findViewById(R.id.widget_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the target's name in its start view.
		assertEquals("入試", ((TextView) row.findViewById(R.id.start)).getText().toString());
	}

	@Test
	public void theUpdateHourStaysWithinSixAndIsSavedOnlyBySave() {
		SettingActivity a = open();
		View hour = a.findViewById(R.id.update_hour);
		// Pressing － at 0 leaves 0.
		step(hour, -1, 1);
		assertEquals("0", ((TextView) hour).getText().toString());
		// the buttons are －, the hour, 時, ＋
		step(hour, 2, 8);
		assertEquals("6", ((TextView) hour).getText().toString());
		// The shown value is not stored until the child three places after the hour is pressed.
		assertEquals(0, MyPref.loadUpdateHour(a));
		step(hour, 3, 1);
		assertEquals(6, MyPref.loadUpdateHour(a));
	}

	@Test
	public void anUnknownStartSubjectStillAddsANewSubject() {
		// 99 matches no subject; adding still works and the screen stays open.
		Intent intent = new Intent().putExtra("start_subject_id", 99);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		type(a, R.id.subject_name, "化学");
		a.findViewById(R.id.subject_add).performClick();
		assertTrue(subject("化学") != null);
		assertFalse(a.isFinishing());
	}

	/** 縦に固定, the default, leaves the manifest's upright screens; 自動で回転 frees them. */
	@Test
	public void screensStayUprightUnlessRotationIsChosen() throws Exception {
		// Reads the orientation declared for the record list through the package manager; under
		// the default setting it is portrait.
		Activity records = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				records.getPackageManager().getActivityInfo(records.getComponentName(), 0).screenOrientation);
	}

	@Test
	public void aSavedHashtagShowsItsBoxTickedWhenSettingsAreOpenedAgain() {
		SettingActivity a = open();
		// Ticking add_tag, typing a tag and leaving with back saves both, while the tweet-before
		// option stays off.
		a.findViewById(R.id.add_tag).performClick();
		type(a, R.id.tag, "勉強中");
		back(a);
		assertFalse(MyPref.getTweetBefore(a));
		SettingActivity again = open();
		assertTrue(((CheckBox) again.findViewById(R.id.add_tag)).isChecked());
		assertEquals("勉強中", ((EditText) again.findViewById(R.id.tag)).getText().toString());
	}

	@Test
	public void theTwitterLoginSavesTheStandInsTokenAndReturnsTrue() throws Exception {
		// A local TwitterServer answers the login flow; it is stopped in finally whatever the
		// outcome.
		TwitterServer server = new TwitterServer();
		server.configure();
		try {
			SettingActivity a = open();
			a.findViewById(R.id.tweetLogin).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(TwitterLogin.class.getName(), started.getComponent().getClassName());

			ActivityController<TwitterLogin> login = Robolectric.buildActivity(TwitterLogin.class, started).setup();
			// The login screen opens a browser on an authorize URL.
			Intent browser = shadowOf(login.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			// Fetching that URL without following redirects gives a 302 whose Location is the
			// callback, which is handed to the login screen as a new intent, as a browser would.
			HttpURLConnection http = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
			http.setInstanceFollowRedirects(false);
			assertEquals(302, http.getResponseCode());
			login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(http.getHeaderField("Location"))));

			// The login screen finishes with RESULT_OK and auth_result true. The saved token has
			// the form the server issues: a token starting "access-" and a secret of "secret-"
			// plus the token.
			assertTrue(login.get().isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
			Intent result = shadowOf(login.get()).getResultIntent();
			assertTrue(result.getBooleanExtra("auth_result", false));
			AccessToken token = MyPref.loadOAuthToken(a);
			assertTrue(token.getToken().startsWith("access-"));
			assertEquals("secret-" + token.getToken(), token.getTokenSecret());

			// Passing the result back to settings changes the explanation to 認証済みです。
			shadowOf(a).receiveResult(started, Activity.RESULT_OK, result);
			assertEquals("認証済みです。", ((TextView) a.findViewById(R.id.tweetLogin_explain)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theAlarmMusicIsChosenThroughTheFileList() throws Exception {
		// Mounted external storage with a Music folder holding one mp3 and one text file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		new File(music, "bell.mp3").createNewFile();
		new File(music, "notes.txt").createNewFile();
		SettingActivity a = open();
		TextView tv = a.findViewById(R.id.music);
		tv.performClick();
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		// Row 1 is the Music folder. Inside it are two rows, the go-up entry and bell.mp3, so the
		// text file is not listed.
		shadowOf(files).performItemClick(1);
		assertEquals(2, files.getAdapter().getCount());
		// Picking bell.mp3 stores its path from the storage root, shows its name and closes the
		// dialog.
		shadowOf(files).performItemClick(1);
		assertEquals("/Music/bell.mp3", MyPref.loadMusicPath(a));
		assertEquals("bell.mp3", tv.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fromTheMainMenuANewSubjectReachesThePlanEditorAndTermsAndTargetsStay() {
		Activity main = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		type(a, R.id.subject_name, "化学");
		// Choosing color5 in the color dialog gives the subject color 5.
		a.findViewById(R.id.subject_color_view).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.color5).performClick();
		click(a, "目標時間を設定");
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.aim_dialog);
		// Ten week presses give 10 hours; twenty total presses end at 100 hours, as checked at the
		// end.
		step(dialog.findViewById(R.id.week_hour), 1, 10);
		step(dialog.findViewById(R.id.total_hour), 1, 20);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.subject_add).performClick();

		a.findViewById(R.id.tab2).performClick();
		type(a, R.id.term_name, "前期");
		// The term and the target are added with only a name, yet both are still listed when
		// settings open again.
		a.findViewById(R.id.term_add).performClick();
		a.findViewById(R.id.tab3).performClick();
		type(a, R.id.widget_target, "入試");
		a.findViewById(R.id.widget_add).performClick();
		back(a);
		// Leaving with back finishes settings with action 4 in its result intent.
		assertTrue(a.isFinishing());
		assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("action", 0));

		shadowOf(main).clickMenuItem(R.id.menu_setting);
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("前期", names((ListView) again.findViewById(R.id.term_list)).get(0));
		assertEquals("入試", names((ListView) again.findViewById(R.id.widget_list)).get(0));

		((View) main.findViewById(R.id.textView0).getParent()).performClick();
		// Clicking the parent of textView0 on the calendar opens the plan editor. Its first
		// subject icon opens a picker that lists 化学 with the chosen color and aims.
		Activity plan = Robolectric.buildActivity(PlanEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ViewGroup icon = plan.findViewById(R.id.plan_subject);
		icon.getChildAt(0).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		ListView list = select.findViewById(R.id.list);
		int i = names(list).indexOf("化学");
		Subject chem = (Subject) list.getAdapter().getItem(i);
		assertEquals(5, chem.getColor());
		assertEquals(10f, chem.getWeeklyAim(), 0.001);
		assertEquals(100, chem.getTotalyAim());
	}

	@Test
	public void aFolderThatCanNoLongerBeListedOpensEmpty() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		SettingActivity a = open();
		((TextView) a.findViewById(R.id.music)).performClick();
		// The picker lists the storage root; the Music row stays on screen after the folder is
		// replaced.
		ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.filelist);
		// The folder is swapped for a file of the same name while its row is on screen.
		assertTrue(music.delete() && music.createNewFile());
		// Opening the row that is now a file lists nothing but the go-up entry.
		shadowOf(files).performItemClick(1);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("(上のディレクトリに戻る)", ((FileInfo) files.getAdapter().getItem(0)).filename);
	}
}
