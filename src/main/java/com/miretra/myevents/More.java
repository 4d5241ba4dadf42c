package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.MoreActivity;

public class More extends MoreActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init sets the content view, so it runs once, here
		init();
	}
}
