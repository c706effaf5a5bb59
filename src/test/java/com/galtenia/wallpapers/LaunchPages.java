/*
 * Prints, for each launcher activity of the app, its title, the URL its WebView last loaded and
 * its menu titles. launcherPages lists the activities and launch builds each one through
 * Robolectric's full lifecycle setup. The static helpers then read the results, and PagesTest
 * reuses them for its assertions.
 */
package com.galtenia.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, run by the README's start command: the launcher starts each
 * page of the manifest, and each prints its title, the URL its WebView loaded and its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPages {

	static List<ResolveInfo> launcherPages() {
		// Limiting the query to the app's own package keeps other launcher activities out. The
		// result order is the order PagesTest asserts.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
	}

	static Activity launch(ResolveInfo page) throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(page.activityInfo.packageName, page.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible, so the menu and the first page
		// load have already happened when the activity is returned.
		return Robolectric.buildActivity(Class.forName(page.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** The options menu as the action bar holds it, once the page has filled it. */
	static Menu menuOf(Activity page) {
		// Reads the private mMenu field of the object that getSherlock returns. menuTitles calls
		// size() on it, so it must already be non-null.
		return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(page, "getSherlock"), "mMenu");
	}

	static List<String> menuTitles(Activity page) {
		List<String> titles = new ArrayList<String>();
		Menu menu = menuOf(page);
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	static String loadedUrl(Activity page) {
		// The shadow records the last URL passed to loadUrl, which can differ from the WebView's
		// current history entry.
		return shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void launch() throws Exception {
		for (ResolveInfo info : launcherPages()) {
			Activity page = launch(info);
			System.out.println(page.getTitle() + " | " + loadedUrl(page) + " | menu " + menuTitles(page));
		}
	}
}
