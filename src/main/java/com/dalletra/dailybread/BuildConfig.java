package com.dalletra.dailybread;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalletra.dailybread";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 192;
  public static final String VERSION_NAME = "5.2.4";
}
