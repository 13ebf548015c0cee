/*
 * Runs version checks at startup against a "VersionCode" value in default preferences. When the
 * installed version code is higher, it stores the new code first. A missing or non-positive stored
 * code is treated as a first launch: it shows an introduction dialog, calls MyPref.setRestore and
 * returns. Otherwise it runs the database update and, for stored codes below 216, the term table
 * check, returning without a backup. Unchanged versions and upgrades from 216 or later end with
 * MyPref.setBackup. Returns false only when package info cannot be read.
 */
package jp.melvono.hiron.StudyManager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.IOException;

import jp.melvono.hiron.StudyManager.HelpActivity;
import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.database.DBVersionDataSource;
import jp.melvono.hiron.StudyManager.database.TermDataSource;

public class VersionUp {

	public Boolean checkVersionUp(Context con) {
        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(con);
        int code = defaultPref.getInt("VersionCode", -1);
        PackageInfo packageInfo = null;
		try {
			packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        if (packageInfo != null) {
        	if (packageInfo.versionCode > code) {
        		SharedPreferences.Editor editor = defaultPref.edit();
        		// The new code is saved before the database update, so addDB's failure path can
        		// write the old code back and the next launch retries.
        		editor.putInt("VersionCode", packageInfo.versionCode);
        		editor.commit();
        		
        		// -1 is the default used when no code has been stored yet.
        		if (code <= 0) {
        			// 初回起動
        			showIntroduction(con);
        			MyPref pref = new MyPref();
        			pref.setRestore(con);
        			return true;
        		}
        		addDB(con, code);
        		
        		// Upgrades from codes below 216 also get the term table check and return without
        		// calling setBackup.
        		if (code < 216) {
        			addAimTable(con);
           			return true;
        		}
        	}
        	MyPref.setBackup(con);
        	return true;
        }
        return false;
	}
	
	private void showVersionUpMsg(Context con) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(con, R.style.DialogCustomTheme);
		dialog.setTitle("更新のお知らせ");
		dialog.setMessage("ウィジェットにタイマー／ストップウォッチを表示できるようにしました。\n" +
		"これに伴いタイマー／ストップウォッチ起動・休止の動作に仕様変更があります。詳細は更新情報をご覧ください。");
		dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.create().show();
	}
	
	private void showIntroduction(final Context con) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(con, R.style.DialogCustomTheme);
		dialog.setTitle("最初に");
		dialog.setMessage("メニューより「使用方法」をご覧ください。");
		dialog.setPositiveButton("今すぐ見る", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(con, HelpActivity.class);
	        	// The context must be an Activity, or this cast fails when the button is pressed.
	        	Activity act = (Activity)con;
	        	act.startActivity(intent);
			}
		});
		dialog.setNegativeButton("今は見ない", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.create().show();
	}
	
	
	/**
	 * Runs DBVersionDataSource.updateDB. On an IOException it restores the previous version code.
	 */
	private void addDB(Context con, int code) {
        DBVersionDataSource dbvds = new DBVersionDataSource(con);
        dbvds.open();
        try {
        	dbvds.updateDB();
        }
        catch (IOException ex) {
        	// 更新できなかったので元のバージョンコードに戻し、次回起動時にやり直す
        	PreferenceManager.getDefaultSharedPreferences(con).edit().putInt("VersionCode", code).commit();
        }
        dbvds.close();
	}
	
	/**
	 * Opens TermDataSource just long enough to run its existcheck.
	 */
	private void addAimTable(Context con) {
        TermDataSource tds = new TermDataSource(con);
        tds.open();
        tds.existcheck();
        tds.close();
	}
	
}
