package com.miretra.api;

import android.app.Activity;
import android.os.Bundle;

import com.miretra.api.components.MireTraAPI;

/**
 * Base of the app's screens. Each screen sets itself up in init() and applies an XML
 * configuration in configure(); MireTraAPI is told of each open and close.
 */
public abstract class MireTraActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MireTraAPI.openActivity(this);
	}

	@Override
	public void onDestroy() {
		MireTraAPI.closeActivity(this);
		super.onDestroy();
	}

	public abstract void init();

	public abstract boolean configure(int res_id);
}
