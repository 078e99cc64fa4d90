package net.jalsavo.bookapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String LIBRARY_PACKAGE_NAME = "net.jalsavo.bookapp";
    public static final String BUILD_TYPE = "distribution";
}
