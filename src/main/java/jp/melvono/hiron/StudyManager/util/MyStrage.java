/*
 * Finds the internal and removable storage roots and converts between file paths and media content
 * URIs. getExStorage and getMount_sd each compute their root once and cache it in the two fields.
 * getMount_sd reads candidate mount points from vold.fstab, keeps those that isMounted finds in
 * /proc/mounts, and falls back to the internal root. pathCheck reads the cached fields directly,
 * so getExStorage and getMount_sd must have run first for its roots to be non-empty. UriToPath,
 * PathToUri and getBackupPath each try a fixed series of root prefixes, upper-case variants and
 * media-store queries until one succeeds.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class MyStrage {
	/**
	 * Cached roots, where the empty string marks a root not yet computed; once set, neither is
	 * recomputed for the life of this instance.
	 */
	private String SDpath = "";	private String ExStrage = "";		
 	/**
 	 * 内部ストレージのパスの取得
 	 * @return Path
 	 */	
 	public String getExStorage(){
		if (ExStrage.length() == 0) {
			// 内部ストレージのパス取得
 			ExStrage = Environment.getExternalStorageDirectory().getPath();
        	if (ExStrage.length() > 1) {
        		if ("/".equals(ExStrage.substring(ExStrage.length()-1, ExStrage.length()-1))) {
        			ExStrage = ExStrage.substring(0, ExStrage.length()-2);			
        		};
        	}
        }
        return ExStrage;
 	}
	
 	/**
 	 * SDカードのパスの取得
 	 * @return Path
 	 */	
    public String getMount_sd() {        	    	
    	Scanner scanner = null;        	    	
    	try {
    		// Parsing runs only while no SD path is cached; the fallback below also fills SDpath,
    		// so a failed search is not retried either.
    		if (SDpath.length() == 0) {
		    	// If this file is absent, the catch below takes the internal storage root as the
		    	// SD path.
		    	File file = new File("/system/etc/vold.fstab");	        	 
		        scanner = new Scanner(new FileInputStream(file));
        
		        List<String> path = new ArrayList<String>();
		        String rline = "";	        
		        String[] tmp;	        
		        while (scanner.hasNextLine()) {
		            rline = scanner.nextLine();	            
		            // Only dev_mount and fuse_mount lines are used; their third
		            // whitespace-separated field is the mount point. Tabs are turned into spaces
		            // first so one split on runs of spaces handles both separators and repeats.
		            if (rline.startsWith("dev_mount") || rline.startsWith("fuse_mount")) {
		                rline = rline.replaceAll("\t", " ");
		                tmp = rline.split(" +");
		                if (!path.contains(tmp[2])) 
		                    path.add(tmp[2]);                
		            }
		        }
		        scanner.close();
	        
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        // API レベル9 以上               
			        if (!Environment.isExternalStorageRemovable()) { 
			            // 直ストしてた場合,sdcard のダブリになるので外す               	
			        	path.remove(Environment.getExternalStorageDirectory().getPath());		        
			        }
	            }
		        //ここからマウント中のパスだけ取得
	            for (int i = 0; i < path.size(); i++) {
	            	// マウント中の sd のみピックアップさせる
	            	if (!isMounted(path.get(i))) {
	            		// Stepping i back after a removal keeps the element that shifted into slot
	            		// i from being skipped.
	            		path.remove(i);
	            		i--;
	            	}
	            }
	           
	            //パスの格納
	            if (path.size() > 0) {
	            	// The first mounted candidate in file order wins.
	            	SDpath = path.get(0);
	            }
	            if (SDpath.length() > 1) {
	        		// Strips one trailing slash, e.g. "/mnt/sdcard/" becomes "/mnt/sdcard", so
	        		// callers can append paths that begin with "/".
	        		if ("/".equals(SDpath.substring(SDpath.length()-1, SDpath.length()))) {
	        			SDpath = SDpath.substring(0, SDpath.length()-1);			
	        		};
	        	}
		        
    		}
	    } catch (FileNotFoundException e) {
            SDpath = getExStorage();
        } finally {
	    	if(scanner != null) scanner.close();
	    }
    	// When no candidate is mounted, SDpath stays empty, so the internal root is used and
    	// cached instead.
    	if (SDpath.length() == 0) {
    		SDpath = getExStorage();
    	}
        return SDpath;
    }

    /**
     * Returns true if any line of /proc/mounts contains mountPoint as a substring, so a point that
     * is a prefix of another mounted path also matches; an unreadable file yields false.
     */
    public boolean isMounted(String mountPoint) {
        Scanner scanner = null;
        try {
            File file = new File("/proc/mounts");
            scanner = new Scanner(new FileInputStream(file));
            while (scanner.hasNextLine()) {
                String rline = scanner.nextLine();
                if (rline.contains(mountPoint)) {
                    return true;
                }
            }
            return false;
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            if(scanner != null) scanner.close();
        }
    }

	/**
	 * ストレージのパスを付けたパスの取得（必要ならフォルダを作成する）
	 * @return Path
	 */	
	public String pathCheck(String Path, Boolean fileCheck) {
		// Splitting an absolute path gives an empty first element, e.g.
		// "/storage/emulated/0/a/b.txt" becomes ["", "storage", "emulated", "0", "a", "b.txt"].
		String[] p = Path.split("/");
		// ch is the index of the first segment after a matching root, or 0 when the path is not
		// under that root; with ExStrage "/storage/emulated/0" the path above gives 4.
		int ch = checkStrage(p, ExStrage);
		
		String ch_dir = "";
		if (ch > 0) {
			ch_dir += ExStrage + "/";
		} else if ((ch = checkStrage(p, SDpath)) > 0 ) {
			ch_dir += SDpath + "/";	
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File file = new File(SDpath + Path);
			if (!file.exists()){
				ch_dir += ExStrage + "/";
			}else{
				ch_dir += SDpath + "/";
			}	
		} else {
			ch_dir += SDpath + "/";
		};
		
        // Walks the directory segments after the root; continuing the example, i=4 adds "a/", and
        // the final element "b.txt" is appended after the loop as the file name. Empty segments
        // from a leading or doubled slash are skipped.
        for(int i = ch; i < p.length - 1; i++){
        	if (p[i].length() == 0) {
        		continue;
        	}
        	ch_dir += p[i] + "/";
        	File dir = new File(ch_dir);
        	// Directories are created only when fileCheck is true, one level per step, which works
        	// because this loop makes parents before children.
        	if (!dir.exists() && fileCheck) {
        		dir.mkdir();	//なければフォルダの作成
        	}
        }
        ch_dir += p[p.length - 1];
        
        return ch_dir;
	}	

	/**
	 * Returns the number of root segments when each one after the leading empty element equals p
	 * at the same position, otherwise 0; an empty root splits to one element and so yields 1.
	 */
	private int checkStrage( String[] p, String root) {
		String[] s = root.split("/");
		if (s.length > p.length) {
			return 0;
		}
		
		for(int i = 1; i < s.length; i++){
			if (!s[i].equals(p[i])) {
				return 0;
			}
		}
		
		return s.length;	
	}

	/**
	 * Uriから、パスに翻訳する
	 * @return Path
	 */	
	public String UriToPath(Context context, String uri){
	
	        //コンテントの場合
	        if (uri.length() > 10) {
	        	if ("content://".equals(uri.substring(0, 10))) {
	        		Uri contentUri = Uri.parse(uri);
	        		Cursor cursor = null;
			        try {
			        	cursor = context.getContentResolver().query(contentUri, null, null, null, null);
			        	cursor.moveToFirst();
			        	String dataPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			            
			            // The stored media path is returned relative to the SD root when it lies
			            // under it.
			            return omitSdPath(dataPath);
				          	            	        	
			        } catch (Exception e) {
			        	// 取得できない場合は空文字を返す
			        } finally {
			        	if (cursor != null) cursor.close();
			        }  	
	        	}
	        }
	        
	        //ストレージの場合
	        if (uri.length() > 7) {
	        	if ("file://".equals(uri.substring(0, 7))) {        		
	        		return uri.substring(7);
	        	}
	        }
        
        return "";
        
	}
	
	/*
	SDカードのパスを取り除く（該当しない場合は"file://"を取り除く）
	*/
	private String omitSdPath(String uri) {
		// The first call here may scan vold.fstab and /proc/mounts. Example: with SD root
		// "/mnt/sdcard", "/mnt/sdcard/a.jpg" becomes "/a.jpg"; the path must be strictly longer
		// than the root to be stripped.
		String sdPath = getMount_sd();
		if (uri.length() > sdPath.length()) {
			if (sdPath.equals(uri.substring(0, sdPath.length()))) {
				return uri.substring(sdPath.length(), uri.length());
			}	
		}
		return omitFileScheme(uri);
	}
	
	/*
	"file://"を取り除く
	*/
	private String omitFileScheme(String uri) {
		if (uri.length() > 7) {
        	if ("file://".equals(uri.substring(0, 7))) {        		
        		return uri.substring(7);
        	}
		} 
		return uri;
	}
		
 	/**
 	 * パスからUriに翻訳する
 	 * @return Uri
 	 */	
	public String PathToUri(Context context, String uri, String path){
		// Tries, in order, a media-store match on path, a file URI for path, then the SD root, the
		// internal root and upper-case variants of path under each. Each prefixed step queries the
		// media store and falls back to a file URI if the file exists but no row is read.
		Cursor cursor = null ;
		Uri dat = null;
		
		//内部ストレージに保存されているパスから
		try {
			cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Images.ImageColumns.DATA + " =?",
						new String[] {path},
						null);

	        cursor.moveToFirst();
		    // The result is the content URI, a slash and the row's _ID; any exception here, such
		    // as from reading an empty result, moves on to the next attempt.
		    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
    		return uri;
		} catch ( Exception e ) {
			// 見つからない場合は次の方法を試す
		} finally {
			if (cursor != null) cursor.close();
		}
		
		//ファイルパスからdatを取得
		File file = new File(path);
		if(file.exists()){
			dat = Uri.fromFile(file);
			if (dat != null) {
				return dat.toString();				
			}
		}
		
		//SDカードのパスを付けたして対応
		String fullPath = getMount_sd() + path;
		file = new File(fullPath);
		if(file.exists()){
			try {
				cursor = context.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							null,
							MediaStore.Images.ImageColumns.DATA + " =?",
							new String[] {fullPath},
							null);

		        cursor.moveToFirst();
		        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	    		return uri;			
			} catch ( Exception e ) {
				dat = Uri.fromFile(file);
				if (dat != null) {
					return dat.toString();				
				}				
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		
		// 内部ストレージのパス取得
		fullPath = getExStorage() + path;
		file = new File(fullPath);
		if(file.exists()){
			try {
				// This step searches the internal media table, while the other prefixed steps
				// search the external one.
				cursor = context.getContentResolver().query(
							MediaStore.Images.Media.INTERNAL_CONTENT_URI,
							null,
							MediaStore.Images.ImageColumns.DATA + " =?",
							new String[] {fullPath},
							null);

		        cursor.moveToFirst();
		        uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	    		return uri;			
			} catch ( Exception e ) {
				dat = Uri.fromFile(file);
				if (dat != null) {
					return dat.toString();				
				}	
			} finally {
				if (cursor != null) cursor.close();
			}
		}	
		
		//大文字対応
		fullPath = getExStorage() + path.toUpperCase();
		file = new File(fullPath);
		if(file.exists()){
			try {
				cursor = context.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							null,
							MediaStore.Images.ImageColumns.DATA + " =?",
							new String[] {fullPath},
							null);

		        cursor.moveToFirst();
		        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	    		return uri;			
			} catch ( Exception e ) {
				dat = Uri.fromFile(file);
				if (dat != null) {
					return dat.toString();				
				}	
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		//大文字対応
		fullPath = getMount_sd() + path.toUpperCase();
		file = new File(fullPath);
		if(file.exists()){
			try {
				cursor = context.getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							null,
							MediaStore.Images.ImageColumns.DATA + " =?",
							new String[] {fullPath},
							null);

		        cursor.moveToFirst();
		        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	    		return uri;			
			} catch ( Exception e ) {
				dat = Uri.fromFile(file);
				if (dat != null) {
					return dat.toString();				
				}	
			} finally {
				if (cursor != null) cursor.close();
			}
		}
		// When nothing matches, the caller's own uri argument comes back unchanged.
		return uri;
	}

 	/**
 	 * 存在するバックアップファイルのパスを探す（見つからない場合は元のパスを返す）
 	 * @return Path
 	 */	
	public String getBackupPath(String path) {
		// Tries path as given, then under the SD root, then the internal root, then upper-case
		// under the internal and then the SD root, returning the first that exists or else the
		// original path.
		File file = new File(path);
		if (file.exists()) {
			return path;
		} else {
			String fullPath = getMount_sd() + path;
			file = new File(fullPath);			
			if (file.exists()) {
				return fullPath;
			} else {
				//フラッシュメモリ→中探す
				fullPath = getExStorage() + path;
				file = new File(fullPath);			
				if (file.exists()) {
					return fullPath;
				} 
				//環境による大文字対応
				fullPath = getExStorage() + path.toUpperCase();
				file = new File(fullPath);			
				if (file.exists()) {
					return fullPath;
				} 
				//SDカード→中探す
				fullPath = getMount_sd() + path.toUpperCase();
				file = new File(fullPath);			
				if (file.exists()) {
					return fullPath;
				} 
			}
		}			
		return path;
	}
}
