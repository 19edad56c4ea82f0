/*
 * Stands in for net.londatiga.android.ActionItem (the QuickAction library, not served here): one entry of
 * a QuickAction popup, an action id with a title and an optional icon.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
