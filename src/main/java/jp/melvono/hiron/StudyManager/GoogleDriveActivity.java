/*
 * Backs up a local data file to, or restores it from, a folder named AndroidBackup at the root of
 * the user's Google Drive. onCreate opens the account picker, and onActivityResult stores the
 * account and builds the Drive client. It then runs downloadFile when backup_flag is 3, else
 * saveFileToDrive, each on a worker thread. Both end by finishing with RESULT_OK and an "action"
 * extra: 0 after an upload, 1 after a stored download, -1 on error. getLocalFilePath maps
 * backup_flag to the local file and the remote name FILENAME.
 */
package jp.melvono.hiron.StudyManager;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import jp.melvono.hiron.StudyManager.util.MyAdMob;

public class GoogleDriveActivity extends Activity {

	/**
	 * Used in the default remote name and in the CSV file's local name.
	 */
	static String APP_NAME = "StudyManager";
	static final String FOLDERNAME = "AndroidBackup";
	/**
	 * Request codes that onActivityResult uses to tell the account picker result from the consent
	 * result.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	static final int REQUEST_AUTHORIZATION = 2;
	static final int RESULT_STORE_FILE = 4;
	/**
	 * Static, so the client built after account selection is shared by both worker threads and by
	 * any later instance.
	 */
	private static Drive mService;
	private GoogleAccountCredential mCredential;
	private Context mContext; 
	private static Uri mFileUri;
	/**
	 * Default remote name used when backup_flag selects none of the special cases in
	 * getLocalFilePath.
	 */
	String	FILENAME =BackupActivity.APP_DOMAIN+APP_NAME+BackupActivity.EXTENSION;
	/**
	 * Taken from the launching intent: 3 downloads and any other value uploads; the value also
	 * picks the file in getLocalFilePath.
	 */
	int	backup_flag = 1;
	Boolean isCSV = false;
	MyAdMob	myAdMob = null;
	
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.googledrive);
		mCredential =
				GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
		// The picker is launched before the extras are read, but its result only arrives in
		// onActivityResult after onCreate returns, when backup_flag is already set.
		startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		mContext = getApplicationContext(); 

		Intent intent = getIntent();
		backup_flag = intent.getIntExtra ("backup_flag", 1);	// 保存、読み込みフラグを切りかえ
		if (backup_flag == 3)
			setTitle("Google Drive 読み出し中");
		isCSV = intent.getBooleanExtra ("isCSV", false);

		myAdMob = new MyAdMob();
		myAdMob.show_admob(this, (LinearLayout)findViewById(R.id.AdMob));
	}

	@Override
	public void onDestroy(){
		if(myAdMob != null)
			myAdMob.destroy();
		super.onDestroy();
	}
	
	/**
	 * Google Drive からファイルをダウンロード
	 */
	private void downloadFile() {
	    Thread t = new Thread(new Runnable() {
	      @Override
	      public void run() {
	        // Stays -1 unless a file is stored, so -1 is also reported when no AndroidBackup
	        // folder or no matching file exists.
	        int action = -1;
	        try {
	          About about = mService.about().get().execute();
	          ChildList children = mService.children().list(about.getRootFolderId()).execute();
	          for (ChildReference child : children.getItems()) {
	            // One metadata request is made per root item because the child list carries only
	            // ids; titles come from files().get.
	            File file = mService.files().get(child.getId()).execute();
	            if (FOLDERNAME.equals(file.getTitle())) {
	            	String folderId = child.getId();
	            	ChildList children2 = mService.children().list(folderId).execute();
	            	for (ChildReference child2 : children2.getItems()) {
	            		File file2 = mService.files().get(child2.getId()).execute();
	            		// FILENAME is only updated by getLocalFilePath, called just below, so for
	            		// flags -1, 0 and 2 this comparison still uses the default name.
	            		if (FILENAME.equals(file2.getTitle())) {
	            			// Streams the file body from its download URL through the client's
	            			// authorized request factory.
	            			InputStream is = mService.getRequestFactory()
	            	                .buildGetRequest(new GenericUrl(file2.getDownloadUrl()))
	            	                .execute().getContent();
	            			boolean stored = false;
	            			try {
	            				// 一時ファイルへ保存し、成功したときだけ元のファイルと置き換える
	            				java.io.File outputFile = new java.io.File(getLocalFilePath());
	            				// Writing to "<path>.tmp" first and renaming only after a full
	            				// copy keeps the existing local file when the transfer fails, e.g.
	            				// data.db is replaced only once data.db.tmp is complete.
	            				java.io.File tmpFile = new java.io.File(outputFile.getPath() + ".tmp");
	            				if (!storeFile(tmpFile, is) || !tmpFile.renameTo(outputFile))
	            					errorFinish();
	            				else {
	            					action = 1;
	            					stored = true;
	            				}
	            			} catch (Exception ee) {
	            				is.close();
	            				errorFinish();
	            			} finally {
	            				is.close();
	            			}
	            			// 保存に失敗したらフォルダ内の検索を打ち切る
	            			if (!stored)
	            				break;
	            		}
	            	}
	            	// Reached after scanning the first AndroidBackup folder: if nothing was
	            	// stored, an error result is sent and no further root items are searched.
	            	if (action == -1) {
	            		errorFinish();
	            		break;
	            	}
	            }
	          }
	        }
	        catch (UserRecoverableAuthIOException e) {
	          // Sends no result and keeps the activity open while consent is pending;
	          // onActivityResult runs the download again once it is granted.
	          startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
	          return;
	        } 
	        catch (IOException e) {
	        	errorFinish();
	        }
	        catch (Exception e) {
	        	errorFinish();
	        }
	        // Sends the final action: 1 after a stored file, otherwise -1.
	        Intent resultIntent = new Intent();
	        resultIntent.putExtra("action", action);
	        setResult(RESULT_OK, resultIntent);
	        finish();
	      }
	    });
	    t.start();
	}

	/**
	 * エラーとして結果を返して終了
	 */
	private void errorFinish() {
        // Errors also use RESULT_OK, so callers must read the "action" extra rather than the
        // result code.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", -1);
        setResult(RESULT_OK, resultIntent);
        finish();
	}
		
	/**
	 * ファイルを保存する
	 * @param file 保存ファイル名
	 * @param content 保存ファイルのストリーム
	 * @return 成功時 true, 失敗時 false
	 */
	private Boolean storeFile(java.io.File file, InputStream content) {
		// Copies in 1024-byte chunks until read returns -1; the input stream is left for the
		// caller to close.
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = content.read(buf)) != -1) {
					fos.write(buf, 0, len);
				}
				fos.flush();
				return true;
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			// A partly written file is removed, so a failed copy leaves no file behind.
			if (file.exists())
				file.delete();
			return false;
		}
	}
	
	/*
	 * アカウント選択・認証の結果を処理
	 */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch (requestCode) {
	    case REQUEST_ACCOUNT_PICKER:
	      // Cancelling the picker, or a result without extras, ends the activity with action -1.
	      if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
	        Bundle extras = data.getExtras();
	        String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
	        if (accountName != null) {
	          mCredential.setSelectedAccountName(accountName);
	          // The client is built only once an account is set, since the credential needs it to
	          // fetch tokens.
	          mService = getDriveService(mCredential);                    
	          if (backup_flag == 3)
		          downloadFile();
	          else
		          saveFileToDrive();
	        }
	      } else {
	        Intent resultIntent = new Intent();
	        resultIntent.putExtra("action", -1);
	        setResult(RESULT_OK, resultIntent);
	        finish();
	      }
	      break;
	    case REQUEST_AUTHORIZATION:
	      // If the user refuses consent, the account picker opens again instead of the activity
	      // ending.
	      if (resultCode != RESULT_OK) {
	        startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
	      } else if (backup_flag == 3)
	        downloadFile();
	      else
	        saveFileToDrive();
	      break; 
	    }
	  }

	  /*
	   * Build a Drive client.
	   *
	   * @param credential Credentials to access Drive Service
	   * @return Drive client
	   */
	  private Drive getDriveService(GoogleAccountCredential credential) {
	    // Uses the platform-compatible HTTP transport and Gson for JSON; the credential adds the
	    // OAuth token to each request.
	    return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
	        credential).build();
	  }

	  /*
	   * ドライブにファイルを保存
	   */
	  private void saveFileToDrive () 
	  {
		  // Runs on a worker thread because the Drive calls are blocking network requests, which
		  // Android does not allow on the main thread.
		  Thread t = new Thread(new Runnable() {
	      @Override
	      public void run() {
	        try {
		          // getLocalFilePath is called first because it also sets FILENAME, which the title
		          // and the old-copy match below rely on.
		          mFileUri = Uri.fromFile(new java.io.File(getLocalFilePath()));
		          ContentResolver cr = getContentResolver();
		          java.io.File fileContent = new java.io.File(mFileUri.getPath());
		          FileContent mediaContent = new FileContent(
		            cr.getType(mFileUri), fileContent);    

		          // Metadata for the upload: the remote title FILENAME and the MIME type reported
		          // for the local file.
		          File body = new File();
		          body.setTitle(FILENAME);
		          body.setMimeType(cr.getType(mFileUri));
		          String	folderId = null;  
		          try {	        	  
		        	  About about = mService.about().get().execute();
		        	  ChildList children = mService.children().list(about.getRootFolderId()).execute();
		        	  for (ChildReference child : children.getItems()) {
		        		  File file = mService.files().get(child.getId()).execute();
		        		  if (FOLDERNAME.equals(file.getTitle())) {
		        			  folderId = child.getId();
		        			  ChildList children2 = mService.children().list(folderId).execute();
		        			  // Removes earlier copies so the folder keeps one backup. This covers
		        			  // the same title; for flag -1 or 0 also the name constant on its own
		        			  // without APP_DOMAIN and EXTENSION; and for flag 0 also the title
		        			  // "StudyBookManager".
		        			  for (ChildReference child2 : children2.getItems()) {
		        				  File file2 = mService.files().get(child2.getId()).execute();
		        				  if (FILENAME.equals(file2.getTitle())) 
		        					  mService.files().delete(child2.getId()).execute();
		        				  else if (backup_flag == -1 &&
		        						  BackupActivity.TIMESCHEDULEAME.equals(file2.getTitle())) 
		        					  mService.files().delete(file2.getId()).execute();
		        				  else if (backup_flag == 0 &&
		        						  BackupActivity.STUDYBOOKSNAME.equals(file2.getTitle())) 
		        					  mService.files().delete(file2.getId()).execute();
		        				  // 学習手帳の場合のみ StudyBookManager 形式にも対応
		        				  else if (backup_flag == 0 &&
		        						  "StudyBookManager".equals(file2.getTitle())) 
		        					  mService.files().delete(file2.getId()).execute();
		        			  }
		        			  // Only the first AndroidBackup folder found in the root is used.
		        			  break;
		        		  }
		        	  }
		          } catch (IOException e) {
		        	  errorFinish();
		        	  return;
		          }

		          // No folder was found, so a new root-level folder is created.
		          if (folderId == null) {
		        	  File body2 = new File();
		        	  body2.setTitle(FOLDERNAME);
		        	  body2.setDescription("Android Backup Data");
		        	  body2.setMimeType("application/vnd.google-apps.folder");
		        	  // Created without a parent, so Drive places it in the root, where both scans
		        	  // look for it.
		        	  File file2 = mService.files().insert(body2).execute();
		        	  folderId = file2.getId();
		          }
		          
		          // Puts the upload inside the folder, whether it was found or just created.
		          body.setParents(Arrays.asList(new ParentReference().setId(folderId)));  	
		               
		          File file = mService.files().insert(body, mediaContent).execute(); 
		          // Success ends with action 0; the earlier copies were already deleted during the
		          // folder scan.
		          if (file != null) {
			          Intent resultIntent = new Intent();
			          resultIntent.putExtra("action", 0);
			          setResult(RESULT_OK, resultIntent);
			          finish();
			      }
	        } catch (UserRecoverableAuthIOException e) {
	        	// Opens the consent screen; onActivityResult starts the upload again once consent
	        	// is given.
	        	startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
	        } catch (IOException e) {
        		errorFinish();
	        }
	      }
	    });
	    t.start();
	  }
		
	// 保存ファイル名をFILENAMEにセットして、ローカルファイルのフルパスをリターン
		public String getLocalFilePath() {
			String fname;
			// Flags -1 and 0 use the same name remotely and in the cache directory, e.g.
			// APP_DOMAIN + TIMESCHEDULEAME + EXTENSION.
			if (backup_flag == -1) {
				FILENAME = BackupActivity.APP_DOMAIN+BackupActivity.TIMESCHEDULEAME+BackupActivity.EXTENSION;
				fname = getCacheDir()+"/"+BackupActivity.APP_DOMAIN+BackupActivity.TIMESCHEDULEAME+BackupActivity.EXTENSION;
			}
			else if (backup_flag == 0) {
				FILENAME = BackupActivity.APP_DOMAIN+BackupActivity.STUDYBOOKSNAME+BackupActivity.EXTENSION;
				fname = getCacheDir()+"/"+BackupActivity.APP_DOMAIN+BackupActivity.STUDYBOOKSNAME+BackupActivity.EXTENSION;
			}
			else if (backup_flag == 2) {
				// For CSV, the remote title differs from the local cache name, which is built from
				// APP_NAME and CSVEXTENSION.
				FILENAME = "勉強時間管理データ.csv";
				fname = getCacheDir()+"/"+BackupActivity.APP_DOMAIN+APP_NAME+BackupActivity.CSVEXTENSION;
			}
			else {
				// Any other flag, including 3 for restore, uses the app's "data.db" database file
				// and leaves FILENAME at its default.
				fname = getDatabasePath("data.db").getAbsolutePath();
			}
			return fname;
		}

}
