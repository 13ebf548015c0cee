/*
 * Plays a fixed vibration pattern when a timer ends, but only when the vibration preference is on
 * and the system vibrator service is available.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.os.Vibrator;

public class Vibragtor {
    private Vibrator vibrator = null;
    private Context con = null;

    public Vibragtor(Context c) {
    	con = c;
        vibrator = (Vibrator)c.getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    // タイマー終了時の振動パターン
    public void vibrate() {
    	if (MyPref.loadVibrator(con)) {
    		if (vibrator != null) {
    			// Even indices are pauses and odd indices are buzzes, in ms: three groups of three
    			// 50 ms pulses, then a final 1500 ms buzz. -1 means no repeat.
    			long[] pattern = {0, 50, 500, 50, 500, 50, 1000, 50, 500, 50, 500, 50, 1000, 50, 500, 50, 500, 50, 1000, 1500};
    			
    			vibrator.vibrate(pattern, -1);
    		}
    	}
    }
}
