package com.calravio.pickit;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
