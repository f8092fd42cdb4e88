package com.syleno.casual.raceto25;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
