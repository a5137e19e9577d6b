package com.wellelio.nutapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenranor.blehunter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nutGoogle";
  public static final int VERSION_CODE = 20240710;
  public static final String VERSION_NAME = "3.14.11";
}
