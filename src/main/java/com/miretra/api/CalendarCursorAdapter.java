package com.miretra.api;

/**
 * The cursor adapter of CalendarActivity's all-events list: only declared there (the field is
 * never set), so it has no members.
 */
public class CalendarCursorAdapter {
}
