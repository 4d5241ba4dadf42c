package com.miretra.api;

import java.util.HashMap;

/**
 * A festival function that a landing button can open: its icon, its name and the entry class
 * (a dot-prefixed suffix of PACKAGE_NAME).
 */
public class Feature {
	private String id;
	private int iconResId;
	private int nameResId;
	private String entryClass;
	private HashMap<String, String> featureProperties = new HashMap<String, String>();

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getIconResId() { return iconResId; }
	public void setIconResId(int iconResId) { this.iconResId = iconResId; }
	public int getNameResId() { return nameResId; }
	public void setNameResId(int nameResId) { this.nameResId = nameResId; }
	public String getEntryClass() { return entryClass; }
	public void setEntryClass(String entryClass) { this.entryClass = entryClass; }
	public void setFeatureProperty(String name, String value) { featureProperties.put(name, value); }
}
