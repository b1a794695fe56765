package com.jalsalio.impactapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
