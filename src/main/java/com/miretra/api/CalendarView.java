package com.miretra.api;

/**
 * The month picker of CalendarActivity: only declared there (the field is never set), so it has
 * no members.
 */
public class CalendarView {
}
