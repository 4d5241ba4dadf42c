package com.miretra.myevents;

import com.miretra.api.components.MapLandingActivity;

public class Map extends MapLandingActivity {

	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras
		init(getIntent().getExtras());
	}
}
