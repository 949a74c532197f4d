package io.didomi.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.didomi.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "io.didomi.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.19.2";
  public static final String API_URL = "https://mobile-1192.api.privacy-center.org/";
  public static final String SDK_URL = "https://sdk.privacy-center.org/";
}
