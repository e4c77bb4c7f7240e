package com.lanvilor.libclient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilor.libclient";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  @Deprecated
  public static final String PACKAGE_NAME = "com.lanvilor.libclient";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
}
