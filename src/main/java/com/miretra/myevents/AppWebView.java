package com.miretra.myevents;

import android.os.Bundle;

import com.miretra.api.components.WebViewActivity;

public class AppWebView extends WebViewActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init must come before onStart, which reads what it sets up
		init(getIntent().getExtras());
	}
}
