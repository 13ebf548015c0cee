/*
 * Reports whether external storage is mounted read-write; otherwise it shows a long toast naming
 * the storage state and returns false.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/**
 * SDカードのチェック（書き込み・読み込み）
 */
public class SDCheck {

	/**
	 * SDカードのチェック（trueは読み書きＯＫ、falseは出力なし）
	 */
	public boolean check(Context con) {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as usable; a read-only card is reported and treated as
		// unavailable.
		if(state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
			return true;
		} else if(state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Toast.makeText(con, "SDカードが装着されていますが、読み取り専用・書き込み不可です", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
			Toast.makeText(con, "SDカードが装着されていません", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
			Toast.makeText(con, "SDカードが装着されていますが、USBストレージとしてPCなどにマウント中です", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
			Toast.makeText(con, "SDカードのアンマウントをする前に、取り外しました", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
			Toast.makeText(con, "SDカードのチェック中です", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
			Toast.makeText(con, "SDカードは装着されていますが、サポートされていないファイルシステムを利用しています", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
			Toast.makeText(con, "SDカードは装着されていますが、マウントすることができません", Toast.LENGTH_LONG).show();
		} else if(state.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
			Toast.makeText(con, "SDカードは存在していますが、マウントすることができません", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(con, "SDカードは利用不可能です", Toast.LENGTH_LONG).show();
		}
		// Every branch except the first reaches here after showing exactly one toast.
		return false;
	}

}
