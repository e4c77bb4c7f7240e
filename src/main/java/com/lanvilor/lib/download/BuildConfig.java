package com.lanvilor.lib.download;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilor.lib.download";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.lanvilor.lib.download";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
}
