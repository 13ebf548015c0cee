/*
 * Fetches an integer status from a server on a background thread and keeps it in the default
 * shared preferences under "admob_status". set checks connectivity, stores the context and starts
 * the thread. The thread downloads the whole response and saves its first character as an integer.
 * loadListOrderStatus reads the value back, falling back to 3 when nothing was saved, and every
 * network or parse failure leaves the stored value unchanged.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdMobStatus{
	String get_from = "http://app-server.example/AdMob/StudyManager.html";
	private final String USER_AGENT = "Mozilla/5.0";
	private Context _context;

	/**
	 * On API levels above 9 this replaces the calling thread's StrictMode policy with one that
	 * permits everything, network access included.
	 */
	public AdMobStatus(){
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
	}

	public void set(Context context){
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// With no active, connected network no thread is started, and _context keeps its previous
		// value.
		if (netInfo == null || ! netInfo.isConnected()) {
			return;
		}
		// Kept in a field because the runnable takes no arguments. Setting it before Thread.start
		// makes it visible to the new thread.
		_context = context;

		(new Thread(runnable)).start();
	}

	 private Runnable runnable = new Runnable() {
     public void run() {
				try{
					connectServer(_context);
				}catch(Exception e){

				}
			}
	 };


    private void connectServer(Context context) {
		try {
			URL url =new URL(get_from);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // optional default is GET
            conn.setRequestMethod("GET");
            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            String rtn = null;
            rtn = getResponse(conn); // 通信結果の文字列を格納

            if(rtn != null && rtn.length() != 0){
            	// Only the first character counts: a body of "1abc" saves 1, while a non-digit
            	// first character throws and is swallowed by the catch below.
            	int admob_status = Integer.valueOf(rtn.substring(0,1));
            	saveAdMobStatus(context,admob_status);
                Log.v("APPLOG","saveAdMobStatus:"+admob_status);
            }
        } catch (Exception e) {
        }
    }

 // HttpURLConnectionのレスポンスを取得
    private String getResponse(HttpURLConnection conn){
    	// Reads char by char until end of stream. Returns null if opening or reading fails, which
    	// connectServer treats as no answer.
    	StringBuffer result = new StringBuffer();
    	String rtn = null;
    	InputStream content = null;

    	try {
    		content = conn.getInputStream();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(content,"UTF-8"));
            int readint;

            while((readint = buffer.read()) >= 0)
            	result.append((char)readint); // StringBufferに文字を追加していく

            rtn = result.toString(); // 文字列として格納
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
        return rtn;
    }

//共通処理
	public static void saveAdMobStatus(Context context,int admob_status){

        // commit writes synchronously and blocks until the value is stored.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("admob_status", admob_status);
        editor.commit();
	}

	public static int loadListOrderStatus(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 3 until saveAdMobStatus has stored a value.
        return preferences.getInt("admob_status", 3);
	}
}
