package com.tellatro.under30;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.tellatro.under30";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "under30";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "2.3.2";
}
