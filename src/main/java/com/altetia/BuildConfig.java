package com.altetia;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
