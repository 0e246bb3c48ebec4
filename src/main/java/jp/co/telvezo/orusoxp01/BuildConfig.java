package jp.co.telvezo.orusoxp01;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.co.telvezo.orusoxp01";
  public static final String BUILD_TYPE = "armLibsTestsigned";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "1.8.0.150";
}
