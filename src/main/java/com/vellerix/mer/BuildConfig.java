package com.vellerix.mer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
