package ru.brinetia.intercom;

/**
 * Automatically generated file. DO NOT MODIFY
 */

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.safe.intercom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "safe";
  public static final int VERSION_CODE = 4420;
  public static final String VERSION_NAME = "1.1.8.2.4420";
  public static final String AUTHORITY = "pl.safe.intercom.provider";
}
