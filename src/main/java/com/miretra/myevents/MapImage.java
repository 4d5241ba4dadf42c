package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.MapImageActivity;

public class MapImage extends MapImageActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init sets the content view, so it runs here, once
		init(getIntent().getExtras());
	}
}
