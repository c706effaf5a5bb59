package com.galtenia.wallpapers;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service: no service is reached here, so a page view is one log line.
 */
public class ActivityTracker {

	public static void track(Activity activity) {
		Log.i("ActivityTracker", "page view: " + activity.getClass().getName());
	}
}
