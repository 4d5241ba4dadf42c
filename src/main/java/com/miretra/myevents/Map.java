package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.MapLandingActivity;

public class Map extends MapLandingActivity {

	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras; the overview map can be opened without any (Details with
		// no map button), so a start without extras gets an empty bundle.
		Bundle bundle = getIntent().getExtras();
		init(bundle != null ? bundle : new Bundle());
	}
}
