package com.elvivik.musicvk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvivik.musicvk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "3.5.2";
  // Servers the app calls; runs and tests point them at the stubs/ server on this machine.
  public static final String VK_API = System.getProperty("vk.api", "https://api.vk.com/method/");
  public static final String AD_SETTINGS_URL = System.getProperty("ad.settings.url", "https://ads.example/pbc/ad_settings.php?app=music");
}
