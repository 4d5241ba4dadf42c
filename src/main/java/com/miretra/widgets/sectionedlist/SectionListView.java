/*
 * ListView subclass adding only the constructor that layout inflation calls with XML attributes.
 */
package com.miretra.widgets.sectionedlist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list that shows a SectionListAdapter.
 */
public class SectionListView extends ListView {

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
