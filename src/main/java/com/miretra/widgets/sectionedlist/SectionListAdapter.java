package com.miretra.widgets.sectionedlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.api.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps an adapter of SectionListItems and puts a heading row before each item whose section
 * differs from the one before it. For items in sections A, A, B the list is: A, item 0, item 1,
 * B, item 2.
 */
public class SectionListAdapter extends BaseAdapter {
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION = 1;

	private final LayoutInflater inflater;
	private final ArrayAdapter<SectionListItem> linkedAdapter;
	// list position -> heading, in list order
	private final Map<Integer, String> sectionPositions = new LinkedHashMap<Integer, String>();
	// list position -> position in the linked adapter, or -1 for a heading
	private final ArrayList<Integer> itemPositions = new ArrayList<Integer>();

	public SectionListAdapter(LayoutInflater inflater, ArrayAdapter<SectionListItem> linkedAdapter) {
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		updateSections();
	}

	private void updateSections() {
		sectionPositions.clear();
		itemPositions.clear();
		String current = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++) {
			String section = linkedAdapter.getItem(i).section;
			if (current == null || !current.equals(section)) {
				sectionPositions.put(itemPositions.size(), section);
				itemPositions.add(-1);
				current = section;
			}
			itemPositions.add(i);
		}
	}

	public boolean isSection(int position) {
		return sectionPositions.containsKey(position);
	}

	/**
	 * The list position of each heading, with its text, in list order.
	 */
	public Map<Integer, String> getSectionPositions() {
		return sectionPositions;
	}

	@Override
	public int getCount() {
		return itemPositions.size();
	}

	@Override
	public Object getItem(int position) {
		return isSection(position) ? sectionPositions.get(position) : linkedAdapter.getItem(itemPositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? TYPE_SECTION : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isSection(position)) {
			return linkedAdapter.getView(itemPositions.get(position), convertView, parent);
		}
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_header, parent, false);
		}
		((TextView) v.findViewById(R.id.header_text)).setText(sectionPositions.get(position));
		return v;
	}
}
