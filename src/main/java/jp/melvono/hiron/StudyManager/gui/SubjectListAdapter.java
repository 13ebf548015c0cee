/*
 * Renders the subject list, one row per Subject. Each row shows the name on a background drawn
 * from the subject's colour index and, when asked, its daily, weekly, monthly and total targets. A
 * row is inflated only when no recycled view is given, so every field is set again on each call.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.StudyManager.ColorResource;
import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.database.Subject;

//設定>科目一覧
public class SubjectListAdapter extends ArrayAdapter<Subject> {
	private int mSelectedItem = -1;
	/**
	 * Unboxed in getView, so it must not be null.
	 */
	Boolean _show_target = false;

	public SubjectListAdapter(Context context, List<Subject> objects,Boolean show_target) {
		super(context, R.layout.list_row_subject, objects);
		_show_target = show_target;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_subject,null);
		}

		Subject item = getItem(position);

		//科目の名前
		TextView name = (TextView)convertView.findViewById(R.id.list_row_name);
		name.setText(item.getName());
		//科目の色（再利用された行の背景は戻す）
		int color= item.getColor();
		// Drops a recycled row's drawable first; a negative colour then leaves the name without a
		// background.
		name.setBackgroundResource(0);
		if(color>=0)name.setBackgroundResource(ColorResource.getDrawable(color));

		//文字色
		switch (color) {
			case 0: 	name.setTextColor(Color.WHITE);	break;
 	       case 6:     name.setTextColor(Color.WHITE);	break;
 	       case 7:     name.setTextColor(Color.WHITE);	break;
 	       case 8:     name.setTextColor(Color.WHITE);	break;
 	       case 18:    name.setTextColor(Color.WHITE);	break;
         	case 14: 	name.setTextColor(Color.WHITE);	break;
			case 15:	name.setTextColor(Color.WHITE);	break;
			case 16:	name.setTextColor(Color.WHITE);	break;
		    default: 	name.setTextColor(Color.BLACK);	break;
        }

		if(_show_target){
			//目標
			TextView target = (TextView)convertView.findViewById(R.id.list_row_target);
			float dayly_aim=item.getDaylyAim();
			float weekly_aim=item.getWeeklyAim();
			int monthly_aim=item.getMonthlyAim();
			int totaly_aim=item.getTotalyAim();
			// Targets are shown if any is positive, e.g. 1.5, 10, 40 and 0 give "1.5/10.0/40/0".
			// Otherwise the text is cleared so a recycled row shows nothing. The decimal separator
			// follows the default locale.
			if(dayly_aim>0 || weekly_aim>0 || monthly_aim>0 || totaly_aim>0){
				target.setText(String.format("%.1f/%.1f/%d/%d",dayly_aim,weekly_aim,monthly_aim,totaly_aim));
			}else{
				target.setText("");
			}
		}

		return convertView;

   }
	/**
	 * Records the chosen position and asks the list to redraw its rows.
	 */
	public void select(int position){
		mSelectedItem = position;
		notifyDataSetChanged();
	}
}
