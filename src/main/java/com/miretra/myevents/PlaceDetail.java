/*
 * Runs init on every start with the PLACE_ID extra, which reads as 0 when absent.
 */
package com.miretra.myevents;

import com.miretra.api.components.PlaceDetailActivity;

public class PlaceDetail extends PlaceDetailActivity {

	@Override
	public void onStart() {
		super.onStart();

		// init from the PLACE_ID extra
		init(getIntent().getIntExtra("PLACE_ID", 0));
	}
}
