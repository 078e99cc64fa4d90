package kr.co.fennenia.yulhyulgangho;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.fennenia.yulhyulgangho";
  public static final String BUILD_TYPE = "distribution";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 3710;
  public static final String VERSION_NAME = "3.7.1";
}
