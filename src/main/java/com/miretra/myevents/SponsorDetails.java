/*
 * Runs the inherited init with the intent's extras on every start, after the base onStart.
 */
package com.miretra.myevents;

import com.miretra.api.components.SponsorDetailsActivity;

public class SponsorDetails extends SponsorDetailsActivity {
	@Override
	public void onStart() {
		super.onStart();

		// init from the intent extras
		init(getIntent().getExtras());
	}
}
