/*
 * A horizontal row holding an optional heading and a NumberPicker that shows two-digit values.
 * Callers set the range and value, read the value back with getVal, and register one listener that
 * hears only the user turning the wheel.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

//時刻ダイアログの数値ピッカー（見出し＋NumberPicker）
public class CustomTimePicker extends LinearLayout {

	//ユーザーが値を回したときに呼ばれる
	public interface OnTimeChangedListener {
		void onTimeChanged(CustomTimePicker picker, int newVal);
	}

	private final TextView title;
	private final NumberPicker picker;
	/**
	 * Null until setOnChangeListener is called; the value-change callback checks it, so a picker
	 * with no listener just ignores turns.
	 */
	private OnTimeChangedListener listener = null;

	public CustomTimePicker(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		//見出し（setTitleされるまで非表示）
		title = new TextView(context);
		title.setVisibility(View.GONE);
		addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		picker = new NumberPicker(context);
		//キーボード表示を無効にする
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		//setValueでは呼ばれず、ユーザーの操作でだけ呼ばれる
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker p, int oldVal, int newVal) {
				if (listener != null) {
					listener.onTimeChanged(CustomTimePicker.this, newVal);
				}
			}
		});
		addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(String text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
	}

	//表示は2桁（00〜）。今の値が範囲外なら範囲内に収まる
	public void setRange(int min, int max) {
		//表示文字列の数と範囲を合わせるため、いったん外してから設定する
		picker.setDisplayedValues(null);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// One label per value in min..max; for example setRange(0, 59) makes 60 labels "00" to
		// "59", and setRange(5, 7) makes "05", "06", "07".
		String[] values = new String[max - min + 1];
		for (int i = 0; i < values.length; i++) {
			// Locale.US keeps ASCII digits whatever the device locale is.
			values[i] = String.format(Locale.US, "%02d", min + i);
		}
		picker.setDisplayedValues(values);
	}

	public void setValue(int value) {
		picker.setValue(value);
	}

	public int getVal() {
		return picker.getValue();
	}

	public void setOnChangeListener(OnTimeChangedListener l) {
		// Replaces any earlier listener; passing null stops the callbacks.
		listener = l;
	}
}
