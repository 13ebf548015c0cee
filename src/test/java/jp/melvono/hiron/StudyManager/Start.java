/*
 * Launches the week calendar screen under Robolectric with native graphics, lets pending
 * main-looper work run, then prints the screen's texts and draws the window into a PNG whose path
 * it prints. print walks the view tree depth first and prints each visible, non-empty TextView.
 * screenshot sizes its bitmap from the decor view's current width and height, so it needs the
 * layout pass that setup() brings about.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its launcher would, prints the texts on its screen and writes a picture of
 * it to target/start.png. Not part of the test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		// Runs work posted while the activity was created, so the printed texts and the picture
		// include it.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(root);
		System.out.println("== wrote " + screenshot(activity, "target/start.png"));
	}

	static void print(View v) {
		// A hidden or gone view ends the walk for its whole subtree, so no text inside it is
		// printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	static String screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the decor view includes the status area and every child, not only the content
		// view.
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return path;
	}
}
