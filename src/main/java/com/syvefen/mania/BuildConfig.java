package com.syvefen.mania;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
