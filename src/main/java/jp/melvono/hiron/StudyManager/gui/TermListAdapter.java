/*
 * Shows the study plan list, one Term per row, with its name on top and its date span below. Dates
 * are turned into short text by DateTimeDBFormat.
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
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;

//学習計画一覧
public class TermListAdapter extends ArrayAdapter<Term> {

	public TermListAdapter(Context context, List<Term> objects) {
		super(context, R.layout.list_row_plan, objects);
	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Inflated only when no recycled row is supplied; both texts are rewritten on
				// every call.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_plan,null);
			}

			Term item = getItem(position);
			TextView name = (TextView)convertView.findViewById(R.id.start);
			name.setText(item.getName());

			String date = DateTimeDBFormat.getSimpleDate(item.getStart());
			// A term whose start equals its end shows one date. Otherwise the two dates are joined
			// by a wave dash, as in "start〜end".
			if(item.getStart() != item.getEnd()){
				date = date + "\u301c" + DateTimeDBFormat.getSimpleDate(item.getEnd());
			}
			TextView sub = (TextView)convertView.findViewById(R.id.date);
			sub.setText(date);

       return convertView;

   }
}
