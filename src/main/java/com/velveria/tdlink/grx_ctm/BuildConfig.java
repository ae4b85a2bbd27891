package com.velveria.tdlink.grx_ctm;

/**
 * Stores target build configs.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
