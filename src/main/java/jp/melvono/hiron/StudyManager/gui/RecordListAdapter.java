/*
 * Builds each row of the matching study-record list. SimpleAdapter binds the five text columns
 * from a row map, and getView then adds what plain binding cannot: it looks up the row's subject
 * in the database for its name and colour, and draws one star image per rating point. Rows are
 * recycled, so every visibility, background and star set is reset before it is set again.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.StudyManager.ColorResource;
import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;

//勉強記録の「一致する記録」リスト
public class RecordListAdapter extends SimpleAdapter {
	/**
	 * Holds the same list handed to super, so a position indexes the same map here as in
	 * SimpleAdapter. A map may also carry subject_id and rating, which are not bound
	 * automatically.
	 */
	List<Map<String,String>> listData = new ArrayList<Map<String,String>>();
	private Context _con;

    /**
     * Each key in the string array fills the view at the same index of the id array, e.g. "date"
     * goes to R.id.date.
     */
    public RecordListAdapter(Context c, List<Map<String,String>> data) {
    	super(
    		c ,data, R.layout.record_list_row,  new String[] { "time_id","date", "time" ,"total_time","memo" },
            new int[] {
            		R.id.time_id,R.id.date, R.id.time, R.id.total_time, R.id.memo});
    	_con = c;
        listData = data;

    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        Map<String,String> data = listData.get(position);
        // Lets SimpleAdapter reuse or inflate the row and fill the five bound texts before the
        // extra views are adjusted.
        View result = super.getView(position, convertView, parent);

        //科目部
        String subject_id = data.get("subject_id");
        // Rows without a subject hide the subject label. Otherwise the id must be a decimal
        // integer, or Integer.valueOf throws.
        if(subject_id ==null){
            TextView subj = (TextView)result.findViewById(R.id.subject);
        	subj.setVisibility(View.GONE);
        }else{
        	//科目取得
            SubjectDataSource da = new SubjectDataSource(_con);
            // The data source is opened and closed for each row drawn, so every row shown costs
            // one database lookup.
            da.open();
            Subject subj_rec =da.getSubjectInfo(Integer.valueOf(subject_id));
            da.close();

            //背景色（再利用された行の表示と背景は戻す）
            TextView subj = (TextView)result.findViewById(R.id.subject);
            subj.setVisibility(View.VISIBLE);
            subj.setText(subj_rec.getName());
            int color= subj_rec.getColor();
            // Clears any drawable left from a recycled row. A negative colour then sets no
            // drawable, so the label has no background and gets 16sp text instead.
            subj.setBackgroundResource(0);
            if(color>=0)subj.setBackgroundResource(ColorResource.getDrawable(color));
            else subj.setTextSize(16);

            //文字色
            switch (color) {
  				case 0: 	subj.setTextColor(Color.WHITE);	break;
     	       	case 6:     subj.setTextColor(Color.WHITE);	break;
     	       	case 7:     subj.setTextColor(Color.WHITE);	break;
     	       	case 8:     subj.setTextColor(Color.WHITE);	break;
     	       	case 18:    subj.setTextColor(Color.WHITE);	break;
             	case 14: 	subj.setTextColor(Color.WHITE);	break;
				case 15:	subj.setTextColor(Color.WHITE);	break;
				case 16:	subj.setTextColor(Color.WHITE);	break;
    		    default: 	subj.setTextColor(Color.BLACK);	break;
            }
            subj.setGravity(Gravity.LEFT);
            subj.setPadding(6, 2, 6, 2);
        }

        //評価の☆を描画
    	String rating =data.get("rating");
    	// Shows the memo and empties the star row first, since a recycled view may hold a hidden
    	// memo or stars from another record.
    	result.findViewById(R.id.memo).setVisibility(View.VISIBLE);
    	((LinearLayout)result.findViewById(R.id.rating)).removeAllViews();
    	// Stars are laid out when there is a non-empty memo or any rating. A row with neither
    	// hides its memo.
    	if( !(data.get("memo") == null || data.get("memo").length() == 0) || rating !=null){
			// The adapter's Context must be an Activity, or the cast below throws
			// ClassCastException.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity)_con).getWindowManager().getDefaultDisplay().getMetrics(dm);

    		LinearLayout ratting = (LinearLayout)result.findViewById(R.id.rating);
    		// Sizes are dp scaled by density. At density 2.0 the star row is 210 px wide, with 30
    		// px left padding and 12 px top and bottom padding.
    		LinearLayout.LayoutParams rat_param = new LinearLayout.LayoutParams((int)(105*dm.density),LinearLayout.LayoutParams.WRAP_CONTENT);
    		ratting.setLayoutParams(rat_param);
    		ratting.setPadding((int)(15*dm.density), (int)(6*dm.density), 0, (int)(6*dm.density));
    		ratting.removeAllViews();

    		if(rating!= null){
    			// The rating string is the star count: "3" adds three 15dp star images, and zero
    			// or a negative count adds none.
    			int rating_num = Integer.valueOf(rating);

    			LinearLayout.LayoutParams img_param = new LinearLayout.LayoutParams((int)(15*dm.density),(int)(15*dm.density));
    			for(int i=0;i<rating_num;i++){
    				ImageView image = new ImageView(_con);
    				image.setImageResource(R.drawable.star);
    				ratting.addView(image,img_param);
    			}
    		}
    	}else{
    		TextView memo = (TextView)result.findViewById(R.id.memo);
    		memo.setVisibility(View.GONE);
    	}
        return result;
    }
}
