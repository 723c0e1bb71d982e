package com.privotec.pussinboots;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
