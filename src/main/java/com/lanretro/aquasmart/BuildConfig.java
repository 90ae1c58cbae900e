package com.lanretro.aquasmart;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanretro.aquasmarte3wifi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "E3_Wifi";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "2.0.1";
}
