package com.lanvilor.pro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanvilor.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "";
  /**
   * @deprecated APPLICATION_ID should be used instead
   */
  @Deprecated
  public static final String PACKAGE_NAME = "com.lanvilor.pro";
}
