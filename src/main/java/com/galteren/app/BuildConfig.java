package com.galteren.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.premiumnew.one";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "6.6.2";
  public static final String AccessKey = "#~rFo*%&I0#0i?JOM-0KTo,MgF.ufiL:z!y>lh,/Oo=hnO!6T|{S&<dj+Hl7M2\u00a78#~rFo*%&I0#0i?JOM-0KTo,MgF.ufiL:z!y>lh,/Oo=hnO!6T|{S&<dj+Hl7M2\u00a78#~rFo*%&I0#0i?JOM-0KTo,MgF.ufiL:z!y>lh,/Oo=hnO!6T|{S&<dj+Hl7M2\u00a78";
  public static final String Admob_app_id = " ";
  public static final String Admob_banner_ad_id = " ";
  public static final String Admob_interstitial_ad_id = " ";
  public static final String Admob_reward_ad_id = " ";
  public static final String BaseUrl = "https://media-host.example/data_4w/data_3w/";
  public static final String HashKey = "";
}
