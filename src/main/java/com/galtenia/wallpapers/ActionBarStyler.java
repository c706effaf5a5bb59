/*
 * Stores the chosen theme as an int in the private preferences file named by PREFERENCES, and
 * paints the action bar from it. setThemeIndex writes the index and getThemeIndex reads it back,
 * with 0 as the default. updateTheme turns an index above 0 into a ColorDrawable taken from the
 * theme_colors array, and leaves the bar alone for 0. handleMenuItem opens dialog 0 for the theme
 * item.
 */
package com.galtenia.wallpapers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Styles the pages' action bar in the theme picked in the Theme menu (dialog 0). Theme 0, Classic,
 * keeps the classic style; any other theme colours the bar.
 */
public class ActionBarStyler {

	private static final String PREFERENCES = "ActionBarStyler";
	private static final String THEME_INDEX = "themeIndex";

	/**
	 * Finds a bar style by name: the drawable resource of that name.
	 */
	public static class ThemeHelper {
		public Drawable getStyle(Context context, String name) {
			Resources resources = context.getResources();
			// getIdentifier gives 0 when no drawable has that name, and getDrawable(0) then throws
			// Resources.NotFoundException rather than returning null.
			return resources.getDrawable(resources.getIdentifier(name, "drawable", context.getPackageName()));
		}
	}

	public static void applyStyle(ActionBar actionBar, boolean homeAsUp, Drawable background) {
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setBackgroundDrawable(background);
	}

	/** The stored theme index, 0 (Classic) when none was picked. */
	public static int getThemeIndex(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(THEME_INDEX, 0);
	}

	public static void setThemeIndex(Context context, int themeIndex) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putInt(THEME_INDEX, themeIndex).commit();
	}

	public static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
		updateTheme(actionBar, themeIndex);
	}

	public static void updateTheme(ActionBar actionBar, int themeIndex) {
		// Index 0 sets nothing, so the classic look comes back only on a freshly built bar, as
		// after recreate. Index 2 takes colors[2], and an index past the array's end throws
		// ArrayIndexOutOfBoundsException.
		if (actionBar != null && themeIndex > 0) {
			int[] colors = actionBar.getThemedContext().getResources().getIntArray(R.array.theme_colors);
			actionBar.setBackgroundDrawable(new ColorDrawable(colors[themeIndex]));
		}
	}

	/** The theme item shows the theme chooser; any other item is left to the page. */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.theme) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
