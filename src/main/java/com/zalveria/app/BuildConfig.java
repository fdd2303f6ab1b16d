package com.zalveria.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.calorieto.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "2.9.1";

  public static final String BASE_URL = "https://app.example";
}
