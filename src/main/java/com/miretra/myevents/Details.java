package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.DetailsActivity;

public class Details extends DetailsActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Once per screen: init's queries fill the media list that onCreate has just emptied, so
		// a second run on restart would list the event's media twice.
		init(getIntent().getExtras());
	}
}
