package com.jalsano.jalsano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalsano.jalsano.MyJalsanoLeMans";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lemans";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
}
