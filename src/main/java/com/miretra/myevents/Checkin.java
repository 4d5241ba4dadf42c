package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.CheckinActivity;

public class Checkin extends CheckinActivity {
	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras; the screen reads its title and icon from them, so a
		// start without extras gets an empty bundle.
		Bundle bundle = getIntent().getExtras();
		init(bundle != null ? bundle : new Bundle());
	}
}
