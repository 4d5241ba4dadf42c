package com.miretra.myevents;

import com.miretra.api.components.InfoActivity;

public class Info extends InfoActivity {
	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras (the button's text, icon and config)
		init(getIntent().getExtras());
	}
}
