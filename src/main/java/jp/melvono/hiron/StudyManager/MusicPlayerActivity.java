/*
 * Starts or stops music from an intent, then finishes at once without showing any screen. Action 1
 * plays the saved path under external storage, or plays a short sound when no path is saved. Any
 * other action stops the current music.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import jp.melvono.hiron.StudyManager.util.Music;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.Sound;

public class MusicPlayerActivity extends Activity {
	
	/**
	 * This field is static so the player outlives each short-lived instance, and a later launch
	 * can stop it.
	 */
	static Music music = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int action = intent.getIntExtra("action", -1);
		if (action == 1) {
			String path = MyPref.loadMusicPath(this);
			if (path != null && path.length() > 0) {
				path = Environment.getExternalStorageDirectory().getPath() + path;
				if (music != null) {
					music.stop();
				}
				music = new Music(path);
				music.start();
			} else {
				Sound.pon(this);
			}
		} else {
			if (music != null) {
				music.stop();
			}
		}
		finish();
	}
	
}
