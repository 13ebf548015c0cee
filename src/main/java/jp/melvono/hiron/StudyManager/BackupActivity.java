/*
 * Lets the user back up the app's database, export finished study records as CSV, write SQL
 * scripts in two other apps' table layouts, and restore from a chosen file, either on device
 * storage or through GoogleDriveActivity. Each button stores a mode in backup_flag and opens a
 * file-browser dialog. Picking a file, the new-file row or the Google Drive row fills
 * backup_filename or restore_filename and leads to a confirm dialog, a permission request or
 * GoogleDriveActivity. Confirming starts backupRunnable or restoreRunnable on a worker thread
 * behind a progress dialog. The mode, file names, isCSV, saveGoogleDrive and progressDialog are
 * shared fields read by the dialogs, runnables and callbacks, so they must be set before the
 * dialog or thread that reads them starts.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.DBVersionDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.gui.BackupFileListAdapter;
import jp.melvono.hiron.StudyManager.util.DBCopy;
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;
import jp.melvono.hiron.StudyManager.util.FileInfo;
import jp.melvono.hiron.StudyManager.util.MyAction;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyStrage;
import jp.melvono.hiron.StudyManager.util.SDCheck;
import jp.melvono.hiron.StudyManager.util.Sound;

/**
 * Uses the managed-dialog scheme of Activity: each static int below is an id passed to showDialog,
 * and onCreateDialog builds the dialog for that id.
 */
public class BackupActivity extends Activity {

    /**
     * Prefix that a file name must start with to be listed outside the export folder, and the
     * prefix of new backup names; the two conversion buttons overwrite it, and it keeps that value
     * for the rest of this instance.
     */
    String APP_NAME = "StudyManager";
    /**
     * Second accepted prefix in the file list, always paired with EXTENSION, so a ".db" file with
     * this prefix is shown in every mode that filters by prefix.
     */
    String APP_NAME2 = "TimeRecorder";
    String data_dir = "/Android/data/";
    String FILES_DIR = "/files";
    /**
     * Composed when the instance is built, giving "/Android/data/StudyManager/files"; the
     * conversion buttons rebuild it with the new APP_NAME and a trailing slash instead of
     * FILES_DIR.
     */
    String DEFAULT_PATH = data_dir + APP_NAME + FILES_DIR;
    public static String STUDYBOOKSNAME = "StudyBooksManager";
    public static String TIMESCHEDULEAME = "TimeSchedule";
    /**
     * Starts at 1, the database backup mode; backupFileList overwrites it before any dialog reads
     * it.
     */
    int backup_flag = 1;
    /**
     * Dialog ids must stay distinct, because onCreateDialog and the showDialog cache both key on
     * them; the list, done, error and confirm dialogs each have their own range.
     */
    static int BACKUP_DIALOG = 1;
    static int BACKUP_CSV_DIALOG = 2;
    static int RESTORE_DIALOG = 3;
    static int BACKUP_GOOGLE_DIALOG = 31;
    static int RESTORE_GOOGLE_DIALOG = 32;
    static int BACKUP_SBM_DIALOG = 0;
    static int BACKUP_SBM_CONFIRM = 60;
    static int BACKUP_CONFIRM = 61;
    static int BACKUP_CSV_CONFIRM = 62;
    static int RESTORE_CONFIRM = 63;
    static int BACKUP_DONE_DIALOG = 41;
    static int RESTORE_DONE_DIALOG = 42;
    static int BACKUP_ERROR_DIALOG = 51;
    static int RESTORE_ERROR_DIALOG = 52;
    /**
     * Absolute path that the confirm dialog shows and backupRunnable writes; it is set by a file
     * row, the new-file row or the Google Drive row.
     */
    private String backup_filename;
    /**
     * Absolute path shown by the restore confirm dialog and read by readSQL on the worker thread.
     */
    private String restore_filename;
    /**
     * Joined with an app name and an extension to name the fixed cache file used before a Google
     * Drive upload, for example getCacheDir() + "/" + APP_DOMAIN + STUDYBOOKSNAME + EXTENSION.
     */
    public static String APP_DOMAIN = "jp.melvono.hiron.";
    public static String EXTENSION = ".db";
    public static String CSVEXTENSION = ".csv";

    /**
     * Directory segments from the root down to the folder being browsed; getCurrentPath joins
     * them, and the up and directory rows pop and push entries.
     */
    ArrayList<FileInfo> current_path;
    /**
     * Rows shown in the list, in display order; the item click handler indexes into it by
     * position, so it must always be the same list that the adapter holds.
     */
    ArrayList<FileInfo> filelist;
    BackupFileListAdapter adapter;
    TextView textView;
    /**
     * True only for CSV export; writeSQL checks it before backup_flag, and it is passed to
     * GoogleDriveActivity as an extra.
     */
    Boolean isCSV = false;
    /**
     * Set to false when SDCheck reports a problem; nothing here sets it back to true.
     */
    Boolean sdCheck = true;
    private MyStrage my_strage = null;
    /**
     * Result code read from GoogleDriveActivity's "action" extra, -1 when the extra is missing;
     * the done dialog's OK button finishes the screen only when it is zero or more.
     */
    int action = 0;
    /**
     * Marks that the user picked the Google Drive row; backupRunnable then hands the written file
     * on to GoogleDriveActivity instead of finishing.
     */
    Boolean saveGoogleDrive = false;
    /**
     * Non-null exactly while a backup or restore job runs; exec_status() treats a non-null value
     * as busy, and exec_done clears it.
     */
    ProgressDialog progressDialog;
    MyAdMob myAdMob = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_backup);
        setTitle(getString(R.string.app_name) + ":バックアップ");

        // setBackup creates the Handler that asyncToast posts to, so it must run before any worker
        // thread can report an error.
        setBackup();

        myAdMob = new MyAdMob();
        myAdMob.show_admob(this, (LinearLayout) this.findViewById(R.id.AdMob));
    }

    @Override
    public void onDestroy() {
        if (myAdMob != null)
            myAdMob.destroy();
        super.onDestroy();
    }


    private void setBackup() {
        // Created on the UI thread, so runnables posted from worker threads by asyncToast run on
        // the main looper.
        handler = new Handler();
        ((TextView) findViewById(R.id.backup_csv_explain)).setText(getString(R.string.backup_csv_explain1) + getString(R.string.backup_csv_explain2));

        Button csv_button = (Button) findViewById(R.id.backup_csv_button);
        csv_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isCSV = true;
                // isCSV is set before the permission check so that, if a request is needed,
                // onRequestPermissionsResult knows to re-enter onClickCSV once it is granted.
                if (!checkStoragePermission()) {
                    return;
                }
                onClickCSV();
            }
        });

        Button backup_button = (Button) findViewById(R.id.backup_backup_button);
        backup_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ignores the click while a backup or restore is still in progress; exec_status()
                // shows a toast in that case.
                if (!exec_status())
                    return;
                isCSV = false;
                // Makes sure my_strage exists and creates the data folders under the storage root
                // before the list dialog reads them.
                sdcheck();
                backupFileList(BackupActivity.this, 1);
            }
        });
        Button restore_button = (Button) findViewById(R.id.backup_restore_button);
        restore_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!exec_status())
                    return;
                sdcheck();
                backupFileList(BackupActivity.this, 3);
            }
        });
        Button sbm_button = (Button) findViewById(R.id.convert_sbm_button2);
        sbm_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!exec_status())
                    return;
                // Switching APP_NAME makes the list show, and new names use, files with this app's
                // prefix, for example APP_NAME followed by twelve timestamp digits and ".db".
                APP_NAME = STUDYBOOKSNAME;
                DEFAULT_PATH = data_dir + APP_NAME + "/";
                isCSV = false;
                sdcheck();
                backupFileList(BackupActivity.this, 0);
            }
        });
        Button ts_button = (Button) findViewById(R.id.convert_sbm_button3);
        ts_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!exec_status())
                    return;
                APP_NAME = TIMESCHEDULEAME;
                DEFAULT_PATH = data_dir + APP_NAME + "/";
                isCSV = false;
                sdcheck();
                // Mode -1 is the TIMESCHEDULEAME conversion; the list click handler treats every
                // mode of zero or less the same way until writeSQL splits them.
                backupFileList(BackupActivity.this, -1);
            }
        });
    }

    /**
     * Creates "/Android", "/Android/data" and "/Android/data/<package>" under the storage mount
     * one level at a time, because File.mkdir only creates the last segment and fails if a parent
     * is missing.
     */
    private void sdcheck() {
        if (!new SDCheck().check(this)) {
            sdCheck = false;
        }
        // ストレージパスを生成
        my_strage = new MyStrage();
        String ext_root_path = my_strage.getMount_sd() + "/Android/";
        // ストレージルートからのAndroidパスがない場合、フォルダを作成
        File ext_root_dir = new File(ext_root_path);
        if (!ext_root_dir.exists()) {
            ext_root_dir.mkdir();
        }
        ext_root_path = my_strage.getMount_sd() + data_dir;
        // /Android/data/からのパスがない場合、フォルダを作成
        ext_root_dir = new File(ext_root_path);
        if (!ext_root_dir.exists()) {
            ext_root_dir.mkdir();
        }
        ext_root_path = my_strage.getMount_sd() + data_dir + getPackageName();
        // /Android/data/からのパスがない場合、フォルダを作成
        ext_root_dir = new File(ext_root_path);
        if (!ext_root_dir.exists()) {
            ext_root_dir.mkdir();
        }
    }

    /**
     * Prepares "/data" and "/data/" + APP_NAME under the storage mount, the folder setList
     * compares against path_export to list CSV files by extension alone.
     */
    private void sdcheck2() {
        if (!new SDCheck().check(this)) {
            sdCheck = false;
        }
        // ストレージパスを生成
        my_strage = new MyStrage();
        String ext_root_path = my_strage.getMount_sd() + "/data/";
        // ストレージルートからのmyAppパスがない場合、フォルダを作成
        File ext_root_dir = new File(ext_root_path);
        if (!ext_root_dir.exists()) {
            ext_root_dir.mkdir();
        }
        ext_root_path = my_strage.getMount_sd() + "/data/" + APP_NAME;
        // ストレージルートからのmyAppパスがない場合、フォルダを作成
        ext_root_dir = new File(ext_root_path);
        if (!ext_root_dir.exists()) {
            ext_root_dir.mkdir();
        }
    }

    /**
     * Shared by the CSV button and the storage-permission callback, so the busy check runs again
     * after a permission prompt.
     */
    private void onClickCSV() {
        if (!exec_status())
            return;
        sdcheck2();
        backupFileList(BackupActivity.this, 2);
    }

    /**
     * Stores the mode that every later step branches on: -1 converts for TimeSchedule, 0 converts
     * for StudyBooksManager, 1 is a database backup, 2 is CSV export and 3 is restore. Only 3
     * opens the restore list; every other mode shares the backup list dialog. A Google Drive
     * choice from an earlier attempt is cleared.
     */
    private void backupFileList(Context context, int flag) {
        backup_flag = flag;
        saveGoogleDrive = false;
        if (backup_flag != 3) {
            removeDialog(BACKUP_DIALOG);
            showDialog(BACKUP_DIALOG);
        } else {
            removeDialog(RESTORE_DIALOG);
            showDialog(RESTORE_DIALOG);
        }
    }

    /**
     * Builds the file-browser dialog for every mode; the current backup_flag decides which rows
     * appear and what a click does.
     */
    private Dialog showListDialog(String title) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.fileselect_dialog, (ViewGroup) findViewById(R.id.fileselect_dialog), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setView(layout);
        builder.setMessage(title);

        // A fresh list is required because setCurrentPath only appends segments.
        current_path = new ArrayList<FileInfo>();

        // On KitKat and later it starts from the last app-specific external files dir, or from the
        // first if the last is null. setCurrentPath drops the final segment, so "/a/b/files"
        // splits into "", "a", "b", "files" and the browser opens at "/a/b/".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] outDirs = getExternalFilesDirs("");
            if ((outDirs.length > 0) && (outDirs[outDirs.length - 1] != null))
                setCurrentPath(outDirs[outDirs.length - 1].toString());
            else
                setCurrentPath(outDirs[0].toString());
        } else {
            // Before KitKat the path comes from my_strage, which must be built by sdcheck if no
            // button has built it yet.
            if (my_strage == null)
                sdcheck();
            setCurrentPath(my_strage.getMount_sd() + data_dir + getPackageName() + FILES_DIR);
        }

        ListView filelistview = (ListView) layout.findViewById(R.id.filelist);
        textView = (TextView) layout.findViewById(R.id.path);

        // Passing true lets the Google Drive row appear on the first listing even when the start
        // folder is not the root.
        setList(filelistview, true);

        filelistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a click on a position beyond the current rows, since filelist may have
                // been replaced after the list was drawn.
                if (filelist.size() <= position)
                    return;
                // Row types come from setList: 1 up, 2 directory, 3 existing file, 9 new file here
                // and 10 Google Drive.
                switch (filelist.get(position).type) {
                    case 1: // upper
                        // The up row exists only when the path is longer than "/", so current_path
                        // has at least one segment to remove.
                        current_path.remove(current_path.size() - 1);
                        setList(filelistview, false);
                        break;
                    case 2: // dir
                        FileInfo pathInfo = new FileInfo();
                        pathInfo.filename = filelist.get(position).filename;
                        current_path.add(pathInfo);
                        setList(filelistview, false);
                        break;
                    case 3: // file
                        for (int confirm : new int[] { BACKUP_SBM_CONFIRM, BACKUP_CONFIRM, BACKUP_CSV_CONFIRM, RESTORE_CONFIRM })
                            removeDialog(confirm);
                        if (backup_flag != 3) {
                            dismissDialog(BACKUP_DIALOG);

                            // getCurrentPath ends with a slash, so adding the row's name gives the
                            // full path, for example "/a/b/" + "x.db".
                            backup_filename = getCurrentPath() + filelist.get(position).filename;

                            // Both conversion modes, -1 and 0, share one confirm dialog;
                            // showConfirm picks the title from backup_flag.
                            if (backup_flag <= 0)
                                showDialog(BACKUP_SBM_CONFIRM);
                            else if (backup_flag == 1) {
                                showDialog(BACKUP_CONFIRM);
                            } else if (backup_flag == 2) {
                                showDialog(BACKUP_CSV_CONFIRM );
                            }

                        } else {
                            dismissDialog(RESTORE_DIALOG);

                            restore_filename = getCurrentPath() + filelist.get(position).filename;
                            showDialog(RESTORE_CONFIRM );
                        }
                        break;
                    case 9: // new
                        String ext = EXTENSION;
                        if (backup_flag == 2) {
                            ext = CSVEXTENSION;
                        }

                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        // Calendar.MONTH counts from 0, so 1 is added; month index 2 becomes "03"
                        // in the name.
                        int mon = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int min = calendar.get(Calendar.MINUTE);

                        // Zero-padding keeps the stamp at 12 digits, year, month, day, hour and
                        // minute, so names sort by time.
                        String date = String.format("%04d%02d%02d%02d%02d", year, mon, day, hour, min);
                        backup_filename = getCurrentPath() + APP_NAME + date + ext;
                        // RESTORE_CONFIRM is not cleared here because the new-file row is never
                        // added in restore mode.
                        for (int confirm : new int[] { BACKUP_SBM_CONFIRM, BACKUP_CONFIRM, BACKUP_CSV_CONFIRM })
                            removeDialog(confirm);
                        if (backup_flag <= 0)
                            showDialog(BACKUP_SBM_CONFIRM);
                        else if (backup_flag == 1) {
                            showDialog(BACKUP_CONFIRM);
                        } else if (backup_flag == 2) {
                            showDialog(BACKUP_CSV_CONFIRM );
                        }
                        break;
                    // For the conversion modes (-1, 0) and CSV (2), the data is first written to a
                    // fixed file in the cache dir. backupRunnable then starts GoogleDriveActivity
                    // because saveGoogleDrive is set. Database backup and restore hand over to
                    // GoogleDriveActivity directly, without writing a local file.
                    case 10:
                        saveGoogleDrive = true;
                        if (backup_flag == -1) {
                            dismissDialog(BACKUP_DIALOG);
                            backup_filename = getCacheDir() + "/" + APP_DOMAIN + TIMESCHEDULEAME + EXTENSION;
                            // If the accounts permission is not yet granted, this returns early.
                            // onRequestPermissionsResult resumes the flow once it is granted.
                            if (!checkAccountPermission())
                                return;
                            selectBackupFile();
                        } else if (backup_flag == 0) {
                            dismissDialog(BACKUP_DIALOG);
                            backup_filename = getCacheDir() + "/" + APP_DOMAIN + STUDYBOOKSNAME + EXTENSION;
                            if (!checkAccountPermission())
                                return;
                            selectBackupFile();
                        } else if (backup_flag == 2) {
                            dismissDialog(BACKUP_DIALOG);
                            backup_filename = getCacheDir() + "/" + APP_DOMAIN + APP_NAME + CSVEXTENSION;
                            if (!checkAccountPermission())
                                return;
                            selectBackupFile();
                        } else {
                            // Modes 1 and 3 reach this branch, and each must close the list dialog
                            // it came from before leaving for GoogleDriveActivity.
                            if (backup_flag == 1)
                                dismissDialog(BACKUP_DIALOG);
                            else
                                dismissDialog(RESTORE_DIALOG);
                            if (!checkAccountPermission())
                                return;
                            Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                            intent.putExtra("backup_flag", backup_flag);
                            intent.putExtra("isCSV", isCSV);
                            startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                        }
                        break;
                    default:
                }
            }
        });

        return builder.create();
    }

    /**
     * Request codes that onRequestPermissionsResult matches to decide which flow to resume.
     */
    private static final int PERMISSIONS_REQUEST_ACCOUNTS = 101;
    private static final int PERMISSIONS_REQUEST_STORAGE = 102;

    /**
     * Returns true below Marshmallow or when GET_ACCOUNTS is already granted. Otherwise it
     * requests it and returns false, and the caller must stop and wait for
     * onRequestPermissionsResult. Both rationale branches send the same request.
     */
    public boolean checkAccountPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.GET_ACCOUNTS)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            PERMISSIONS_REQUEST_ACCOUNTS);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.GET_ACCOUNTS},
                            PERMISSIONS_REQUEST_ACCOUNTS);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same pattern for WRITE_EXTERNAL_STORAGE; only the CSV button calls it, and a false result
     * means the flow continues from onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_STORAGE);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Only the first result is checked, so a denial, or an empty result from a cancelled request,
     * does nothing. The accounts branch resumes the Google Drive row: modes 1 and 3 open Google
     * Drive, the others write their file first. The storage branch re-enters the CSV flow, or opens
     * Google Drive if that had been chosen.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            if (requestCode == PERMISSIONS_REQUEST_ACCOUNTS) {
                if (backup_flag == 1 || backup_flag == 3) {
                    Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                    intent.putExtra("backup_flag", backup_flag);
                    intent.putExtra("isCSV", isCSV);
                    startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                } else {
                    // The conversion and CSV branches set backup_filename to the cache path before
                    // asking for the permission, so selectBackupFile writes there and
                    // backupRunnable then uploads it.
                    selectBackupFile();
                }
            } else if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
                if (isCSV) {
                    onClickCSV();
                } else if (saveGoogleDrive) {
                    Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                    intent.putExtra("backup_flag", backup_flag);
                    intent.putExtra("isCSV", isCSV);
                    startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                }
            }
        }
    }

    /**
     * The title joins "Google Drive" with the direction and mode words. The dialog cannot be
     * cancelled, so OK is the only way out, and it returns the action code to the caller and
     * finishes.
     */
    private Dialog showDoneDialog(String title, String mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setTitle("Google Drive" + title + mode);
        builder.setMessage(mode + "が終了しました。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action >= 0) {
                    Intent result = new Intent();
                    result.putExtra("action", action);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });


        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * OK only closes the dialog and leaves this screen open so the user can try again.
     */
    private Dialog showErrorDialog(String title, String mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setTitle("Google Drive" + title + mode);
        builder.setMessage(mode + "に失敗しました。\nもう一度やり直してください。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The title and message passed in are set first, but every branch below replaces both, so the
     * text shown depends only on backup_flag and isCSV.
     */
    private Dialog showConfirm(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
        builder.setTitle(title);
        builder.setMessage(message + "\n\n" + backup_filename);
        // Conversion modes are tested before isCSV, so a stale isCSV does not change their title.
        if (backup_flag == -1) {
            builder.setTitle("勉強時間管理3データ変換");
            builder.setMessage("次のファイル名でデータを保存します\n\n" + backup_filename);
        } else if (backup_flag == 0) {
            builder.setTitle("勉強時間管理2データ変換");
            builder.setMessage("次のファイル名でデータを保存します\n\n" + backup_filename);
        } else if (isCSV) {
            builder.setTitle("CSVデータ出力");
            builder.setMessage("次のファイル名でデータを保存します\n\n" + backup_filename);
        } else {
            builder.setTitle("バックアップ");
            builder.setMessage("次のファイル名でバックアップをとります\n\n" + backup_filename);
        }
        builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the worker thread for backup_filename as it stood when this dialog was
                // built; the confirm dialogs are removed before each show, so it names the chosen
                // file.
                selectBackupFile();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The list dialog is shared by the backup and conversion modes. showDialog caches each id,
        // so backupFileList removes the list first and it is built anew for the current mode; the
        // list's click handler likewise removes the confirm dialogs, so each names the chosen file.
        if (id == BACKUP_DIALOG || id == BACKUP_CSV_DIALOG || id == BACKUP_SBM_DIALOG) {
            return showListDialog("保存先を選択してください");
        } else if (id == RESTORE_DIALOG) {
            return showListDialog("バックアップファイルを選択してください");
        } else if (id == BACKUP_DONE_DIALOG) {
            return showDoneDialog("へ", "バックアップ");
        } else if (id == RESTORE_DONE_DIALOG) {
            // Widgets are refreshed when this dialog is built, which with showDialog caching
            // happens the first time the restore-done id is shown in this instance.
            Widget widget = new Widget();
            widget.updateAllWidgets(BackupActivity.this);
            return showDoneDialog("から", "リストア");
        } else if (id == BACKUP_ERROR_DIALOG) {
            return showErrorDialog("へ", "バックアップ");
        } else if (id == RESTORE_ERROR_DIALOG) {
            return showErrorDialog("から", "リストア");
        } else if (id == BACKUP_SBM_CONFIRM) {
            return showConfirm("勉強時間管理2データ変換", "次のファイル名でデータを保存します");
        } else if (id == BACKUP_CSV_CONFIRM ) {
            return showConfirm("CSVデータ出力", "次のファイル名でデータを保存します");
        } else if (id == BACKUP_CONFIRM) {
            return showConfirm("バックアップ", "次のファイル名でバックアップをとります");
        } else if (id == RESTORE_CONFIRM ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
            builder.setTitle("リストア");
            builder.setMessage("次のファイルをリストアします\n\n" + restore_filename);
            builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectRestoreFile();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            return dialog;
        } else
            return null;
    }

    /**
     * The request code is not checked, so any RESULT_OK result is treated as a GoogleDriveActivity
     * result. Any other result code leaves the screen unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // A missing "action" extra becomes -1 and leads to an error dialog below.
            action = extras.getInt("action", -1);
            Sound.pon(this);
            // Whether the done or error dialog is a backup or a restore one depends only on
            // whether backup_flag is 3.
            if (action >= 0) {
                if (backup_flag != 3) {
                    showDialog(BACKUP_DONE_DIALOG);
                } else {
                    showDialog(RESTORE_DONE_DIALOG);
                }
            } else {
                if (backup_flag != 3)
                    showDialog(BACKUP_ERROR_DIALOG);
                else
                    showDialog(RESTORE_ERROR_DIALOG);
            }
        }
    }


    /**
     * Rebuilds the rows for the folder in current_path in a fixed order: the Google Drive row, the
     * up and new-file rows, then the sorted directory entries, with files filtered by mode.
     */
    private void setList(ListView listView, Boolean flag) {
        String path = getCurrentPath();
        File file = new File(path);
        textView.setText(path);
        File[] fileList = null;
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        FileInfo f;

        // A path of length 1 is the root "/", where the Google Drive row is offered again when the
        // user browses back up.
        if ((flag) || (path.length() == 1)) {
            // Android version check
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            } else {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // The Google Drive row is added only when the active network reports connected, so
                // offline users see only local rows.
                if (activeNetwork != null &&
                        activeNetwork.isConnected()) {
                    f = new FileInfo();
                    f.type = 10;
                    f.filename = "(Google Drive)";
                    list.add(f);
                }
            }
        }

        if (path.length() > 1) {
            f = new FileInfo();
            f.type = 1;
            f.filename = "(上のディレクトリへ)";
            list.add(f);

            // Restore mode gets no new-file row, because it can only pick an existing file.
            if (backup_flag != 3) {
                f = new FileInfo();
                f.type = 9;
                f.filename = "(このディレクトリに新規作成)";
                list.add(f);
            }
        }

        fileList = listSortedFiles(file);
        if (fileList != null)
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    f = new FileInfo();
                    f.type = 2;
                    f.filename = fileList[i].getName();
                    list.add(f);
                } else {
                    // Inside the "/data/" + APP_NAME + "/" folder under external storage, files
                    // are filtered by extension only; everywhere else they also need the name
                    // prefix.
                    String path_export = Environment.getExternalStorageDirectory().getPath() +
                            "/data/" + APP_NAME + "/";
                    if (path_export.equals(path)) {
                        String s = fileList[i].getName();
                        // Outside CSV mode this folder lists every file except ".jpg"
                        // (case-sensitive) and ".csv" (any case); for example "a.CSV" is hidden
                        // but "a.JPG" is listed.
                        if (backup_flag != 2) {
                            if ((s.length() > 4) && (".jpg".equals(s.substring(s.length() - 4))))
                                continue;
                            if ((s.length() > 4) && (".csv".equalsIgnoreCase(s.substring(s.length() - 4))))
                                continue;
                            f = new FileInfo();
                            f.type = 3;
                            f.filename = s;
                            list.add(f);
                        } else {
                            // CSV mode lists only names longer than the extension that end exactly
                            // in ".csv", so "a.CSV" is left out.
                            if ((s.length() > CSVEXTENSION.length()) &&
                                    (CSVEXTENSION.equals(s.substring(s.length() - CSVEXTENSION.length())))) {
                                f = new FileInfo();
                                f.type = 3;
                                f.filename = s;
                                list.add(f);
                            }
                        }
                    } else {
                        // The name must start with APP_NAME, end with the mode's extension and be
                        // strictly longer than both together. With "StudyManager" and ".db",
                        // "StudyManager.db" (15 characters) is rejected and "StudyManager1.db" is
                        // accepted.
                        String myext = EXTENSION;
                        if (backup_flag == 2) {
                            myext = CSVEXTENSION;
                        }
                        if ((fileList[i].getName().length() > (APP_NAME + myext).length()) &&
                                (APP_NAME.equals(fileList[i].getName().substring(0, APP_NAME.length()))) &&
                                (myext.equals(fileList[i].getName().substring(fileList[i].getName().length() - myext.length()))) ) {
                            f = new FileInfo();
                            f.type = 3;
                            f.filename = fileList[i].getName();
                            list.add(f);
                        } else if ((fileList[i].getName().length() > (APP_NAME2 + EXTENSION).length()) &&
                                (APP_NAME2.equals(fileList[i].getName().substring(0, APP_NAME2.length()))) &&
                                (EXTENSION.equals(fileList[i].getName().substring(fileList[i].getName().length() - EXTENSION.length())))) {
                            f = new FileInfo();
                            f.type = 3;
                            f.filename = fileList[i].getName();
                            list.add(f);
                        }
                    }
                }
            }
        adapter = new BackupFileListAdapter(this, list);
        listView.setAdapter(adapter);
        // filelist is swapped only after the adapter is set, and both refer to the same list, so
        // click positions match the rows on screen.
        filelist = list;
    }

    /**
     * Joins the segments with a leading and trailing slash; segments "a" and "b" give "/a/b/", and
     * an empty list gives "/".
     */
    private String getCurrentPath() {
        String s = "/";
        for (int i = 0; i < current_path.size(); i++)
            s += current_path.get(i).filename + "/";
        return s;
    }

    /**
     * Appends every non-empty segment except the last, skipping the empty pieces that leading or
     * doubled slashes produce; it does not clear current_path first.
     */
    public void setCurrentPath(String path) {
        String[] pathList = path.split("/");
        for (int i = 0; i < (pathList.length - 1); i++) {
            if (pathList[i].length() > 0) {
                FileInfo p = new FileInfo();
                p.type = 2;
                p.filename = pathList[i];
                current_path.add(p);
            }
        }
    }

    /**
     * Returns null when listFiles does, for example when dir is not a directory. Otherwise it
     * returns the files in the order given by BkFileWrapper's compareTo.
     */
    public static File[] listSortedFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }

        BkFileWrapper[] wrapperArray = new BkFileWrapper[files.length];
        for (int i = 0; i < files.length; i++) {
            wrapperArray[i] = new BkFileWrapper(files[i]);
        }

        Arrays.sort(wrapperArray);

        File[] sortedFiles = new File[files.length];

        for (int i = 0; i < files.length; i++) {
            sortedFiles[i] = wrapperArray[i].getFile();
        }
        return sortedFiles;
    }

    /**
     * Set in setBackup; asyncToast posts to it from worker threads.
     */
    Handler handler;
    private Runnable backupRunnable = new Runnable() {
        public void run() {
            // Marks the job as running so dispatchKeyEvent swallows the back key until exec_done.
            exec_status = false;
            boolean status = true;
            try {
                status = writeSQL(BackupActivity.this, backup_filename);
                if (status) {
                    // A local save plays the sound and closes the screen; a Google Drive save
                    // instead opens GoogleDriveActivity, whose result arrives in onActivityResult.
                    if (!saveGoogleDrive) {
                        exec_done();
                        Sound.pon(BackupActivity.this);
                        finish();
                    } else {
                        exec_done();
                        Intent intent = new Intent(BackupActivity.this, GoogleDriveActivity.class);
                        intent.putExtra("backup_flag", backup_flag);
                        intent.putExtra("isCSV", isCSV);
                        startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
                    }
                } else {
                    // A false result and an exception take the same path: the partly written file
                    // is deleted and a failure toast is shown.
                    cancel_backup(backup_filename);
                }
            } catch (Exception e) {
                cancel_backup(backup_filename);
            }
        }
    };

    /**
     * The progress dialog is created before the thread starts, so exec_status() sees it as busy at
     * once and rejects new clicks until exec_done clears it. Exceptions thrown here are swallowed.
     */
    private void selectBackupFile() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.backup_backup_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(backupRunnable).start();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the possibly partial output, clears the busy state, closes the list dialog and
     * reports the failure through the UI-thread handler.
     */
    private void cancel_backup(String filename) {
        File file = new File(filename);
        if (file.exists())
            file.delete();
        exec_done();
        dismissDialog(BACKUP_DIALOG);
        asyncToast("バックアップできませんでした。");
    }

    /**
     * An existing file is deleted first, so the append-mode streams below always start from an
     * empty file. The text modes write Shift_JIS, and every other mode copies the database file
     * through backupDB.
     */
    public Boolean writeSQL(Context context, String filename) {
        File file = new File(filename);
        if (file.exists())
            file.delete();

        // isCSV is checked before backup_flag. A stale isCSV = true from an earlier CSV click
        // would route a later conversion here, but the database backup button and the conversion
        // buttons reset it to false (the restore button does not).
        if (isCSV) {
            try (FileOutputStream fo = new FileOutputStream(file, true)) {
                OutputStreamWriter os = new OutputStreamWriter(fo, "Shift_JIS");
                BufferedWriter bw = new BufferedWriter(os);
                // makeCSV_Data builds the whole export in memory, so the file is written in one
                // call.
                bw.write(makeCSV_Data());
                bw.flush();
                bw.close();
            } catch (Exception e) {
                return false;
            }
            return true;
        } else if (backup_flag == -1) {
            try (FileOutputStream fo = new FileOutputStream(file, true)) {
                OutputStreamWriter os = new OutputStreamWriter(fo, "Shift_JIS");
                BufferedWriter bw = new BufferedWriter(os);
                // The TIMESCHEDULEAME script is written in a fixed order: task, time, term, aim,
                // then widget rows.
                bw.write(makeTask());
                bw.flush();
                bw.write(makeMeasure());
                bw.flush();
                bw.write(makeTerm());
                bw.flush();
                bw.write(makeAim());
                bw.flush();
                bw.write(makeWidgetMsg());
                bw.flush();
                bw.close();
            } catch (Exception e) {
                return false;
            }
            return true;
        } else if (backup_flag == 0) {
            try (FileOutputStream fo = new FileOutputStream(file, true)) {
                OutputStreamWriter os = new OutputStreamWriter(fo, "Shift_JIS");
                BufferedWriter bw = new BufferedWriter(os);
                // The STUDYBOOKSNAME script interleaves time and book rows from makeBook, then
                // adds subject, term, aim and widget rows.
                bw.write(makeBook());
                bw.flush();
                bw.write(makeTime());
                bw.flush();
                bw.write(makeSubject());
                bw.flush();
                bw.write(makeTerm());
                bw.flush();
                bw.write(makeAim());
                bw.flush();
                bw.write(makeWidgetMsg());
                bw.flush();
                bw.close();
            } catch (Exception e) {
                return false;
            }
            return true;
        } else {
            return backupDB(context, file);
        }
    }

    /**
     * Writes a header line, then one quoted line per time record whose done value is not 0;
     * records with done equal to 0 are left out. The subject name is looked up per record, and
     * double quotes in a memo become full-width quotes so the CSV quoting stays balanced.
     */
    private String makeCSV_Data() {

        SubjectDataSource subjectDataSource = new SubjectDataSource(this);
        subjectDataSource.open();
        subjectDataSource.checkNullColumn();

        TimeDataSource timeDataSource = new TimeDataSource(this);
        timeDataSource.open();
        timeDataSource.checkNullColumn();

        List<Time> times = timeDataSource.getAllTimes();
        String str = "\"科目\",\"メモ\",\"開始年月日\",\"終了年月日\",\"開始時刻\",\"終了時刻\",\"勉強時間(分）\",\"評価\"" + "\n";
        for (int i = 0; i < times.size(); i++) {
            Time time = times.get(i);
            Subject sub = subjectDataSource.getSubjectInfo(time.getSubjectId());
            if (time.getDone() != 0) {
                str += String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%d\",\"%d\"" + "\n",
                        sub.getName(), time.getMemo().replaceAll("\"", "”"), DateTimeDBFormat.getStartDate(time), DateTimeDBFormat.getEndDate(time),
                        time.getStime(), time.getEtime(), time.getTotalTime(), time.getRating());
            }
        }
        // Both sources stay open through the loop, because each row needs a subject lookup while
        // the times are read.
        timeDataSource.close();
        subjectDataSource.close();

        return str;
    }


    /**
     * Emits one task INSERT per subject. A subject whose name matches one of fifteen fixed names
     * gets a matching image number from 49 to 63, and any other name gets 0.
     */
    private String makeTask() {
        SubjectDataSource subjectDataSource = new SubjectDataSource(this);
        subjectDataSource.open();
        subjectDataSource.checkNullColumn();
        List<Subject> subjects = subjectDataSource.getAllSubjects();
        String sentence = "";
        for (int i = 0; i < subjects.size(); i++) {
            Subject sub = subjects.get(i);
            int image_no = 0;
            if ("英語".equals(sub.getName()))
                image_no = 49;
            else if ("数学".equals(sub.getName()))
                image_no = 50;
            else if ("物理".equals(sub.getName()))
                image_no = 51;
            else if ("化学".equals(sub.getName()))
                image_no = 52;
            else if ("生物".equals(sub.getName()))
                image_no = 53;
            else if ("地学".equals(sub.getName()))
                image_no = 54;
            else if ("現国".equals(sub.getName()))
                image_no = 55;
            else if ("古文".equals(sub.getName()))
                image_no = 56;
            else if ("漢文".equals(sub.getName()))
                image_no = 57;
            else if ("政経".equals(sub.getName()))
                image_no = 58;
            else if ("倫理".equals(sub.getName()))
                image_no = 59;
            else if ("現社".equals(sub.getName()))
                image_no = 60;
            else if ("日本史".equals(sub.getName()))
                image_no = 61;
            else if ("世界史".equals(sub.getName()))
                image_no = 62;
            else if ("地理".equals(sub.getName()))
                image_no = 63;
            // Priority is negated into bar_order, so priority 3 becomes -3. The daily and weekly
            // aims use %f and the monthly and total aims %d, so the getter types must match or
            // String.format throws IllegalFormatConversionException.
            sentence += String.format("INSERT INTO task  (_id,title,bar_order,color, image_no, d_aim, w_aim, m_aim, t_aim) values ( " +
                    "%d,   %s,       %d,   %d,   %d,        %f,    %f,    %d,    %d);" + "\n", sub.getId(), DatabaseUtils.sqlEscapeString(sub.getName()),
                    sub.getPriority() * -1, sub.getColor(), image_no, sub.getDaylyAim(), sub.getWeeklyAim(),
                    sub.getMonthlyAim(), sub.getTotalyAim());
        }
        subjectDataSource.close();

        return sentence;
    }


    /**
     * Emits one time INSERT per record; stime and etime go inside double quotes unescaped, while
     * the memo goes through sqlEscapeString, which wraps it in single quotes and doubles any
     * inside.
     */
    private String makeMeasure() {
        TimeDataSource ds = new TimeDataSource(this);
        ds.open();
        List<Time> times = ds.getAllTimes();
        String sentence = "";
        for (int i = 0; i < times.size(); i++) {
            Time time = times.get(i);
            // notify is written as -1 and study_rating takes the rating.
            sentence += String.format("INSERT INTO time (_id, task_id, sdate, edate, week, stime, etime, ttime, done, memo, notify, study_rating) values ( " +
                    "%d,      %d,    %d,    %d,   %d,\"%s\",\"%s\",    %d,   %d,   %s,     %d,           %d);" + "\n", time.getId(), time.getSubjectId(), time.getStartDate(), time.getEndDate(),
                    time.getWeek(), time.getStime(), time.getEtime(), time.getTotalTime(), time.getDone(), DatabaseUtils.sqlEscapeString(time.getMemo()),
                    -1, time.getRating());
        }
        ds.close();
        return sentence;
    }


    /**
     * Uses the same time table name with more columns than makeMeasure: the rating goes into
     * spare_int and the notify count into spare_str.
     */
    private String makeTime() {
        TimeDataSource ds = new TimeDataSource(this);
        ds.open();
        List<Time> times = ds.getAllTimes();
        String sentence = "";
        for (int i = 0; i < times.size(); i++) {
            Time time = times.get(i);
            sentence += String.format("INSERT INTO time (_id, subject_id, sdate, edate, week, stime, etime, ttime, done, memo, notify, notify_id, weight, spare_int, spare_str) values (" +
                            "%d, %d, %d, %d, %d, \"%s\", \"%s\", %d, %d, %s, %d, %d, %d, %d, \"%s\");" + "\n", time.getId(), time.getSubjectId(), time.getStartDate(), time.getEndDate(),
                    time.getWeek(), time.getStime(), time.getEtime(), time.getTotalTime(), time.getDone(),
                    DatabaseUtils.sqlEscapeString(time.getMemo()), time.getNotify(), time.getNotifyId(), time.getWeight(), time.getRating(), time.getNotifyCount());
        }
        ds.close();
        return sentence;
    }


    /**
     * For each time record it writes a time INSERT whose book_id is the subject id, followed by a
     * book INSERT guarded by NOT EXISTS on subject_id. When the script is replayed in order, each
     * subject gets one book no matter how many records use it.
     */
    private String makeBook() {
        TimeDataSource ds = new TimeDataSource(this);
        ds.open();
        ds.checkNullColumn();
        List<Time> times = ds.getAllTimesBySubjectId();
        SubjectDataSource subjectDataSource = new SubjectDataSource(this);
        subjectDataSource.open();
        subjectDataSource.checkNullColumn();
        String sentence = "";
        for (int i = 0; i < times.size(); i++) {
            Time time = times.get(i);
            // start, end and unit are written as empty strings and book_rating as 0; only the
            // listed getters carry real data.
            sentence += String.format("INSERT INTO time (_id, book_id, subject_id, start,end,unit,sdate, edate, week, stime, etime, ttime, done, memo, notify, notify_id, weight, study_rating, book_rating, notify_count) values (" +
                            "%d, %d, %d, '', '', '', %d, %d, %d, \"%s\", \"%s\", %d, %d, %s, %d, %d, %d, %d, 0, \"%s\");" + "\n", time.getId(), time.getSubjectId(), time.getSubjectId(), time.getStartDate(), time.getEndDate(),
                    time.getWeek(), time.getStime(), time.getEtime(), time.getTotalTime(), time.getDone(),
                    DatabaseUtils.sqlEscapeString(time.getMemo()), time.getNotify(), time.getNotifyId(), time.getWeight(), time.getRating(), time.getNotifyCount());
            Subject sub = subjectDataSource.getSubjectInfo(time.getSubjectId());
            sentence += String.format("INSERT INTO book (_id, status, subject_id, type, title, author, publisher, asin, numberofpages, url, imageurl, imagepath, rotatecount, upload) " +
                            "SELECT %d, 1, %d, 0, %s,  '', '', '', 0, '', '', '', 0, 0 WHERE NOT EXISTS (SELECT 1 FROM book WHERE subject_id=%d );"
                            + "\n", time.getSubjectId(), time.getSubjectId(), DatabaseUtils.sqlEscapeString(sub.getName()), time.getSubjectId());
        }
        subjectDataSource.close();
        ds.close();
        return sentence;
    }


    /**
     * Emits one subject INSERT per subject, keeping the priority sign and the back color as they
     * are; the aims follow the same %f and %d split as makeTask.
     */
    private String makeSubject() {
        SubjectDataSource subjectDataSource = new SubjectDataSource(this);
        subjectDataSource.open();
        subjectDataSource.checkNullColumn();
        List<Subject> subjects = subjectDataSource.getAllSubjects();
        String sentence = "";
        for (int i = 0; i < subjects.size(); i++) {
            Subject sub = subjects.get(i);
            sentence += String.format("INSERT INTO subject (_id, name, d_aim, w_aim, m_aim, t_aim, priority, color, backcolor) values (%d, %s, %f, %f, %d, %d, %d, %d, %d);" + "\n", sub.getId(), DatabaseUtils.sqlEscapeString(sub.getName()),
                    sub.getDaylyAim(), sub.getWeeklyAim(), sub.getMonthlyAim(), sub.getTotalyAim(),
                    sub.getPriority(), sub.getColor(), sub.getBackColor());
        }
        subjectDataSource.close();
        return sentence;
    }

    /**
     * Emits one widget INSERT per stored message, escaping the target text and writing the date as
     * an integer.
     */
    private String makeWidgetMsg() {
        WidgetMsgDataSource ds = new WidgetMsgDataSource(this);
        ds.open();
        ds.checkNullColumn();
        List<WidgetMsg> datas = ds.getAllDatas();
        String sentence = "";
        for (int i = 0; i < datas.size(); i++) {
            WidgetMsg data = datas.get(i);
            sentence += String.format("INSERT INTO widget (_id, target, date) values (%d, %s, %d);" + "\n", data.getId(), DatabaseUtils.sqlEscapeString(data.getTarget()),
                    data.getDate());
        }
        ds.close();
        return sentence;
    }


    /**
     * The data source returns an untyped List, so each element is cast to Term.
     */
    private String makeTerm() {
        TermDataSource ds = new TermDataSource(this);
        ds.open();
        ds.checkNullColumn();
        List datas = ds.getAllData();
        String sentence = "";
        for (int i = 0; i < datas.size(); i++) {
            Term data = (Term) datas.get(i);
            sentence += String.format("INSERT INTO term (_id, name, start, end) values (%d, %s, %d, %d);" + "\n", data.getId(), DatabaseUtils.sqlEscapeString(data.getName()),
                    data.getStart(), data.getEnd());
        }
        ds.close();
        return sentence;
    }


    /**
     * Emits one aim INSERT per row, linking a subject id and a term id to a value, all as
     * integers.
     */
    private String makeAim() {
        AimDataSource ds = new AimDataSource(this);
        ds.open();
        ds.checkNullColumn();
        List<Aim> datas = ds.getAllDatas();
        String sentence = "";
        for (int i = 0; i < datas.size(); i++) {
            Aim data = datas.get(i);
            sentence += String.format("INSERT INTO aim (_id, subject, term, value) values (%d, %d, %d, %d);" + "\n", data.getId(), data.getSubjectId(), data.getTermId(),
                    data.getValue());
        }
        ds.close();
        return sentence;
    }


    /**
     * Worker-thread restore. On success it closes this screen, restarts WeekCalendarActivity on
     * top of a cleared stack and refreshes the widgets. On a failed restore or an exception it only
     * dismisses progress and shows a toast.
     */
    Runnable restoreRunnable = new Runnable() {
        public void run() {
            exec_status = false;
            try {
                if (!readSQL(restore_filename))
                    throw new IOException(restore_filename);
                exec_done();
            } catch (Exception e) {
                exec_done();
                asyncToast("リストアできませんでした。\n確認後、やり直してください。");
                return;
            }
            Sound.pon(BackupActivity.this);
            finish();
            Intent intent = new Intent(BackupActivity.this, WeekCalendarActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            Widget widget = new Widget();
            widget.updateAllWidgets(BackupActivity.this);
        }
    };

    /**
     * Same busy-state pattern as selectBackupFile, with the restore message and restoreRunnable.
     */
    private void selectRestoreFile() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.backup_restor_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(restoreRunnable).start();
        } catch (Exception e) {
        }
    }

    /**
     * The second line of the file decides the format. If it starts with "INSERT", the file is
     * replayed as an SQL script through DBVersionDataSource. Otherwise, or if reading fails, the
     * file is copied over the database as a binary. The first line is read and ignored. Returns
     * false when the file is missing, the script fails or the copy fails.
     */
    private Boolean readSQL(String filename) {
        Boolean restored = true;
        File sqlite = new File(filename);
        // A missing file shows an error toast, finishes the screen and returns false, so
        // restoreRunnable also shows its own failure toast.
        if (!sqlite.exists()) {
            asyncToast(getString(R.string.backup_error_message));
            finish();
            return false;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(sqlite));
            try {
                String line = br.readLine();
                // A file with fewer than two lines leaves line null. The length() call then
                // throws, which is not an IOException, so the exception reaches the catch in
                // restoreRunnable and a failure toast is shown.
                line = br.readLine();
                // The line must be longer than six characters, so a line reading just "INSERT"
                // goes to the binary copy.
                if ((line.length() > 6) && (line.substring(0, 6).equals("INSERT"))) {
                    DBVersionDataSource ds = new DBVersionDataSource(this);
                    ds.open();
                    try {
                        // restoreBackup replays the file; any exception marks the restore as
                        // failed, and the source is closed either way.
                        ds.restoreBackup(filename);
                    } catch (Exception e) {
                        restored = false;
                    }
                    ds.close();
                } else {
                    restored = restoreDB(sqlite);
                }
            } catch (IOException e) {
                // A read error falls back to copying the file as a binary database.
                restored = restoreDB(sqlite);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            restored = restoreDB(sqlite);
        }
        // Runs after either restore path, including after a failed one, so the term table is
        // checked on every restore that gets this far.
        TermDataSource ds = new TermDataSource(this);
        ds.open();
        ds.existcheck();
        ds.close();
        return restored;
    }


    /**
     * Copies the live database to sqlite through DBCopy.fromDB; only an IOException is reported as
     * false.
     */
    private Boolean backupDB(Context context, File sqlite) {
        try {
            new DBCopy().fromDB(context, sqlite);
            return true;
        } catch (IOException ie) {
            return false;
        }
    }

    /**
     * Copies sqlite over the live database through DBCopy.toDB, with the same IOException to false
     * mapping.
     */
    private Boolean restoreDB(File sqlite) {
        try {
            new DBCopy().toDB(this, sqlite);
            return true;
        } catch (IOException ie) {
            return false;
        }
    }

    /**
     * Posts the toast to the Handler from setBackup, so worker threads can call it; it relies on
     * setBackup having run first.
     */
    private void asyncToast(final String message) {
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /*
     * 処理中はfalseを返す
     */
    private Boolean exec_status() {
        if (progressDialog != null) {
            asyncToast("処理中です");
            return false;
        } else
            return true;
    }

    /**
     * False only while a worker runnable runs, from its start until exec_done; only
     * dispatchKeyEvent reads it.
     */
    private Boolean exec_status = true;

    /**
     * Called from both worker runnables on every outcome, and from cancel_backup, to clear both
     * busy markers together.
     */
    private void exec_done() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        exec_status = true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While a job runs, the back key is consumed and a toast is shown, so the screen cannot be
        // closed mid-write.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (!exec_status)) {
            asyncToast("処理中です");
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Opens the store listing of the app targeted by the STUDYBOOKSNAME conversion; setting the
     * class name sends the intent straight to the store app's browser activity.
     */
    public void onClick_convert_explain2(View v) {
        Uri uri = Uri.parse("market://details?id=jp.melvono.hiron.StudyBookManager");
        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
        intent2.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        startActivity(intent2);
    }

    /**
     * Same as onClick_convert_explain2, for the app targeted by the TIMESCHEDULEAME conversion.
     */
    public void onClick_convert_explain3(View v) {
        Uri uri = Uri.parse("market://details?id=jp.melvono.hiron.TimeSchedule");
        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
        intent2.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        startActivity(intent2);
    }

}
