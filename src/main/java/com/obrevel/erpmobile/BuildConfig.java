package com.obrevel.erpmobile;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.obrevel.erpmobile";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.0.0.1";
    public static final int VERSION_CODE = 16;
}
