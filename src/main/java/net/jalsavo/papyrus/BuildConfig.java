package net.jalsavo.papyrus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "distribution";
  public static final String LIBRARY_PACKAGE_NAME = "net.jalsavo.papyrus";
}
