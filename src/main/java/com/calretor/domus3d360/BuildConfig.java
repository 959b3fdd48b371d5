package com.calretor.domus3d360;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.calretor.porcelanosa360";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "porcelanosa";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.4";
}
