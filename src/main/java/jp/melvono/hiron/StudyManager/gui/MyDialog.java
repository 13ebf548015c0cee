/*
 * Wraps one AlertDialog and forwards show, dismiss and the show listener to it.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;

//AlertDialogを包み、リスト選択などから閉じられるようにする
public class MyDialog {

	/**
	 * Adds nothing to DialogInterface.OnShowListener; it lets callers pass the listener as this
	 * class's own type.
	 */
	public interface OnShowListener extends DialogInterface.OnShowListener {
	}

	private final AlertDialog dialog;

	public MyDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	//表示された後に呼ばれる（show()より前に設定する）
	public void setOnShowListener(OnShowListener listener) {
		dialog.setOnShowListener(listener);
	}
}
