package com.miretra.api;

import android.widget.AdapterView;

/**
 * A click on a row of one of CalendarActivity's lists.
 */
public interface OnListClickListener extends AdapterView.OnItemClickListener {
}
