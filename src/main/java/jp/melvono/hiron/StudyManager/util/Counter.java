/*
 * Counts seconds on a single scheduler thread and reports each value to an optional listener.
 * start schedules a tick once per second, pause cancels it while keeping the count, and reset sets
 * the count back to zero. Stopping and resuming therefore continues from the last value.
 */
package jp.melvono.hiron.StudyManager.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//タイマー用のカウンタ
public class Counter {
	   private final ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
	   private ScheduledFuture<?> future = null;

	   private int count = 0;

	   // カウンタの値を取得するためのコールバック
	   public static interface OnCountListener {
	       public void onCount(int i);
	   }

	   private OnCountListener listener;

	   public void setOnCountListener(final OnCountListener l){
	       this.listener = l;
	   }

	   // 実装
	   private final Runnable task = new Runnable() {
	       public void run() {
	           // 画面表示
	           if (listener != null) {
	               // The listener sees the value before it is incremented and runs on the
	               // scheduler thread. A fresh start reports 0 at once, then 1 a second later.
	               listener.onCount(count);
	           }
	           // カウンタアップ（reset と同時に走っても消えないよう同期する）
	           synchronized (Counter.this) {
	               ++count;
	           }
	       }
	   };

	   public void start() {
	       // Scheduling only when no tick is pending keeps repeated start calls from running two
	       // ticks per second.
	       if (future == null) {
               future = ses.scheduleAtFixedRate(task, 0, 1000, TimeUnit.MILLISECONDS);
	       }
	   }

	   public void pause() {
  	       if (future != null) {
	           // Cancelling with true may interrupt a tick in progress. Clearing future lets start
	           // schedule again.
	           future.cancel(true);
	           future = null;
	       }
	   }

	   public synchronized void reset() {
	       count = 0;
	   }

}
