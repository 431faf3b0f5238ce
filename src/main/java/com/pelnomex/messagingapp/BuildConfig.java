package com.pelnomex.messagingapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gurukul.messagingapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iii";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.31";
  public static final String DEFAULT_ORG_ID = "org2";
  public static final String DEFAULT_DOMAIN_URL = "https://org-domain.example";
  public static final String APP_CONFIG_URL = "https://config-service.example";
  public static final String GIT_SHA = "c9dd538";
}
