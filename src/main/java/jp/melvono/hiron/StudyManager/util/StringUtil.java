package jp.melvono.hiron.StudyManager.util;

/**
 * 文字列処理のメソッド群
 */
public class StringUtil {
	
	/**
	 * The result is at most i characters: i-1 characters plus an ellipsis. Example:
	 * limit("abcdef", 4) gives "abc…". i must be at least 1.
	 */
	public static String limit(String tmp, int i) {
    	if (tmp.length() > i) {
    		tmp = tmp.substring(0, i-1) + "…";
    	}
    	return tmp;
	}

}
