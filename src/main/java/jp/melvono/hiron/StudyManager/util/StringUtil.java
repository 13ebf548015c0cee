package jp.melvono.hiron.StudyManager.util;

/**
 * 文字列処理のメソッド群
 */
public class StringUtil {
	
	/**
	 * The result is at most maxLength characters: maxLength-1 characters plus an ellipsis.
	 * Example: limit("abcdef", 4) gives "abc…". maxLength must be at least 1.
	 */
	public static String limit(String text, int maxLength) {
    	if (text.length() > maxLength) {
    		text = text.substring(0, maxLength-1) + "…";
    	}
    	return text;
	}

}
