package com.talrora.advanishlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
