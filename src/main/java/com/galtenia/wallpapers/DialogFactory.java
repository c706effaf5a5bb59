/*
 * Builds the theme chooser, whose item positions are the stored theme indexes.
 */
package com.galtenia.wallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Builds the pages' dialog 0, the theme chooser.
 */
public class DialogFactory {

	/**
	 * Lists the themes. A pick is stored and the page is shown again in it.
	 */
	public static Dialog createDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.theme)
				.setItems(R.array.theme_names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The clicked position becomes the theme index, so item n of theme_names
						// gets colour n of theme_colors. recreate then rebuilds the page so that
						// its bar is styled again.
						ActionBarStyler.setThemeIndex(activity, which);
						activity.recreate();
					}
				})
				.create();
	}
}
