package com.obbera.obbera14;

public final class BuildConfig {
 public static final boolean DEBUG = true;
}
