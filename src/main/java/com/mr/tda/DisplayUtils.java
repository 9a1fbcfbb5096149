/*
 * Reads screen facts from the context's current Configuration, so the answers follow the
 * configuration at call time.
 */
package com.mr.tda;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

	/**
	 * Whether the screen's size is large or more.
	 */
	static boolean isLargeScreen(Context context) {

		// Masking keeps just the size bits. The size constants rise from small to normal to large
		// to xlarge, so >= LARGE covers large and xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's width in dp.
	 */
	static int getScreenWidth(Context context) {

		return context.getResources().getConfiguration().screenWidthDp;
	}
}
