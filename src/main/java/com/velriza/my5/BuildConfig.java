package com.velriza.my5;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
