package com.solvifen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvifen.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.30";
  public static final boolean LITE = false;
  public static final String VERSION_URL = "https://updates.example/version.json";
}
