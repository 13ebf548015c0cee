/*
 * Plays short notification and alarm sounds from raw resources unless the ringer is silent or
 * vibrate with no wired headset, and can warn the user about that mode with a toast. Each playback
 * creates its own MediaPlayer, and the shared RELEASE listener frees it when the sound ends.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import jp.melvono.hiron.StudyManager.R;

/**
 * 音の再生のメソッドをまとめる
 */
public class Sound {

	// 鳴り終わったプレーヤーを解放する
	private static final MediaPlayer.OnCompletionListener RELEASE = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * マナーモード中の場合に知らせるメソッド
	 * @param c　コンテキスト
	 */
	public static void soundCheck(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    	// 現在のモードを取得
    	int ringerMode = am.getRingerMode();
    	// A wired headset suppresses the warning even in silent or vibrate mode, matching the
    	// condition under which pon and pinpon still play; normal mode never shows it.
    	if (((ringerMode == AudioManager.RINGER_MODE_SILENT) ||
	        (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) 
	        && !am.isWiredHeadsetOn()) {
	        Toast.makeText(c, c.getString(R.string.silent_mode), Toast.LENGTH_LONG).show();
	    }
	}
	
	/************************************************
	 * とりあえず通知音を再生
	 * @param c
	 */
	public static void pon(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    	// 現在のモードを取得
    	int ringerMode = am.getRingerMode();
    	if (((ringerMode == AudioManager.RINGER_MODE_SILENT) ||
	        (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) 
	        && !am.isWiredHeadsetOn())
	        {return;}
	    MediaPlayer mp = MediaPlayer.create(c, R.raw.pon);
	    // MediaPlayer.create returns null when the player cannot be prepared, in which case
	    // nothing is played.
	    if(mp == null) return;
	    mp.setVolume(1, 1);
	    // The listener is attached before start so the player is released once it finishes; no
	    // reference to it is kept here.
	    mp.setOnCompletionListener(RELEASE);
	    mp.start();
	}
	
	
	/************************************************
	 * とりあえずアラーム音を再生
	 * @param c
	 */
	public static void pinpon(Context c) {
		AudioManager am = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    	// 現在のモードを取得
    	int ringerMode = am.getRingerMode();
    	if (((ringerMode == AudioManager.RINGER_MODE_SILENT) ||
	        (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) 
	        && !am.isWiredHeadsetOn())
	        {return;}
	    MediaPlayer mp = MediaPlayer.create(c, R.raw.pinpon);
	    if(mp == null) return;
	    mp.setVolume(1, 1);
	    mp.setOnCompletionListener(RELEASE);
	    mp.start();
	}	
}
