/*
 * Robolectric tests for the bulletin board screen reached from the calendar menu, each run against
 * a BBSServer that is started before the test and stopped after it. Helpers open a menu item, fill
 * in and submit the post dialog, and read a row's text. The tests check newest-first ordering,
 * paging by ten, refusal of empty fields, and the first-start intro and help screen.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.melvono.hiron.StudyManager.util.BBS;
import jp.melvono.hiron.StudyManager.util.MyPref;
import standin.BBSServer;

@RunWith(RobolectricTestRunner.class)
public class BBSTest {
	/**
	 * A new server is made for each test; its posts list shows what reached it and can be seeded
	 * beforehand.
	 */
	BBSServer server;

	@Before
	public void startServer() throws Exception {
		server = new BBSServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// 主画面のメニューから項目を選ぶ
	static Intent menu(WeekCalendarActivity main, int id, String title) {
		// The menu is built through onCreateOptionsMenu, so the item and its title come from the
		// activity; the returned intent is the next activity it started, or null.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertEquals(title, item.getTitle());
		main.onOptionsItemSelected(item);
		return shadowOf(main).getNextStartedActivity();
	}

	// 「掲示板へ書き込む」を押し、空でない欄だけ入力して「書き込む」を押す
	static Dialog post(BBSActivity bbs, String user, String title, String message) {
		// The first child of the list's parent is the button that opens the post dialog.
		ViewGroup root = (ViewGroup) bbs.findViewById(R.id.list).getParent();
		root.getChildAt(0).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (user != null)
			((EditText) dialog.findViewById(R.id.user)).setText(user);
		((EditText) dialog.findViewById(R.id.title)).setText(title);
		((EditText) dialog.findViewById(R.id.message)).setText(message);
		dialog.findViewById(R.id.insert).performClick();
		// Runs the work queued on the main thread so the caller sees the dialog's state after the
		// insert.
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	/**
	 * Text of the TextView with this id in visible row i of the list.
	 */
	static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void postsFromTheMenuShowNewestFirst() throws Exception {
		WeekCalendarActivity main = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		Intent intent = menu(main, R.id.menu_bbs, "掲示板");
		assertEquals(BBSActivity.class.getName(), intent.getComponent().getClassName());
		BBSActivity bbs = Robolectric.buildActivity(BBSActivity.class, intent).setup().get();

		// A closed dialog means the post was accepted.
		assertFalse(post(bbs, "たろう", "はじめまして", "英語を毎日30分").isShowing());
		// 名前は保存され、次の書き込みに入っている
		post(bbs, null, "二回目", "数学\n問題集を1冊");

		ListView list = (ListView) bbs.findViewById(R.id.list);
		assertEquals("二回目", row(list, 0, R.id.title));
		assertEquals("たろう", row(list, 0, R.id.user));
		assertEquals("数学\n問題集を1冊", row(list, 0, R.id.message).trim());
		assertEquals("はじめまして", row(list, 1, R.id.title));
		// Exactly the two posts reached the server.
		assertEquals(2, server.posts.size());
	}

	@Test
	public void moreThanTenLoadPageByPage() throws Exception {
		for (int i = 1; i <= 12; i++)
			server.posts.add(new String[] { "2024-04-01 10:00:00", "user", "題" + i, "本文" + i });
		BBSActivity bbs = Robolectric.buildActivity(BBSActivity.class).setup().get();
		ListView list = (ListView) bbs.findViewById(R.id.list);
		// Only ten of the twelve posts arrive at first, newest first.
		assertEquals(10, bbs.posts.size());
		assertEquals("題12", bbs.posts.get(0).get("title"));

		// 最後まで送ると次の10件を読み込む
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		// Waits for the background load, then idles so its result reaches the list.
		bbs.mTask.get();
		ShadowLooper.idleMainLooper();
		assertEquals(12, bbs.posts.size());
		assertEquals("題1", bbs.posts.get(11).get("title"));

		// 空の応答で読み込み中の行を消す
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		bbs.mTask.get();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getFooterViewsCount());
		assertEquals(12, bbs.posts.size());
	}

	@Test
	public void emptyFieldsAreNotPosted() {
		BBSActivity bbs = Robolectric.buildActivity(BBSActivity.class).setup().get();
		// Each blank field keeps the dialog open and names that field in a toast.
		assertTrue(post(bbs, "", "題", "本文").isShowing());
		assertEquals("お名前を入力してください", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(post(bbs, "名前", "", "本文").isShowing());
		assertEquals("タイトルを入力してください", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		assertTrue(post(bbs, "名前", "題", "").isShowing());
		assertEquals("内容を入力してください", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.posts.size());
		// The name is not saved either when nothing is posted.
		assertEquals("", MyPref.loadUser(bbs));
	}

	@Test
	public void refusedInsertShowsTheServersReason() {
		// Called directly with an empty title, insert returns -1 and leaves this toast.
		assertEquals(-1, new BBS().insert(RuntimeEnvironment.getApplication(), "名前", "", "本文"));
		assertEquals("書き込めませんでした", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstStartShowsIntroOnceAndHelpOpens() {
		WeekCalendarActivity main = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最初に", shadowOf(intro).getTitle());
		// The intro's positive button opens HelpActivity.
		intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		Robolectric.buildActivity(WeekCalendarActivity.class).setup();
		// A second launch shows no new alert, so the latest one is still the first intro.
		assertSame(intro, ShadowAlertDialog.getLatestAlertDialog());

		help = menu(main, R.id.menu_help, "使用方法");
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The help text is the first child of the first child of the AdMob view's parent.
		View text = ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.AdMob).getParent()).getChildAt(0)).getChildAt(0);
		assertTrue(((TextView) text).getText().toString().startsWith("使用方法"));
	}
}
