package com.android.wt.livestudio;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.android.wt.livestudio";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.7.9";
  public static final int VERSION_CODE = 179;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
