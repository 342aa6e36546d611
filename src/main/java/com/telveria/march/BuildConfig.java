package com.telveria.march;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telveria.march";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.4.1";
  public static final String UPDATE_CHECK_URL = "https://updates.example/images/march-version.json";
}
