package io.adn.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.adn.sdk";
  public static final String BUILD_TYPE = "release";

  public static final String TRACKER_BASE_URL = "https://collector.adexchange.example/sdk";

  public static final String REQUEST_AD_BASE_URL = "https://bidder.adexchange.example/rtb/adn/bid";

  public static final boolean  FORCE_LOGS = false;

  public static final String SDK_VERSION = "4.17.0";

  public static final String EXTRA_FEATURE_VERSION = "4.17.0.1";

  public static final String COMPILE_SDK_VERSION = "34";

  public static final String ADAPTER_VERSION = "4.17.0.1";
}
