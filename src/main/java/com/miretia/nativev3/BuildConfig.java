package com.miretia.nativev3;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.miretia.reai3";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "experience";
	public static final int VERSION_CODE = 380007;
	public static final String VERSION_NAME = "3.8.7";
}
