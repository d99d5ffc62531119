package com.cyterio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyterio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 227;
  public static final String VERSION_NAME = "21.1.15";
  public static final String API_URL = "https://api.app.example";
  public static final String GOOGLE_ANALYTICS_TOKEN = "YOUR_GOOGLE_ANALYTICS_TOKEN";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
}
