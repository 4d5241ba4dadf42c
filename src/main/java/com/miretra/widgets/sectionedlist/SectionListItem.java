package com.miretra.widgets.sectionedlist;

/**
 * A row of a sectioned list: the item and the heading of the section it belongs to.
 */
public class SectionListItem {
	public Object item;
	public String section;

	public SectionListItem(Object item, String section) {
		this.item = item;
		this.section = section;
	}
}
