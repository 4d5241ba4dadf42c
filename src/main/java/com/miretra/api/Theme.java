/*
 * Holds four int settings, each zero until its setter runs; nothing checks what they refer to.
 */
package com.miretra.api;

/**
 * Colours and option icons that the splash and landing screens are drawn with.
 */
public class Theme {
	private int background;
	private int iconFontColor;
	private int moreIcon;
	private int settingsIcon;

	public int getBackground() { return background; }
	public void setBackground(int background) { this.background = background; }
	public int getIconFontColor() { return iconFontColor; }
	public void setIconFontColor(int iconFontColor) { this.iconFontColor = iconFontColor; }
	public int getMoreIcon() { return moreIcon; }
	public void setMoreIcon(int moreIcon) { this.moreIcon = moreIcon; }
	public int getSettingsIcon() { return settingsIcon; }
	public void setSettingsIcon(int settingsIcon) { this.settingsIcon = settingsIcon; }
}
