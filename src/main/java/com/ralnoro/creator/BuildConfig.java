package com.ralnoro.creator;

/**
 * 核心编译配置注册与注入表 (Generated BuildConfig)
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnoro.creator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.3";
  public static final int VERSION_CODE = 103;
}
