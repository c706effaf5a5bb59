/*
 * Decides which URLs leave the page and starts an ACTION_VIEW intent for them. handleUrl turns a
 * missing app into false instead of an exception.
 */
package com.galtenia.wallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Sends links that an app on the phone opens better than the page (store pages and videos) to
 * that app.
 */
public class ExternalLinks {

	private static final Pattern HANDLED_URL = Pattern.compile(
			"https?://(www\\.)?(play\\.google\\.com/store/|(m\\.)?youtube\\.com/watch|youtu\\.be/).*");

	public static boolean isHandledUrl(String url) {
		return HANDLED_URL.matcher(url).matches();
	}

	/**
	 * Opens the link in its app. Returns false when no app takes it, so the page's own checks run.
	 */
	public static boolean handleUrl(Activity activity, String url) {
		try {
			openUrl(activity, url);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in whatever app views it. ActivityNotFoundException is left to the caller.
	 */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an Activity throws without
		// FLAG_ACTIVITY_NEW_TASK, so the flag is added only there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
