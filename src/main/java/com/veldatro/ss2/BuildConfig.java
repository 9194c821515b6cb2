package com.veldatro.ss2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veldatro.ss2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.168";
  public static final int VERSION_CODE = 221681;
}
