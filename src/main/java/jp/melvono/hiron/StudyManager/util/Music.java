/*
 * Prepares a looping MediaPlayer synchronously in the constructor; if preparing fails the player
 * is null, and start and stop do nothing.
 */
package jp.melvono.hiron.StudyManager.util;

import android.media.MediaPlayer;

/**
 * アラームの音楽ファイルを stop() まで繰り返し再生する。読めないファイルでは何もしない。
 */
public class Music {
	private MediaPlayer player;

	public Music(String path) {
		try {
			player = new MediaPlayer();
			player.setDataSource(path);
			player.setLooping(true);
			player.prepare();
		} catch (Exception e) {
			player = null;
		}
	}

	public void start() {
		if (player != null) {
			player.start();
		}
	}

	public void stop() {
		if (player != null) {
			player.stop();
			player.release();
			// After stop the player is null, so later start calls do nothing.
			player = null;
		}
	}
}
