package com.valnelin.rainsound.util;

import android.content.Context;

/**
 * The home activity, kept for helpers that have no context of their own.
 */
public class CommonResources {
	public static Context COMMON_CONTEXT;
}
