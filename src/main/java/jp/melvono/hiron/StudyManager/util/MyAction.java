/*
 * Two distinct integer request codes, 0 and 1, for activity results.
 */
package jp.melvono.hiron.StudyManager.util;

/**
 * startActivityForResult の要求コード
 */
public class MyAction {
	public static final int ACTIVITY_CREATE = 0;
	public static final int REQUEST_VOICE = 1;
}
