package com.miretra.api;

import android.graphics.Bitmap;

/**
 * One rotating banner: its image, how many seconds it shows, and the link it opens (action).
 */
public class Banner {
	private int id;
	private String action;
	private String url;
	private int duration;
	private Bitmap bitmap;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getAction() { return action; }
	public void setAction(String action) { this.action = action; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
