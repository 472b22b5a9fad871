package com.mivotix.ibody.app;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.attrac.nordicwalkinglite";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "lite_nw_de";
	public static final int VERSION_CODE = 1920;
	public static final String VERSION_NAME = "1.9.2";
}
