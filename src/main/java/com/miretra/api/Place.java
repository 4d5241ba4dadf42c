/*
 * A plain holder for one map place, set and read through its accessors with no checks.
 */
package com.miretra.api;

/**
 * A place of the festival as the map lists it: its texts, its tag and its coordinates in degrees.
 */
public class Place {
	private int id;
	private String title;
	private String description;
	private String address;
	private String phoneNumber;
	private String url;
	/**
	 * A plain int tag id, zero until set.
	 */
	private int tagId;
	/**
	 * A float holds about seven significant digits, so a coordinate such as 48.856613 keeps only
	 * about five of its decimals.
	 */
	private float latitude;
	private float longitude;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getPhoneNumber() { return phoneNumber; }
	public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public int getTagId() { return tagId; }
	public void setTagId(int tagId) { this.tagId = tagId; }
	public float getLatitude() { return latitude; }
	public void setLatitude(float latitude) { this.latitude = latitude; }
	public float getLongitude() { return longitude; }
	public void setLongitude(float longitude) { this.longitude = longitude; }
}
