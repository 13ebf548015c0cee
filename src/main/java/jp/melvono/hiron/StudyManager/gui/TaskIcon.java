/*
 * Puts a single subject label into the given layout, replacing whatever the layout held. The label
 * shows the text followed by a down triangle and takes its background drawable and text colour
 * from the colour index. It is returned so the caller can attach listeners or change it further.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.melvono.hiron.StudyManager.ColorResource;

//タイマー画面の科目アイコンの描画
public class TaskIcon {

	public TextView add(Context context,LinearLayout layout,String text,int color){
	      // Emptying the layout first leaves exactly one label in it after each call.
	      layout.removeAllViews();

		    TextView task = new TextView(context);
		    task.setTextSize(18);
		    task.setText(text
		    				+" \u25BC" //▼
		    	);//タスク名

		    // A negative colour leaves the default background. Indices 0, 6, 7, 8, 14, 15, 16 and
		    // 18 get white text, all others black.
		    if(color>=0)task.setBackgroundResource(ColorResource.getDrawable(color));
		    switch (color) {
				case 0: 	task.setTextColor(Color.WHITE);	break;
       	       case 6:     task.setTextColor(Color.WHITE);	break;
       	       case 7:     task.setTextColor(Color.WHITE);	break;
       	       case 8:     task.setTextColor(Color.WHITE);	break;
       	       case 18:    task.setTextColor(Color.WHITE);	break;
               	case 14: 	task.setTextColor(Color.WHITE);	break;
				case 15:	task.setTextColor(Color.WHITE);	break;
				case 16:	task.setTextColor(Color.WHITE);	break;
      	        default: 	task.setTextColor(Color.BLACK);	break;
		    }
		    task.setGravity(Gravity.LEFT | Gravity.TOP); //左上に表示
		    // Padding and margins are raw pixels, not scaled by density; the text size of 18 is in
		    // sp.
		    task.setPadding(8, 0, 8, 0);
		    task.setSingleLine(false);
	        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        param.setMargins(5, 0, 20, 0);
	        layout.addView(task,param);

	        return task;
    }

}
