package com.jalritec.sdk.util;

public class BuildConfig {

	public static final boolean DEBUG = true;
}
