/*
 * Talks to a post server: list pulls a page of posts and insert sends a new one, both through
 * HttpURLConnection on the caller's thread. Posts arrive as tab-terminated chunks whose fields are
 * separated by newlines. ExtensionBufferedReader splits the stream into those chunks, and list
 * turns each into a map of date, user, title and message. insert returns the server's positive id
 * for the new post, or -1 after showing any error text the server sent.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.os.StrictMode;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//掲示板
public class BBS {
	String list_from = "http://app-server.example/AndroidTweet8/Mssg/list";
	String insert_to = "http://app-server.example/AndroidTweet8/Mssg/insert";
	/**
	 * Sent as the application parameter in both list and insert requests.
	 */
	String APPLICATION_NO = "21";
	String url=null;
	private final String USER_AGENT = "Mozilla/5.0";

	public BBS(){
		// GINGERBREAD is API 9, so from API 10 on the calling thread's StrictMode policy is
		// relaxed to permit everything, letting these network calls run there.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
	}
//リスト取得
    public Boolean list(Context context,ArrayList<Map<String,Object>> data,int start,int row_count){

		try {

			// The query becomes ?application=21&start=<start>&row_count=<row_count>, e.g. start 20
			// and row_count 10 asks for ten rows from position 20.
			StringBuilder sb = new StringBuilder(list_from);
			sb.append("?application=");
			sb.append(APPLICATION_NO + 			//アプリケーション識別番号
					"&start="+String.valueOf(start) +	   //開始位置
           			"&row_count="+ String.valueOf(row_count)	//行数
					);
			URL uri = new URL(sb.toString());
			HttpURLConnection conn = (HttpURLConnection) uri.openConnection();

            // optional default is GET
            conn.setRequestMethod("GET");
            //add request header
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Charset", "UTF-8");

          //受け取り
            ExtensionBufferedReader br =
            		new ExtensionBufferedReader(new InputStreamReader(conn.getInputStream()));

            List<String> sa = new ArrayList<String>();
            String line;
            // readLine here is the overridden one, so each item is one tab-terminated record, not
            // a text line.
            while ((line = br.readLine()) !=null){
            	sa.add(line);
            }
            br.close();
            // An empty response gives false. After that the result is true even if every record is
            // skipped.
            if(sa.size() ==0)return false;

            for(int i=0;i<sa.size();i++){
            	// Fields are date, user, title, then message, and any extra fields are rejoined
            	// with newlines, e.g. "d\nu\nt\nhi\nthere" gives message "hi\nthere". A chunk with
            	// fewer than four fields throws before data.add and is dropped.
            	String[] fields = sa.get(i).split("\n");
            	try{
            		//通知情報を取得
                    HashMap<String, Object> record = new HashMap<String, Object>();
            		record.put("date", fields[0]);
            		record.put("user", fields[1]);
               		record.put("title", fields[2]);
               		String mssg = fields[3];
               		for(int j=4; j<fields.length; j++){
               			mssg = mssg + "\n" + fields[j];
               		}
               		record.put("message", mssg);
           			data.add(record);
            	}catch(Exception e){
            	}


            }
			return true;

		} catch (Exception e) {
			return false;
		}
    }

    // タブ区切りで1レコードずつ読み込む
    class ExtensionBufferedReader extends BufferedReader {

        public ExtensionBufferedReader(Reader in) {
            super(in);
        }

        public ExtensionBufferedReader(Reader in, int sz) {
            super(in, sz);
        }
        /**
         * Returns the characters up to and including the next tab, or the rest of the stream if no
         * tab follows. Newlines are kept as ordinary characters. Returns null only when nothing is
         * left, which ends the caller's loop.
         */
        public String readLine() throws IOException {
            StringBuffer sb = new StringBuffer();
            try {
                int c;
                while((c = read())>=0){
                    char cc = (char)c;
                    sb = sb.append(cc);
                    if(cc=='\t')break;
                }
            } catch (IOException e) {
                throw e;
            }
            if(sb.length()==0)return null;
            else return sb.toString();
        }
    }



	//登録
    public int insert(Context context,String user,String title,String message){
    	String rtn ="";

    	try {
			Calendar cal = Calendar.getInstance();
		    // Current local time as year-month-day hour:minute, with seconds fixed at 00. Calendar
		    // months start at 0, hence the +1.
		    String now =String.format("%4d-%02d-%02d %02d:%02d:00",
		    		cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
		    			cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)
					);

    		//パラメータの設定
	    	String post_data =
	    			"&application="+APPLICATION_NO+
	    			"&time="+now+
	    			"&user="+URLEncoder.encode(user, "UTF-8")+
	    			"&password="+URLEncoder.encode("", "UTF-8")+
	    			"&title="+URLEncoder.encode(title, "UTF-8")+
	    			"&message="+URLEncoder.encode(message, "UTF-8");

        	// The body sent below is "type=1" followed by post_data, whose parts all start with &.
        	// User, title and message are URL-encoded, the time is sent as formatted, and the
        	// password is always empty.
        	URL uri =new URL(insert_to);
            HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
            // Requestヘッダーの設定変更
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Accept-Language", "UTF-8");
            conn.setDoOutput(true);

            //リクエストの送信
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write("type=1"+ post_data);
            out.flush();
            out.close();

			// Once the output stream has been opened the connection is already made, so connect is
			// ignored here.
			conn.connect();

		     // 結果の受け取り
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
			  	InputStream in = conn.getInputStream();
			  	rtn = readInputStream(in);
			}
		    // rtn stays empty unless the status is 200, so any other status returns -1. A positive
		    // first line is the new post's id. Otherwise a second line, if present, is shown as a
		    // toast. A non-numeric first line throws and also ends in -1.
		    if(rtn.length()>0){
          		String[] sa = rtn.split("\n");
          		int index = Integer.valueOf(sa[0]);
          		if(index>0){
          			return index; //ok
          		}else if(sa.length>1){
          			Toast.makeText(context,sa[1],Toast.LENGTH_LONG).show();
          		}
          	}
		} catch (Exception e) {
		}
    	return -1;
    }

	/**
	 * Puts a newline after each line so insert can split on "\n"; the trailing newline yields no
	 * extra element.
	 */
	private String readInputStream(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line = null;
		while((line = br.readLine())!=null){
			sb.append(line).append("\n");
		}

	    try {
	        in.close();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
		return sb.toString();
	}



}
