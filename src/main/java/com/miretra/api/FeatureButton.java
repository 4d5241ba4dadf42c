/*
 * Holds the data for one feature button: an optional icon bitmap kept as a field, and string
 * properties kept in a Bundle under keys such as the constants below.
 */
package com.miretra.api;

import android.graphics.Bitmap;
import android.os.Bundle;

public class FeatureButton {
	public static final String FEATURE = "BUTTON_FEATURE";
	public static final String ICON = "BUTTON_ICON";
	public static final String ICON_BITMAP = "BUTTON_ICON_BITMAP";
	public static final String TEXT = "BUTTON_TEXT";
	public static final String CONFIG = "BUTTON_CONFIG";
	public static final String EXTRA_TYPE = "BUTTON_EXTRA_TYPE";
	public static final String EXTRA_ACTION = "BUTTON_EXTRA_ACTION";
	private Bitmap iconBitmap;
	private Bundle properties = new Bundle();
	
	public void setIconBitmap(Bitmap iconBitmap) {
		this.iconBitmap = iconBitmap;
	}
	public Bitmap getIconBitmap() {
		return iconBitmap;
	}
	public void setButtonProperty(String propertyName, String propertyValue) {
		if (properties == null) { properties = new Bundle(); }
		properties.putString(propertyName, propertyValue);
	}
	public Bundle getButtonProperties() {
		return properties;
	}
	/**
	 * Returns null for a missing key. getButtonProperties returns the Bundle itself, so changes
	 * made through it show up here.
	 */
	public String getButtonProperty(String key) {
		Bundle properties = getButtonProperties();
		String value = null;
		if (properties != null 
				&& properties.containsKey(key)) { value = properties.getString(key); }
		return value;
	}
}
