/*
 * Shows a dialog that lists the sub-folders and audio files of external storage. The user can walk
 * through folders and pick one file or the built-in alarm sound. current_path holds the folder
 * names below the storage root, getCurrentPath joins them, and setList lists that folder into
 * filelist and the ListView. The click listener edits current_path and calls setList again, saving
 * each folder change with MyPref.saveMusicDir. Picking an entry ends the dialog, writes the choice
 * to tv_music and saves it with MyPref.saveMusicInfo.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import jp.melvono.hiron.StudyManager.gui.FileListAdapter;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.util.FileInfo;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.SDCheck;

/**
 * Modal picker for an audio file under external storage; the chosen name goes to tv_music as underlined
 * text and into its tag, and the directory and file are saved to preferences.
 */
public class FileList {

	/**
	 * Kept as a field so the click listener can dismiss the dialog, which is only created after
	 * the listener is set.
	 */
	MyDialog dialog_win;
	/**
	 * Rows currently shown; the positions passed to onItemClick index this list, so it is replaced
	 * together with the adapter.
	 */
	ArrayList<FileInfo> filelist;
	/**
	 * Folder names from the storage root down, one entry per level; the list is empty at the root.
	 */
	ArrayList<FileInfo> current_path;
	FileListAdapter adapter;

	public FileList(final Context con, final TextView tv_music) {

		SDCheck sdCheck = new SDCheck();
		// Without usable storage, no dialog is built or shown.
		if (!sdCheck.check(con))
			return;

		LayoutInflater inflater = LayoutInflater.from(con);
		View layout = inflater.inflate(R.layout.fileselect_dialog,
				(ViewGroup) ((Activity) con).findViewById(R.id.fileselect_dialog), false);

		AlertDialog.Builder builder = new AlertDialog.Builder(con, R.style.DialogCustomTheme);
	    builder.setView(layout);
	    builder.setMessage("選択してください");
	    
	    TextView tv2 = (TextView)layout.findViewById(R.id.path);
	    tv2.setVisibility(View.GONE);
	    
		current_path = new ArrayList<FileInfo>(); 
		String musicpath = MyPref.loadMusicDir(con);
		if (musicpath != null) {
			// The saved path starts with "/", so split gives an empty first element, which the
			// loop skips: "/Music/Pop" becomes ["", "Music", "Pop"] and yields the entries Music
			// and Pop.
			String str[] = musicpath.split("/"); 
			for (int i = 1; i < str.length; i++){
				FileInfo fobj = new FileInfo();
				fobj.filename = str[i]; 
				fobj.type = 1;
				current_path.add(fobj);
			}
		}

		final ListView lv = (ListView) layout.findViewById(R.id.filelist);
		setList(con, lv);
		lv.setOnItemClickListener (new ListView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row types set by setList: 0 is the alarm, 1 goes up a level, 2 is a folder and 3
				// is an audio file.
				int type = filelist.get(position).type;
				FileInfo fobj;
				switch (type) {
				case 0:	// アラーム選択
					dialog_win.dismiss();
					tv_music.setText(Html.fromHtml("<u>アラーム</u>")); 
					tv_music.setTag("");
					setNewFile(con, null, null);
					break;
				case 1:	// 上のディレクトリに戻る
					// A type 1 row only appears below the root, so current_path has at least one
					// entry to remove.
					current_path.remove(current_path.size()-1);
					setList(con, lv);
					setNewDir(con);
					break;
				case 2:	// ディレクトリ選択
					fobj = new FileInfo();
					fobj.filename = filelist.get(position).filename;
					current_path.add(fobj);
					setList(con, lv);
					setNewDir(con);
					break;
				case 3:	// ファイル選択
					dialog_win.dismiss();
					fobj = new FileInfo();
					fobj.filename = filelist.get(position).filename;
					// The file name is appended before getCurrentPath is called, so the path
					// passed to setNewFile ends with a slash and that name, e.g.
					// "/Music/song.mp3".
					current_path.add(fobj);
					tv_music.setText(Html.fromHtml("<u>"+filelist.get(position).filename+"</u>")); 
					tv_music.setTag(filelist.get(position).filename);
					setNewFile(con, getCurrentPath(), filelist.get(position).filename);
					break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog_win = new MyDialog(dialog);
		dialog_win.show();
	}
	
	private void setList(Context context, ListView lv)
	{
		String path = getCurrentPath();
		// getCurrentPath gives "" at the root or e.g. "/Music/Pop", which is appended to the
		// storage directory path.
		String current = Environment.getExternalStorageDirectory().getPath()+ path;
		String name = null;
		File current_dir = new File(current);

		// A saved folder that no longer exists sends the view back to the storage root and drops
		// the stored levels.
		if (!current_dir.exists()) {
			current_path.clear();
			current_path = new ArrayList<FileInfo>();
			current = Environment.getExternalStorageDirectory().getPath();
			path = "";
			current_dir = new File(current);
		}
		
		ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		FileInfo obj;

		// The first row is "go up" below the root and the alarm choice at the root.
		if (path.length() > 0) {
		    obj = new FileInfo();
			obj.type = 1;
			obj.filename = "(上のディレクトリに戻る)";
			list.add(obj);
		}
		else {
		    obj = new FileInfo();
			obj.type = 0;
			obj.filename = "アラーム";
			list.add(obj);
		}
		
		File[] all = listSortedFiles(current_dir);
		// A folder that cannot be listed shows as empty: only the new header row.
		if (all == null)
			all = new File[0];

        for (int i = 0; i < all.length; i++) {
        	if (all[i].isDirectory()) {
        	    obj = new FileInfo();
        		obj.type = 2;
        		obj.filename = all[i].getName();
				list.add(obj);
        	}
        	else {
        		name = all[i].getName();
        		// Only names longer than four characters are checked, and their last four
        		// characters are compared without case, so "song.MP3" matches ".mp3" while
        		// "a.mp3x" or a name of just ".ogg" does not.
        		if (name.length() > 4) {
        			String	ext = name.substring(name.length() - 4);
        			String	match_exts[] = {".mp3", ".wav", ".3gp", ".mp4", ".m4a", ".ogg"};
        			for (int k = 0; k < match_exts.length; k++)
        				if (ext.equalsIgnoreCase(match_exts[k])) {
	        			    obj = new FileInfo();
        					obj.type = 3;
        					obj.filename = all[i].getName();
        					list.add(obj);
        				}
        		}
        	}
        }
		// filelist is set along with the new adapter so row positions and list indices stay
		// aligned.
		adapter = new FileListAdapter(context, list);
		lv.setAdapter(adapter);
		filelist = list;
	}
	
	/**
	 * Puts a slash before each level, e.g. [Music, Pop] gives "/Music/Pop".
	 */
	private String getCurrentPath() {
		String path = "";
		for (int i = 0; i < current_path.size(); i++)
			path += "/" + current_path.get(i).filename;
		return path;
	}
	
	private void setNewDir(Context con) {
		String path = getCurrentPath();
		MyPref.saveMusicDir(con, path);
	}
	
	private void setNewFile(Context con, String dir, String file) {
		MyPref.saveMusicInfo(con, dir, file);
	}
	
	/**
	 * Returns the folder's entries sorted by name through FileWrapper, which uses
	 * String.compareTo. The order is therefore case-sensitive ("Zoo" before "apple"), and folders
	 * and files are mixed; returns null when listFiles does.
	 */
	public static File[] listSortedFiles(File file) {
        final File[] afiles = file.listFiles();
        if (afiles == null) {
                return null;
        }

        FileWrapper[] files = new FileWrapper[afiles.length];

        // wrap the files
        for (int i = 0; i < files.length; i++) {
                files[i] = new FileWrapper(afiles[i]);
        }

        // sort the files
        Arrays.sort(files);

        // return the files from inside the wrapper
        File[] sortedFiles = new File[afiles.length];
        for (int i = 0; i < afiles.length; i++) {
                sortedFiles[i] = files[i].getFile();
        }

        return sortedFiles;
	}

}
