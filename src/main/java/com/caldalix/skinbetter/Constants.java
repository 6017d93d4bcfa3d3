package com.caldalix.skinbetter;

/**
 * TARGET_WIDTH caps the height of the chosen picture in CameraPreview. DEBUG here is separate from
 * BuildConfig.DEBUG.
 */
public class Constants {
  // Tag used for log messages
  public static final String TAG = "AnalyzerApp";
  // Debug display switch
  public static final Boolean DEBUG = true;
  // Whether to save the captured image
  public static final Boolean SAVE_IMAGE = false;
  // Target dimensions
  public static final int MASK_WIDTH = 666;
  public static final int MASK_HEIGHT = 552;  
  // Output Image dimensions
  public static final int TARGET_WIDTH = 2048;
  // URL's
  public static final String URL_CAPTURE_TRIGGER = "skinanalyzer/step1";
  public static final String URL_STRING = "http://app.example/skinanalyzer/step2/photoSave";
  public static final String URL_SHOP = "http://app.example/shop.html";
  public static final String URL_EXPERTS = "http://app.example/about/experts";
}
