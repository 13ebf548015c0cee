/*
 * Lists widget messages, each row showing a message's target text and its date formatted by
 * DateTimeDBFormat. Rows use the plan row layout and reuse its start and date text views.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;

//ウィジェットのメッセージ
public class WidgetListAdapter extends ArrayAdapter<WidgetMsg> {

	public WidgetListAdapter(Context context,List<WidgetMsg> objects) {
		super(context, R.layout.list_row_line, objects);
	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Inflated only when there is no recycled row; both texts are set on every call,
				// so no stale values remain.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_plan,null);
			}

			WidgetMsg item = getItem(position);
			TextView name = (TextView)convertView.findViewById(R.id.start);
			name.setText(item.getTarget());

			// Only one date is shown per message, with no range.
			String date = DateTimeDBFormat.getSimpleDate(item.getDate());

			TextView sub = (TextView)convertView.findViewById(R.id.date);
			sub.setText(date);

       return convertView;

   }
}
