/*
 * A plain holder for one list row, filled and read only through its setters and getters; it does
 * no parsing or checking of its own, so every text stays exactly as it was set.
 */
package com.miretra.api;

/**
 * One event row of a list: its texts, its start and end (QUERY_DATETIME_FORMAT text), how the
 * dates show ("START_END" or "START_ONLY") and its favourite and device calendar ids.
 */
public class Event {
	private int id;
	private String title;
	private String teaser;
	private String place;
	private String ticketInfo;
	private String dateDisplay;
	/**
	 * Start and end stay text rather than dates, so any comparison or date arithmetic must parse
	 * them first; nothing here checks that they match the format.
	 */
	private String start;
	private String end;
	/**
	 * Kept as an int, not a boolean, and no range is enforced on it.
	 */
	private int fullDay;
	/**
	 * Both ids are zero, the int default, until their setters run.
	 */
	private int favouriteId;
	private int calendarId;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getTeaser() { return teaser; }
	public void setTeaser(String teaser) { this.teaser = teaser; }
	public String getPlace() { return place; }
	public void setPlace(String place) { this.place = place; }
	public String getTicketInfo() { return ticketInfo; }
	public void setTicketInfo(String ticketInfo) { this.ticketInfo = ticketInfo; }
	public String getDateDisplay() { return dateDisplay; }
	public void setDateDisplay(String dateDisplay) { this.dateDisplay = dateDisplay; }
	public String getStart() { return start; }
	public void setStart(String start) { this.start = start; }
	public String getEnd() { return end; }
	public void setEnd(String end) { this.end = end; }
	public int getFullDay() { return fullDay; }
	public void setFullDay(int fullDay) { this.fullDay = fullDay; }
	public int getFavouriteId() { return favouriteId; }
	public void setFavouriteId(int favouriteId) { this.favouriteId = favouriteId; }
	public int getCalendarId() { return calendarId; }
	public void setCalendarId(int calendarId) { this.calendarId = calendarId; }
}
