package com.ht507.sertracenactivos;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ht507.sertracenactivos";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "1.3.54";
}
