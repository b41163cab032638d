package com.lanbelor.plugin.bt;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
