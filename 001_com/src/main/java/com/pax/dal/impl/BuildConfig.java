package com.pax.dal.impl;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
