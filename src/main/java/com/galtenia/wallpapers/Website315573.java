/*
 * Runs a WebView-based screen in an action-bar activity, with ActionBarStyler handling the bar's
 * look and BannerAds setting up the banner area. onCreate sets up the view's settings, attaches
 * the inner PageClient and ChromeClient, and loads a first page chosen from a launch-intent extra,
 * from saved state or from a string resource. The activity and PageClient share the loading flag
 * and refreshItem, so page start and finish toggle a spinner on the refresh item, and
 * onCreateOptionsMenu restores the spinner if the menu is built during a load. Lifecycle callbacks
 * pass through to BannerAds and keep the WebView and cookie syncing paused, resumed and destroyed
 * alongside the activity.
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

public class Website315573 extends SherlockActivity {


	/**
	 * Built once by the static block and shared across all instances; onCreate requests its
	 * "classic" style.
	 */
	private static ActionBarStyler.ThemeHelper styleHelper;
	WebView webView;
	/**
	 * Holds -1 until onCreate reads a value from ActionBarStyler.getThemeIndex; onStart reapplies
	 * it whenever the activity starts.
	 */
	int themeIndex = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, hence the null checks in showProgress and
	 * hideProgress.
	 */
	private MenuItem refreshItem;
	private int savedIndex = -1;
	static {
        styleHelper = new ActionBarStyler.ThemeHelper();
	} 
    /**
     * Read by shouldOverrideUrlLoading: true sends non-asset links to ExternalLinks.openUrl, false
     * keeps them in this view.
     */
    private boolean openExternally = false;
    /**
     * PageClient sets this on page start and clears it on finish, so a menu created mid-load can
     * show the spinner at once.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the grant in ChromeClient;
     * while false, neither runs and prompts go unanswered.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.website315573);
		
        // The lookup runs only while the field still holds the -1 sentinel.
        if (themeIndex == -1) {
            themeIndex = ActionBarStyler.getThemeIndex(this);        
        }
        
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarStyler.applyStyle(actionBar, 
					false, styleHelper.getStyle(this, "classic"));
			ActionBarStyler.applyTheme(this, actionBar, themeIndex);
        }
        
        // Creates the cookie sync manager that onResume, onPause and PageClient later reach
        // through getInstance.
        CookieSyncManager.createInstance(this);

    	webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());        
    	if (geolocationEnabled) {
    		webView.getSettings().setGeolocationEnabled(true); 
    	}
    	// Attached before any loadUrl below, so PageClient routes every navigation and drives the
    	// loading indicator.
    	webView.setWebViewClient(new PageClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
        //Database settings
        webView.getSettings().setDatabaseEnabled(true);
        // Derived from the running package name, e.g. package a.b gives /data/data/a.b/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        
        // Enable localStorage
        webView.getSettings().setDomStorageEnabled(true);

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// Applies only above ECLAIR_MR1, that is from API 8 on, where setPluginState exists.
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        	
        }
        
        //Zooming
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        
        // The view does not store downloads; the URL and its reported MIME type are offered to
        // another app, and if none accepts them ExternalLinks.openUrl gets the plain URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                       
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), mimetype);

                        try {
                                Website315573.this.startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ExternalLinks.openUrl(webView.getContext(), url);
                            }                                                
                }
        });
        
        //Listen for launch intent
        String navigation = "";
        Intent intent = getIntent();
        if (intent != null) {
        	navigation = intent.getStringExtra("com.galtenia.wallpapers.NAVIGATION_PAGE");
        }
        // A non-empty extra takes precedence over saved state, so recreating the activity with
        // that intent reloads the asset page rather than restoring history; saved state is used
        // only without the extra, and the resource URL only when neither is present.
        if (navigation != null && !navigation.equals("")) {
        	String url = "file:///android_asset/Website315573" + navigation;
        	webView.loadUrl(url);
			
        } else if (savedInstanceState != null) {
    		webView.restoreState(savedInstanceState);
        } else {
    		webView.loadUrl(this.getResources().getString(R.string.Website315573_webview_content));
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        BannerConfig.BannerPosition position = BannerConfig.BannerPosition.NONE;
        BannerAds.setup(this, layout, position);

    	ActivityTracker.track(this);
    }        

    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Saves the WebView history into the same bundle that onCreate passes back to
    	// restoreState.
    	webView.saveState(outState);
    }
    
    /**
     * Shows an indeterminate progress layout in place of the refresh item; has no effect before
     * the menu exists.
     */
    protected final void showProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress); 
    	}
    }
    
    protected final void hideProgress() {
        if (refreshItem != null) {
    		// Removing the action view shows the ordinary refresh item again.
    		refreshItem.setActionView(null);
        }
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = false;
        
    	// The back key steps back through WebView history first and reaches the activity only when
    	// no earlier page remains.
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

		// Reapplies the stored theme each time the activity starts, not just when it is created.
		ActionBarStyler.updateTheme(getSupportActionBar(), themeIndex);
    }	  

	@Override
	protected void onStop() {
		super.onStop();
		BannerAds.onStop(this);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // DialogFactory builds dialog id 0; other ids use the default behaviour.
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        // Both menu resources go into the same menu, with the webview items inflated first.
        inflater.inflate(R.menu.webview_options_menu, menu);
        inflater.inflate(R.menu.default_options_menu, menu);
    	
    	refreshItem = menu.findItem(R.id.refresh);
    	
    	// If loading began before the menu was created, showProgress had no refreshItem then; this
    	// shows the spinner now.
    	if (loading) {
    		showProgress();
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean success = true;
    	switch (item.getItemId()) {
    		// Reloads the current page, and the page callbacks then show and hide the spinner.
    		case R.id.refresh:
    		    if (webView != null) {
					webView.reload();
    		    }
    			break;
            default:
                // Any other item is offered to ActionBarStyler and then to the superclass; false
                // is returned only if both decline it.
                if (!ActionBarStyler.handleMenuItem(this, item) &&
                        !super.onOptionsItemSelected(item)) {
                    success = false;
                }
                break;
    	}   	    	
    	return success;
    }
        
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            Method webViewMethod;
             
            try {
                // Finds a public no-argument WebView method by name and invokes it; lookup or call
                // failures are caught and ignored, so the call then does nothing.
                webViewMethod = WebView.class.getMethod(method);
                webViewMethod.invoke(webView);
            } catch(NoSuchMethodException e) {
            } catch(IllegalAccessException e) {
            } catch(InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        BannerAds.onPause(this);
    	super.onPause();

        // Pauses the WebView via reflection, then halts cookie syncing until onResume starts it
        // again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
	protected void onDestroy() {
		BannerAds.onDestroy(this);
		// Destroys the WebView ahead of the superclass teardown; the view must not be touched
		// after this.
		webView.destroy();
		super.onDestroy();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The reverse of onPause: the WebView resumes and cookie syncing restarts before the
    	// banner is resumed.
    	invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		BannerAds.onResume(this);
    }

    @Override
    public void onBackPressed() {
        BannerAds.onBackPressed(this);
        super.onBackPressed();
    }
    
    private final class PageClient extends WebViewClient {
        
    	/**
    	 * The last URL loaded here or handed to another app; an about:blank navigation reloads it.
    	 */
    	String lastUrl = "";
    	
    	@Override
    	public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        	// Sets the outer activity's loading flag, which onCreateOptionsMenu reads.
        	loading = true;
	        showProgress();
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, final String url) {
	    	loading = false;
	        hideProgress();
	        // Flushes cookies once each page has finished.
	        CookieSyncManager.getInstance().sync();
		}
	    
	    @Override
	    public void onLoadResource(WebView view, String url) {
	    		    		
	    }
	    
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
				

		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
			String url) {
				
			
			return super.shouldInterceptRequest(view, url);
		}
	    
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result = false;
			
			String scheme = null;
			// Scheme routing is only attempted for a non-null, non-empty URL.
			if (url != null && !url.equals("")) { 
				Uri uri = Uri.parse(url);
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// ExternalLinks is tried first; routing stops only when it both claims and handles
				// the URL.
				if (ExternalLinks.isHandledUrl(url) && ExternalLinks.handleUrl(Website315573.this, url)) {
					return true;
				} else  if (scheme != null && scheme.equals("tel")) {
                    try {
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(i);
                        lastUrl = url;
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        return true;
                    }
	            }
	            else if (scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))) {
	                // mailto:, geo: and market: links are offered to a viewing app; if none can
	                // start, the WebView loads the URL instead.
	                try {
	                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                    startActivity(i);
	                    lastUrl = url;
	                    return true;
	                } catch (Exception e) {
	                    view.loadUrl(url);
	                    lastUrl = url;
	                    return true;
	                }
	            } else if (scheme != null && scheme.equals("vnd.youtube")) {
	                // vnd.youtube: links use the same fallback of viewing in another app, or
	                // loading here on failure.
	                try {
	                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                    startActivity(i);
	                    lastUrl = url;
	                    return true;
	                } catch (Exception e) {
	                    view.loadUrl(url);
	                    lastUrl = url;
	                    return true;
	                }
	            }
			}
			
            // All remaining URLs arrive here. With openExternally true, non-asset URLs go to
            // ExternalLinks.openUrl and asset URLs load here; any failure also loads here.
            if (openExternally) {
                try {
        			if (!URLUtil.isAssetUrl(url)) {
        				try {
	    					ExternalLinks.openUrl(view.getContext(), url);
	    					lastUrl = url;
	    				    result = true;
        				} catch (ActivityNotFoundException ex) {
        					view.loadUrl(url);
	    					lastUrl = url;
        			        result = true;
        				}
        			} else {
    					view.loadUrl(url);
    					lastUrl = url;
        		        result = true;
        			}
                } catch (Exception e) {
					view.loadUrl(url);
					lastUrl = url;
			        result = true;
                }
            } else {
            	// The webkit asset URL returns false so the WebView handles it itself; about:blank
            	// reloads lastUrl and leaves it unchanged; every other URL loads here and is
            	// remembered.
            	if (url.equals("file:///android_asset/webkit/")) {
            		result = false;
    			} else if (url.equals("about:blank")) {
    				view.loadUrl(lastUrl);
                    result = true;
                } else {
        			view.loadUrl(url);
        			lastUrl = url;
                    result = true;
                }
            }
            return result;
		}
    };
        
    private final class ChromeClient extends WebChromeClient {
        
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size regardless of current or total usage, e.g. a 5 MB
            // estimate becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
  
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Grants the origin's request without retaining it, so the same origin is prompted
                // for again on later requests.
                callback.invoke(origin, true, false);
            }
        } 
    };

}
