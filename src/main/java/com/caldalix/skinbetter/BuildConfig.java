package com.caldalix.skinbetter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** Whether to enable debug mode */
  public static final boolean DEBUG = false;
}
