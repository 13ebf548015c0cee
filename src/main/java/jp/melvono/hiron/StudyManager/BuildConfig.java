package jp.melvono.hiron.StudyManager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.melvono.hiron.StudyManager";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.6.8";
  public static final int VERSION_CODE = 368;
  public static final boolean DEBUG_MODE = false;
}
