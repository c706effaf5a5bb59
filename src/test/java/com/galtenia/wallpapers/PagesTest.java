/*
 * Each test starts pages through Robolectric, drives their WebView, menu or dialogs through
 * shadows, and checks the loaded URL, started intents, toasts or bar colour. Most tests loop over
 * SHAPES so that both code shapes are held to the same behaviour. The theme test relies on the
 * stored theme carrying over from one page to the next within a test.
 */
package com.galtenia.wallpapers;

import static com.galtenia.wallpapers.LaunchPages.loadedUrl;
import static com.galtenia.wallpapers.LaunchPages.menuOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the pages do, each shown through a page started by Robolectric. Website315572 and
 * Website315574 stand for the two code shapes (Website315573 and Website315575 repeat them).
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * Key of the intent extra that chooses which asset path a page loads first.
	 */
	private static final String NAVIGATION_PAGE = "com.galtenia.wallpapers.NAVIGATION_PAGE";
	private static final List<Class<? extends Activity>> SHAPES =
			Arrays.<Class<? extends Activity>>asList(Website315572.class, Website315574.class);

	private static String asset(Class<?> page, String path) {
		return "file:///android_asset/" + page.getSimpleName() + path;
	}

	private static WebView webViewOf(Activity page) {
		return (WebView) page.findViewById(R.id.webView1);
	}

	/**
	 * Finds the platform action bar container by its system id and reads its private mBackground
	 * field. A theme colour gives a ColorDrawable, and any other background is taken as a
	 * GradientDrawable, whose single default colour is compared.
	 */
	private static int barColor(Activity page) {
		Object bar = page.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
		Object background = ReflectionHelpers.getField(bar, "mBackground");
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
				: ((GradientDrawable) background).getColor().getDefaultColor();
	}

	@Test
	public void launcherStartsEachPageWithItsContentAndMenu() throws Exception {
		List<String> started = new ArrayList<String>();
		for (ResolveInfo info : LaunchPages.launcherPages()) {
			Activity page = LaunchPages.launch(info);
			started.add(page.getClass().getSimpleName());
			// Every launcher page starts on its own index.html, with Refresh and Theme as its only
			// menu items in that order.
			assertEquals(asset(page.getClass(), "/index.html"), loadedUrl(page));
			assertEquals(Arrays.asList("Refresh", "Theme"), LaunchPages.menuTitles(page));
		}
		// The four pages must come back in exactly this order from the launcher query.
		assertEquals(Arrays.asList("Website315572", "Website315573", "Website315574", "Website315575"), started);
	}

	@Test
	public void navigationPageExtraOpensThatPageAndAnEmptyOneTheDefault() {
		for (Class<? extends Activity> shape : SHAPES) {
			Intent given = new Intent().putExtra(NAVIGATION_PAGE, "/x.html");
			assertEquals(asset(shape, "/x.html"), loadedUrl(Robolectric.buildActivity(shape, given).setup().get()));
			// An empty extra is treated as no extra, so the page falls back to "/index.html"
			// rather than loading the bare asset folder.
			Intent empty = new Intent().putExtra(NAVIGATION_PAGE, "");
			assertEquals(asset(shape, "/index.html"), loadedUrl(Robolectric.buildActivity(shape, empty).setup().get()));
		}
	}

	@Test
	public void recreatedPageRestoresItsHistoryAndViewsAndFreesTheOldWebView() {
		for (Class<? extends Activity> shape : SHAPES) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(shape).setup();
			WebView old = webViewOf(controller.get());
			// Adds a history entry to the old WebView only, so the checks below can pass only if
			// that history reaches the recreated page.
			shadowOf(old).pushEntryToHistory(asset(shape, "/second.html"));
			controller.recreate();
			assertEquals(asset(shape, "/second.html"), webViewOf(controller.get()).getUrl());
			assertEquals(asset(shape, "/second.html"), loadedUrl(controller.get()));
			// The recreated page must destroy the WebView it replaced.
			assertTrue(shadowOf(old).wasDestroyCalled());
			Bundle saved = new Bundle();
			controller.saveInstanceState(saved);
			// Saving state after recreate must still produce the platform's view hierarchy bundle.
			assertNotNull(saved.getBundle("android:viewHierarchyState"));
		}
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileAPageLoads() {
		for (Class<? extends Activity> shape : SHAPES) {
			Activity page = Robolectric.buildActivity(shape).setup().get();
			WebView webView = webViewOf(page);
			// The refresh item is handled by the page, and it reloads the WebView exactly once.
			assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
			assertEquals(1, shadowOf(webView).getReloadInvocations());

			WebViewClient client = shadowOf(webView).getWebViewClient();
			// Starting a load puts a ProgressBar in the refresh item's action view, and finishing
			// removes it again, leaving null.
			client.onPageStarted(webView, asset(shape, "/index.html"), null);
			assertTrue(menuOf(page).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
			client.onPageFinished(webView, asset(shape, "/index.html"));
			assertNull(menuOf(page).findItem(R.id.refresh).getActionView());
		}
	}

	@Test
	public void backWalksTheHistoryThenClosesThePage() {
		for (Class<? extends Activity> shape : SHAPES) {
			Activity page = Robolectric.buildActivity(shape).setup().get();
			ShadowWebView webView = shadowOf(webViewOf(page));
			// With two history entries, the first back press goes back to index.html. The second
			// press finds no history left and finishes the page.
			webView.pushEntryToHistory(asset(shape, "/index.html"));
			webView.pushEntryToHistory(asset(shape, "/second.html"));

			pressBack(page);
			assertEquals(asset(shape, "/index.html"), webViewOf(page).getUrl());
			assertFalse(page.isFinishing());
			pressBack(page);
			assertTrue(page.isFinishing());
		}
	}

	private static void pressBack(Activity page) {
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling the main looper runs any work the key handling posted before the assertions read
		// the state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linksGoToTheirAppOrLoadInThePage() {
		for (Class<? extends Activity> shape : SHAPES) {
			Activity page = Robolectric.buildActivity(shape).setup().get();
			WebView view = webViewOf(page);
			WebViewClient client = shadowOf(view).getWebViewClient();
			String store = "https://play.google.com/store/apps/details?id=x";

			// An app takes each intent.
			assertTrue(client.shouldOverrideUrlLoading(view, store));
			assertStarted(page, Intent.ACTION_VIEW, store);
			assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
			assertStarted(page, Intent.ACTION_DIAL, "tel:123");
			assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
			assertStarted(page, Intent.ACTION_VIEW, "mailto:a@b.c");
			assertTrue(client.shouldOverrideUrlLoading(view, "vnd.youtube:abc"));
			assertStarted(page, Intent.ACTION_VIEW, "vnd.youtube:abc");
			// None of the intent links above reached the WebView, which still shows its first
			// page.
			assertEquals(asset(shape, "/index.html"), loadedUrl(page));

			// Other links load in the page; about:blank reloads the last of them.
			assertTrue(client.shouldOverrideUrlLoading(view, asset(shape, "/second.html")));
			assertEquals(asset(shape, "/second.html"), loadedUrl(page));
			view.loadUrl(asset(shape, "/third.html"));
			// about:blank reloads the last URL that went through the client, second.html, not
			// third.html, which was loaded straight on the view.
			assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
			assertEquals(asset(shape, "/second.html"), loadedUrl(page));
			// The webkit asset folder URL returns false: it is left to the WebView itself and
			// nothing new is loaded.
			assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
			assertEquals(asset(shape, "/second.html"), loadedUrl(page));

			// No app takes any intent.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			assertTrue(client.shouldOverrideUrlLoading(view, "tel:123"));
			// A failed dial shows the dialer_not_available toast and loads nothing, whereas a
			// failed mailto or store link is loaded in the page instead.
			assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
			assertEquals(asset(shape, "/second.html"), loadedUrl(page));
			assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
			assertEquals("mailto:a@b.c", loadedUrl(page));
			assertTrue(client.shouldOverrideUrlLoading(view, store));
			assertEquals(store, loadedUrl(page));
			assertNull(shadowOf(page).getNextStartedActivity());
			// Resets the check so the next shape's page can start its intents again.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	private static void assertStarted(Activity page, String action, String url) {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// started intent in turn.
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(url, started.getDataString());
	}

	@Test
	public void downloadGoesToAnAppForItsTypeElseToOneForItsUrl() {
		Activity page = Robolectric.buildActivity(Website315574.class).setup().get();
		String url = "https://example.org/file.pdf";
		// A download with a MIME type first starts ACTION_VIEW carrying both the URL and that
		// type.
		shadowOf(webViewOf(page)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
		Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(url, started.getDataString());
		assertEquals("application/pdf", started.getType());

		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		// Only this browser, which handles https without a type, can resolve an intent. The typed
		// intent therefore fails, and the page falls back to one carrying the URL alone.
		shadowOf(page.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(page.getPackageManager()).addIntentFilterForActivity(browser, filter);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(webViewOf(page)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
		started = shadowOf(page).getNextStartedActivity();
		assertEquals(url, started.getDataString());
		assertNull(started.getType());
	}

	@Test
	public void databaseOverQuotaGetsTwiceItsEstimateAndLocationIsNotGranted() {
		for (Class<? extends Activity> shape : SHAPES) {
			WebChromeClient chrome = shadowOf(webViewOf(Robolectric.buildActivity(shape).setup().get())).getWebChromeClient();
			long[] quota = new long[1];
			// The estimated size of 5242880 bytes is doubled to the 10485760 that the updater
			// receives.
			chrome.onExceededDatabaseQuota("", "db", 0, 5242880, 0, newQuota -> quota[0] = newQuota);
			assertEquals(10485760, quota[0]);
			// The callback throws on any call, so the page must not invoke it at all, whether
			// granting or refusing.
			chrome.onGeolocationPermissionsShowPrompt("https://example.org",
					(origin, allow, retain) -> { throw new AssertionError("location granted"); });
		}
	}

	@Test
	public void pickedThemeColoursEveryPageUntilClassicIsPicked() {
		ActivityController<Website315572> first = Robolectric.buildActivity(Website315572.class).setup();
		// With nothing stored yet, theme 0 leaves the classic bar background.
		assertEquals(first.get().getResources().getColor(R.color.classic), barColor(first.get()));
		pickTheme(first.get(), 1);
		assertEquals(first.get().getResources().getColor(R.color.ocean), barColor(first.get()));

		ActivityController<Website315574> later = Robolectric.buildActivity(Website315574.class).setup();
		// A page built after the pick reads the stored index 1 and starts coloured.
		assertEquals(later.get().getResources().getColor(R.color.ocean), barColor(later.get()));
		pickTheme(later.get(), 0);
		assertEquals(later.get().getResources().getColor(R.color.classic), barColor(later.get()));
	}

	private static void pickTheme(Activity page, int theme) {
		assertTrue(shadowOf(page).clickMenuItem(R.id.theme));
		// Clicking the item stores the index and calls recreate, and idling the looper lets that
		// recreate run before the bar is read.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(theme);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
