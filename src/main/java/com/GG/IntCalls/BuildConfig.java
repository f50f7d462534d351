package com.GG.IntCalls;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
