/*
 * Copies the app's SQLite database file byte for byte, either out to another file or in from one.
 * Both directions resolve the path with Context.getDatabasePath and MySQLiteHelper.DATABASE_NAME,
 * then share one copy routine. Any IOException goes to the caller.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.melvono.hiron.StudyManager.database.MySQLiteHelper;

//アップロード及びダウンロードのため
public class DBCopy {

	public void fromDB(
			Context context,
			File dstFile  //コピー先
			) throws IOException{
		String path = context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).getAbsolutePath();  //db名
		File srcFile = new File(path);  //コピー元を作成
        copy(srcFile,dstFile);  //コピーを実行
	}

	public void toDB(
			Context context,
			File srcFile  //コピー元
			) throws IOException{
		// The database file itself is the destination, so its current contents are replaced by
		// srcFile's.
		String path = context.getDatabasePath(MySQLiteHelper.DATABASE_NAME).getAbsolutePath();  //db名
		File dstFile = new File(path);  //コピー先を作成
        copy(srcFile,dstFile);  //コピーを実行
	}

    private void copy(final File fromFile, final File toFile) throws IOException {
            // 失敗しても両方のファイルを閉じる
            try (FileInputStream fis = new FileInputStream(fromFile);
                    FileOutputStream fos = new FileOutputStream(toFile)) {
                int len;
                // read returns -1 only at end of file, so the loop copies chunks of up to 1024
                // bytes until the source is exhausted.
                byte[] buf = new byte[1024];
                //読み込んだデータがなくなるまでループ
                while ((len = fis.read(buf)) > 0) {
                        //読み込んだデータを書き込む
                        fos.write(buf, 0, len);
                }
            }
    }
}
