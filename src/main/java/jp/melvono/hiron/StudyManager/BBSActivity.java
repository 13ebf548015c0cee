/*
 * Shows the user bulletin board as a paged list. showList resets paging, fills a fresh posts list
 * with the first row_count entries through BBS.list, and binds it to the ListView with a footer.
 * Reaching the bottom calls additionalReading, which waits a random delay on a background thread
 * and then appends the next page on the UI thread. The start field holds the next offset, and a
 * value of 0 after a load means there are no more pages. onClickPost opens a dialog that validates
 * and inserts a post, saves the name and reloads the list.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import jp.melvono.hiron.StudyManager.gui.ListAdapter;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.util.BBS;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;

//ユーザー掲示板覧
public class BBSActivity extends Activity {
    /**
     * Filled in place by BBS.list and held by the adapter, so appended pages appear after
     * notifyDataSetChanged. showList replaces it together with the adapter.
     */
    ArrayList<Map<String, Object>> posts;
    ListAdapter adapter;
    // 取得数や開始位置など
    int page = 1, start = 0, row_count = 10;
    // ReadMoreボタンのView
    private View mFooter = null;
    // スクロース位置からの追加読み込み用
    AsyncTask<Long, Void, Void> mTask;
    MyDialog my_dialog;
    MyAdMob myAdMob = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_list);
        setTitle(getString(R.string.app_name)+"ユーザー掲示板");
        showList(); // 掲示板取得
        myAdMob = new MyAdMob();
        myAdMob.show(this,(LinearLayout)findViewById(R.id.AdMob));
    }

    @Override
    public void onDestroy() {
        // 広告の破棄
        if(myAdMob!=null)
            myAdMob.destroy();
        // 親レイアウトの破棄
        super.onDestroy();
    }

    //ユーザー掲示板一覧
    public void showList() {
        // 取得開始位置を0に初期化
        start = 0;
        // A new list on each call makes a reload after posting start from the first page instead
        // of appending to the old one.
        posts = new ArrayList<Map<String, Object>>();
        // Listデータ取得
        new BBS().list(this,posts, start, row_count);
        // BBS.list fills the list passed in and cannot replace the field, so posts is never null
        // here.
        if (posts == null) {
            finish();
            return;
        }
        // 次回の取得開始位置を設定
        start += row_count;
        // A fresh footer is created on each call. onClickPost removes the old one through
        // invisibleFooter before calling this, so the list holds one footer.
        mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        adapter = new ListAdapter(
                this,
                posts,
                R.layout.bbs_list_row,
                new String[]{"title", "date", "user", "message"},
                new int[]{ R.id.title, R.id.date, R.id.user, R.id.message});
        ListView list = (ListView) findViewById(R.id.list);
        // The footer is added before setAdapter, as older Android versions require.
        list.addFooterView(getFooter());
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //最終行＋１ の onScroll が来たら次ページを追加
                if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                    // totalItemCount includes the footer, so this holds once the footer is on
                    // screen. It also holds at once when the whole list fits, which starts the
                    // next load without any scrolling.
                    additionalReading();
                }
            }
        });
    }

    // Scroll
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
            additionalReading();
        }
    }

    // 追加読み込み処理
    private void additionalReading() {
        // すべて読み込んだらフッターを非表示
        if (start == 0) {
            // start is 0 here only after a page came back empty, so no further request is made.
            invisibleFooter();
            return;
        }
        // onScroll fires repeatedly while the bottom is visible. The task stays RUNNING until
        // onPostExecute returns, so only one page load is in flight at a time.
        if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        // The delay is Math.abs of a random long modulo 3000, so 0 to 2999 ms: for example, -7001
        // % 3000 is -1001, giving 1001 ms. Only the wait runs in doInBackground; BBS.list itself
        // runs in onPostExecute on the UI thread.
        mTask = new AsyncTask<Long, Void, Void>() {
            @Override
            protected Void doInBackground(Long... ms) {
                try {
                    Thread.sleep(ms[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // A false result from BBS.list ends paging: the footer goes and start is reset to
                // 0. An exception only removes the footer and leaves start unchanged, so a later
                // scroll to the bottom requests the same page again.
                try {
                    //読み込み実行
                    if (!new BBS().list(BBSActivity.this,posts, start, row_count)) {
                        //メッセージがなければ画面から非表示
                        invisibleFooter();
                        start=0;
                        return;
                    }
                    // 次回の取得開始位置を設定
                    start += row_count;
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    invisibleFooter();
                }
            }
        }.execute(Math.abs(new Random(System.currentTimeMillis()).nextLong() % 3000));
    }

    /**
     * Returns the existing footer. It inflates one only when start is above 0 and none exists;
     * otherwise the result may be null.
     */
    private View getFooter() {
        if (start > 0 && mFooter == null)
            mFooter = getLayoutInflater().inflate(R.layout.listview_footer, null);
        return mFooter;
    }

    public void invisibleFooter(){
        ListView list = (ListView) findViewById(R.id.list);
        list.removeFooterView(getFooter());
    }

    /**
     * The dialog layout takes its layout parameters from upload_dialog without being attached to
     * it. The name field is prefilled from MyPref.
     */
    public void onClickPost(View v){
        //書き込みusername取得
        View layout = LayoutInflater.from(
                this).inflate(R.layout.bbs_dialog,
                (ViewGroup) findViewById(R.id.upload_dialog),
                false);
        final String user=MyPref.loadUser(this);
        final EditText user_view = (EditText)layout.findViewById(R.id.user);
        user_view.setText(user);
        // 書き込み画面をアラートダイアログで表示
        AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this,R.style.DialogCustomTheme);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle("掲示板へ書き込み");
        ((Button) layout.findViewById(R.id.insert)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks name, title and message in that order. The first empty field shows a
                // toast and leaves the dialog open.
                String user=user_view.getText().toString();
                if(user.length()==0){
                    Toast.makeText(BBSActivity.this,"お名前を入力してください",Toast.LENGTH_LONG).show();
                    return;
                }
                String title=((EditText)layout.findViewById(R.id.title)).getText().toString();
                if(title.length()==0){
                    Toast.makeText(BBSActivity.this,"タイトルを入力してください",Toast.LENGTH_LONG).show();
                    return;
                }
                String message=((EditText)layout.findViewById(R.id.message)).getText().toString();
                if(message.length()==0){
                    Toast.makeText(BBSActivity.this,"内容を入力してください",Toast.LENGTH_LONG).show();
                    return;
                }
                // 書き込み
                new BBS().insert(BBSActivity.this,user,title,message);
                // ユーザー名を保存
                MyPref.saveUserAndPass(BBSActivity.this,user,"");
                // フッターを非表示
                invisibleFooter();
                // 一览表示
                showList();
                // my_dialog is assigned before show, so it is set by the time this button can be
                // clicked.
                my_dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        my_dialog = new MyDialog(alertDialog);
        my_dialog.setOnShowListener(new MyDialog.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Runs when the dialog appears, so the keyboard opens for the name field once that
                // field is on screen.
                InputMethodManager imm = (InputMethodManager) BBSActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(user_view, 0);
            }
        });
        my_dialog.show();
    }
}
