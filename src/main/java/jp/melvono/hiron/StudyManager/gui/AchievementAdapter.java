/*
 * Extends SimpleAdapter, which fills the four time columns from each row map; getView then fills
 * the rest. The rest is the subject name and color, the row and period headings, an optional extra
 * heading, and a remaining-time and percent pair for each of day, week, month and whole period.
 * Each row map is read by fixed string keys, and the three parallel arrays must keep the same
 * order.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.melvono.hiron.StudyManager.ColorResource;
import jp.melvono.hiron.StudyManager.R;

//達成度のリスト（科目ごとと全体の行）
public class AchievementAdapter extends SimpleAdapter {
	private static final String[] TIMES = { "day", "week", "month", "total" };
	private static final int[] TIME_IDS = { R.id.day, R.id.week, R.id.month, R.id.total };
	private static final String[] REMAINS = { "daily_time", "weekly_time", "monthly_time", "totaly_time" };
	private static final int[] REMAIN_IDS = { R.id.daily_time, R.id.weekly_time, R.id.monthly_time, R.id.totaly_time };
	private static final String[] RATES = { "daily_achievement", "weekly_achievement", "monthly_achievement", "totaly_achievement" };
	private static final int[] RATE_IDS = { R.id.daily_achievement, R.id.weekly_achievement, R.id.monthly_achievement, R.id.totaly_achievement };
	List<Map<String, String>> listData;

	public AchievementAdapter(Context c, List<Map<String, String>> data) {
		super(c, data, R.layout.achievelist_row, TIMES, TIME_IDS);
		listData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> data = listData.get(position);
		View result = super.getView(position, convertView, parent);

		//科目名と色（全体の行は色なし）
		TextView subject = (TextView) result.findViewById(R.id.subject);
		subject.setText(data.get("subject"));
		// A missing color key counts as -1, which is the no-color style.
		int color = data.get("color") == null ? -1 : Integer.parseInt(data.get("color"));
		if (color >= 0) {
			subject.setBackgroundResource(ColorResource.getDrawable(color));
			subject.setTextColor(ColorResource.getTextColor(color));
		} else {
			subject.setBackgroundResource(0);
			// Rows without a color get the default background and orange-red text.
			subject.setTextColor(Color.rgb(255, 69, 0));
		}

		//"時間,全期間" → 行の見出しと期間の列見出し
		String[] titles = data.get("subject_title").split(",");
		((TextView) result.findViewById(R.id.time_title)).setText(titles[0]);
		((TextView) result.findViewById(R.id.period_title)).setText(titles[1] + "\n(時間)");

		TextView madeato = (TextView) result.findViewById(R.id.madeato_title);
		madeato.setText(data.get("madeato_title"));
		// The extra heading is hidden when its key is absent.
		madeato.setVisibility(data.get("madeato_title") == null ? View.GONE : View.VISIBLE);

		//目標のない列は残りと達成度を空欄にする
		for (int i = 0; i < RATES.length; i++) {
			String rate = data.get(RATES[i]);
			TextView remain = (TextView) result.findViewById(REMAIN_IDS[i]);
			TextView achievement = (TextView) result.findViewById(RATE_IDS[i]);
			if (rate == null || rate.length() == 0) {
				remain.setText("");
				achievement.setText("");
			} else {
				String time = data.get(REMAINS[i]);
				remain.setText(Float.parseFloat(time) <= 0 ? "達成" : time);
				achievement.setText(rate + "%");
			}
		}
		return result;
	}
}
