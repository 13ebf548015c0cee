package jp.melvono.hiron.StudyManager.util;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: the ad networks are not rebuilt, so no ad is shown and the
 * container stays empty.
 */
public class MyAdMob {
	public void show(Activity activity, LinearLayout layout) {
	}

	public void show_admob(Activity activity, LinearLayout layout) {
	}

	public void show_imobile(Activity activity, LinearLayout layout) {
	}

	public void destroy() {
	}
}
