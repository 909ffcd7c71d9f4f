package com.pridaria.pirates;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.pridaria.pirates";
  public static final String BUILD_TYPE = "submissionobb_unsigned";
  public static final String FLAVOR = "fat";
  public static final int VERSION_CODE = 1000945;
  public static final String VERSION_NAME = "3.8.0";
}
