package com.gartenex.kryptos;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gartenex.kryptos";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.0.20112";
    public static final int VERSION_CODE = 13;
}
