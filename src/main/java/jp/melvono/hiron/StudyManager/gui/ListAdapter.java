/*
 * Hands its arguments straight to SimpleAdapter, which puts each row map's value under from[i]
 * into the view with id to[i].
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

//掲示板一覧（行の各キーを行レイアウトのTextViewへ）
public class ListAdapter extends SimpleAdapter {

	public ListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
