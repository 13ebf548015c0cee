/*
 * Saves an edited plan record through TimeDataSource. A negative id, or an id with no stored
 * record, creates a new plan. A stored one-day plan is overwritten in place. For a stored
 * multi-day plan, the old start may be moved to the day after the new start. The new plan then
 * replaces the old one only when the old span is at most five days and MyWeek.existPlan returns
 * false; otherwise the adjusted old plan is saved and the new one is inserted as a separate
 * record.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;

import java.util.Calendar;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;

public class UpdatePlan {
	public void updatePlan(Context con, Time time, long id) {
		TimeDataSource ds = new TimeDataSource(con);
		ds.open();
		if (id < 0) {
			ds.createPlan(time);
		}
		else {
			Time old = ds.getTime(id);
			if (old != null) {
				// Dates are yyyyMMdd integers, so equal start and end means a one-day plan.
				if (old.getStartDate() == old.getEndDate()) {
					time.setId(id);
					ds.updatePlan(time);
				}
				else {
					// 新しい開始日の翌日が既存の開始日より後なら既存の開始日をそこへずらす
					Calendar cal = Calendar.getInstance();
					// Only an eight-digit start date is parsed. Adding one day lets Calendar roll
					// over months and years, so day 31 of a month becomes day 01 of the next.
					if (String.valueOf(time.getStartDate()).length() == 8) {
						cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(time.getStartDate()).substring(0, 4)));
						cal.set(Calendar.MONTH, Integer.parseInt(String.valueOf(time.getStartDate()).substring(4, 6)) - 1);
						cal.set(Calendar.DATE, Integer.parseInt(String.valueOf(time.getStartDate()).substring(6, 8)));
						cal.add(Calendar.DATE, 1);
						String nextDay = String.format("%1$04d", cal.get(Calendar.YEAR))
								+ String.format("%1$02d", cal.get(Calendar.MONTH) + 1) 
								+ String.format("%1$02d", cal.get(Calendar.DATE));
						if (Integer.parseInt(nextDay) > old.getStartDate()) {
							old.setStartDate(Integer.parseInt(nextDay));
						}
					}
					// 開始日
					Calendar sc = Calendar.getInstance();
					sc.set(Calendar.YEAR, Integer.parseInt(String.valueOf(old.getStartDate()).substring(0, 4)));
					sc.set(Calendar.MONTH, Integer.parseInt(String.valueOf(old.getStartDate()).substring(4, 6)) - 1);
					sc.set(Calendar.DATE, Integer.parseInt(String.valueOf(old.getStartDate()).substring(6, 8)));
					// 終了日
					Calendar ec = Calendar.getInstance();
					ec.set(Calendar.YEAR, Integer.parseInt(String.valueOf(old.getEndDate()).substring(0, 4)));
					ec.set(Calendar.MONTH, Integer.parseInt(String.valueOf(old.getEndDate()).substring(4, 6)) - 1);
					ec.set(Calendar.DATE, Integer.parseInt(String.valueOf(old.getEndDate()).substring(6, 8)));
					// 開始日と終了日の「自分の暦の週」を取得
					int startMyCalendarWeek = MyWeek.getMyCalendarWeek(sc) + 1;
					int endMyCalendarWeek = MyWeek.getMyCalendarWeek(ec) + 1;
					// 開始日と終了日の日数差
					long endMillis = ec.getTime().getTime();
					long startMillis = sc.getTime().getTime();
					// Integer division by one day's milliseconds drops any remainder. For example,
					// a start on day 10 and an end on day 15 gives 5.
					long dayCount = (endMillis - startMillis) / (1000 * 60 * 60 * 24);
					boolean fit = false;
					if (dayCount <= 5) {
						if (MyWeek.existPlan(old.getWeek(), startMyCalendarWeek, endMyCalendarWeek) == false) {
							fit = true;
						}
					}
					if (fit) {
						time.setId(old.getId());
						ds.updatePlan(time);
					}
					else {
						// The old record is saved with its possibly moved start date before the
						// new plan is inserted.
						ds.updatePlan(old);
						ds.createPlan(time);
					}
				}	
			}
			else {
				ds.createPlan(time);
			}
		}
		ds.close();
	}
}
