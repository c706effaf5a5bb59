/*
 * Shows a web page inside an action-bar activity. onCreate styles the action bar, sets up the
 * WebView (JavaScript, storage, plugins, zoom), attaches the link-routing client, chrome client
 * and download handler, then loads one of three things: an asset page named by the NAVIGATION_PAGE
 * extra, the saved history, or a URL from a string resource. LinkViewClient raises and clears the
 * shared loading flag, and that flag shows a spinner on the refresh menu item. The menu may be
 * built after loading starts, so both sides check loading and refreshItem. Lifecycle callbacks
 * notify BannerAds, pause and resume the WebView through reflection, and start or stop cookie
 * syncing.
 */
package com.galtenia.wallpapers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Web viewer page with theme switch and banner ads.
 */
public class Website315575 extends SherlockActivity {
	WebView webView;
/**
 * -1 means no theme has been chosen yet. onCreate fills it from ActionBarStyler.getThemeIndex, and
 * onStart applies it again on every start.
 */
int themeId = -1;
	private MenuItem refreshItem;
	private int pendingPage = -1;
	/**
	 * When true, shouldOverrideUrlLoading sends non-asset links to ExternalLinks.openUrl. When
	 * false, the WebView loads them itself.
	 */
	private boolean openExternally = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it so that a
	 * menu built during a load shows the spinner at once.
	 */
	private boolean loading = false;
	/**
	 * Controls both the WebView geolocation setting and whether ChromeEventClient grants
	 * permission prompts.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch that drives all four zoom and viewport settings together.
	 */
	private boolean zoomEnabled=true;

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.website315575);
 
		if(themeId==-1){ themeId=ActionBarStyler.getThemeIndex(this); }		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			
			ActionBarStyler.applyStyle(actionBar, false, themeProvider.getStyle(this, "classic"));
			ActionBarStyler.applyTheme(this, actionBar, themeId);
		}
		
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView) this.findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeEventClient());
		if(geolocationEnabled){
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new LinkViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. "/data/data/com.galtenia.wallpapers/databases/".
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// ECLAIR_MR1 is API 7, so the plugin state is set only on API 8 and later.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to any app that can view the URL with its MIME type; if none is found,
		// ExternalLinks.openUrl gets the URL.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, final String userAgent,
					final String contentDisposition, final String mimetype,
					final long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
					
				} catch (final ActivityNotFoundException e) {
					ExternalLinks.openUrl(webView.getContext(), url);
				}
			}
		});
		
		// getStringExtra returns null when the extra is absent, so the check below tests for both
		// null and "".
		String page = "";
		final Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.galtenia.wallpapers.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("")) {
			final String url = "file:///android_asset/Website315575" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState!=null) {
			webView.restoreState(savedInstanceState);
		}else {
			webView.loadUrl(getString(R.string.Website315575_webview_content));
		}
		
		// connect to banner ads provider
		BannerAds.setup(this, (LinearLayout) findViewById(R.id.contentLayout), BannerConfig.BannerPosition.NONE);
		ActivityTracker.track(this);
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list so the restoreState branch in onCreate can rebuild it after
		// recreation.
		webView.saveState(outState);
	}

	/**
	 * Swaps in an indeterminate progress view for the refresh item. Before the menu exists this
	 * does nothing, and onCreateOptionsMenu catches up later.
	 */
	protected final void showProgress() {
		if(refreshItem!=null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}

	protected final void hideProgress() {
		if(refreshItem!=null) {
			refreshItem.setActionView(null);
		}
	}

	/**
	 * lastUrl remembers the last URL this client loaded or handed off, and is used to stand in for
	 * about:blank.
	 */
	private final class LinkViewClient extends WebViewClient {
		String lastUrl="";

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The flag is set before showProgress so that a menu built later still sees the load
			// in progress.
			loading = true;
			showProgress();
		}
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			hideProgress();
			
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean result = false;
			if (url != null && !url.equals("")) {
			
				// A string with no scheme, such as "page.html", leaves scheme null and skips every
				// scheme branch.
				final Uri uri = Uri.parse(url);
				String scheme = null;
				if(uri!=null){
					scheme = uri.getScheme();
				}
				// External links are tried first; if handleUrl returns false, the URL falls through
				// to the scheme checks.
				if(ExternalLinks.isHandledUrl(url)){
					if (ExternalLinks.handleUrl(Website315575.this, url)) {
						return true;
					}	
				}
				if (scheme != null) {
					// ACTION_DIAL opens the dialer without placing a call. On failure a toast
					// appears. Both paths return true, so the WebView never tries to load a tel
					// URL.
					if (scheme.equals("tel")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							startActivity(intent);
							lastUrl=url;
							return true;
						} catch (final Exception e) {
							Toast.makeText(getApplicationContext(),
									R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl=url;
							return true;
						} catch (final Exception e) {
							view.loadUrl(url);
							lastUrl=url;
							return true;
						}
					}else if (scheme.equals("vnd.youtube")) {
						try {
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							lastUrl=url;
							return true;
						} catch (final Exception e) {
							view.loadUrl(url);
							lastUrl=url;
							return true;
						}
					}
				}
			}
			// Asset URLs stay in the WebView. Other URLs go to ExternalLinks.openUrl, and any
			// exception falls back to loading them here.
			if (openExternally) {
				try{
					if(!URLUtil.isAssetUrl(url)){
						try {
							ExternalLinks.openUrl(view.getContext(),
									url);
							lastUrl=url;
							result = true;
						} catch (final ActivityNotFoundException e) {
							view.loadUrl(url);
							lastUrl=url;
							result = true;
						}
					}else{
						view.loadUrl(url);
						lastUrl=url;
						result = true;
					}
				}catch(final Exception e){
					view.loadUrl(url);
					lastUrl=url;
					result = true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")){
				if(!url.equals("about:blank")){
					view.loadUrl(url);
					lastUrl=url;
				}else{
					// A navigation to about:blank reloads the last recorded page instead, and
					// lastUrl is left unchanged. If nothing has been recorded, lastUrl is still
					// "".
					view.loadUrl(lastUrl);
				}
				result = true;
			}
			return result;
		}
	}

	private final class ChromeEventClient extends WebChromeClient {

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			if(geolocationEnabled){
				// Grants the origin's request for this session only (retain is false).
				callback.invoke(origin, true, false);
			}
		}

		@Override
		public final void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Ignores currentQuota and totalUsedQuota. An estimate of 5 MB yields a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key first walks the WebView history. Only with no history left does it reach
		// the activity's default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onStart() {
		super.onStart();
		
		BannerAds.onStart(this);
		// Applies the stored themeId again each time the activity becomes visible.
		ActionBarStyler.updateTheme(getSupportActionBar(), themeId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		BannerAds.onStop(this);
	}	
	@Override
	protected Dialog onCreateDialog(final int id) {
		final Dialog d;
		switch(id) {
		// Dialog id 0 is built by DialogFactory; any other id gets the default handling.
		case 0:
			d = DialogFactory.createDialog(this);
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id,  dialog);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		inflater.inflate(R.menu.default_options_menu, menu);

		// Captured for showProgress and hideProgress. If a page is still loading, the spinner is
		// shown immediately.
		refreshItem = menu.findItem(R.id.refresh);
		if(loading){
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.refresh:
				if(webView!=null) {
					webView.reload();
				}
				break;
			default:
				// Items other than refresh are offered to ActionBarStyler first, then to the
				// superclass.
				handled = ActionBarStyler.handleMenuItem(this, item);
				
				if(!handled) {
					handled = super.onOptionsItemSelected(item);
				}
				break;
		}
		return handled;
	}
	
	@Override
	protected void onPause() {
		BannerAds.onPause(this);
		super.onPause();
		// WebView.onPause and onResume are public only from API 11. On older releases the lookup
		// throws NoSuchMethodException, which invokeWebViewMethod ignores.
		invokeWebViewMethod("onPause");
		
		// Paired with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onDestroy() {
		BannerAds.onDestroy(this);
		// Releases the WebView before the superclass tears down the activity. Nothing uses webView
		// after this point.
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		BannerAds.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		// back button of device
		BannerAds.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. All three reflection
	 * exceptions are ignored, so a missing method has no effect.
	 */
	private void invokeWebViewMethod(final String name) {
		if(webView!=null) {
			try {
				final Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}		
	}

	/**
	 * Static, so every instance shares it. onCreate asks it for the "classic" style.
	 */
	private static ActionBarStyler.ThemeHelper themeProvider = new ActionBarStyler.ThemeHelper();

}
