package com.lanvilor.libmedia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilor.libmedia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.lanvilor.libmedia";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
