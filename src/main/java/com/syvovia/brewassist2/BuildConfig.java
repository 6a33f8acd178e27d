package com.syvovia.brewassist2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
