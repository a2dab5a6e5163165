package jp.co.sollavan.moonwish;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.sollavan.moonwish";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.5";
  public static final boolean IS_DEBUG = false;
  public static final java.util.Date buildTime = new java.util.Date(1670117905342L);
}
