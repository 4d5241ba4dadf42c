/*
 * Fills map_list_row for each place, reusing a recycled row when one is given and setting its two
 * text columns on every call.
 */
package com.miretra.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the map's place list: each place's title and address.
 */
public class PlaceArrayAdapter extends ArrayAdapter<Place> {

	private LayoutInflater vi;

	public PlaceArrayAdapter(Context context, ArrayList<Place> places) {
		super(context, R.layout.map_list_row, places);
		// The inflater is fetched once here, so getView does not look it up for each row.
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = vi.inflate(R.layout.map_list_row, null);
		Place place = getItem(position);
		((TextView) v.findViewById(R.id.col1)).setText(place.getTitle());
		TextView address = (TextView) v.findViewById(R.id.col2);
		address.setText(place.getAddress());
		// Both branches are needed: a recycled row may have had its address hidden for an earlier
		// place, so it is shown again when this place has one.
		address.setVisibility(FQUtils.isStringEmpty(place.getAddress()) ? View.GONE : View.VISIBLE);
		return v;
	}
}
