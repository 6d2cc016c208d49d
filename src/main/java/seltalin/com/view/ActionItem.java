/*
 * Holds the three final values of one popup entry. ActionPopup.addAction reads them directly
 * through package access and copies actionId into its click handler.
 */
package seltalin.com.view;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionPopup: the id handed to the listener, the title and the icon shown.
 */
public class ActionItem {
	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int id, String title, Drawable icon) {
		this.actionId = id;
		this.title = title;
		this.icon = icon;
	}
}
