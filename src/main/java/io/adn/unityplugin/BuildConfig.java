package io.adn.unityplugin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.adn.unityplugin";
  public static final String BUILD_TYPE = "release";

  public static final String SDK_VERSION = "4.17.0";

  public static final String EXTRA_FEATURE_VERSION = "4.17.0.1";

  public static final String COMPILE_SDK_VERSION = "34";

  public static final String ADAPTER_VERSION = "4.17.0.1";
}
