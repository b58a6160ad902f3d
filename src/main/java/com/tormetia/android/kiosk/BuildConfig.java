package com.tormetia.android.kiosk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
