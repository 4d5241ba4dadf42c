/*
 * A plain holder for one media item: its fields start as null or zero and change only through the
 * setters.
 */
package com.miretra.api;

import android.graphics.Bitmap;

/**
 * A photo or video of an event: its thumbnail, the media URL and the photo's size.
 */
public class EventMedia {
	private int id;
	private String mime;
	private String thumbUrl;
	private String mediaUrl;
	/**
	 * Width and height are plain ints with no check, left at 0 until set.
	 */
	private int width;
	private int height;
	/**
	 * The decoded bitmap is held by the item itself, so it stays in memory as long as the item
	 * does.
	 */
	private Bitmap bitmap;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getMime() { return mime; }
	public void setMime(String mime) { this.mime = mime; }
	public String getThumbUrl() { return thumbUrl; }
	public void setThumbUrl(String thumbUrl) { this.thumbUrl = thumbUrl; }
	public String getMediaUrl() { return mediaUrl; }
	public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }
	public int getWidth() { return width; }
	public void setWidth(int width) { this.width = width; }
	public int getHeight() { return height; }
	public void setHeight(int height) { this.height = height; }
	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }
}
