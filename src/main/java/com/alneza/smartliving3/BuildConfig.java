package com.alneza.smartliving3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alneza.smartliving3";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "com";
  public static final int VERSION_CODE = 81382;
  public static final String VERSION_NAME = "1.3.8";
}
