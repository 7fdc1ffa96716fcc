package com.meldavo.CM.music;

import android.content.Context;
import android.content.res.Configuration;

/** What the grid needs to know of the device's screen. */
final class DeviceUtils {
	private DeviceUtils() { }

	/** True on large and extra large screens. */
	static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}

	/** The preferred width of a grid tile, in pixels. */
	static int getPreferredTileWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_tile_width);
	}
}
