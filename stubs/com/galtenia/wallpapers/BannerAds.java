package com.galtenia.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner: no ad network is reached here, so no banner is placed
 * and the lifecycle calls leave the page as it is.
 */
public class BannerAds {

	public static void setup(Activity activity, LinearLayout layout, BannerConfig.BannerPosition position) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
