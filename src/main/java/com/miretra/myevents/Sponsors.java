package com.miretra.myevents;

import com.miretra.api.components.SponsorsActivity;

public class Sponsors extends SponsorsActivity {
	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras
		init(getIntent().getExtras());
	}
}
