package com.elvotra.route220;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvotra.route220";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "evway";
  public static final int VERSION_CODE = 11243;
  public static final String VERSION_NAME = "220.17.8";
  public static final Boolean DEBUG_MODE = false;
  public static final String GOOGLE_SING_CLIENT_ID = "YOUR_GOOGLE_SIGN_IN_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean IS_EVWAY = true;
  public static final boolean IS_MOBILIZE = false;
  public static final boolean IS_MY_EV_FLEET = false;
}
