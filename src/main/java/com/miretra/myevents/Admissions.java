/*
 * Runs the inherited init each time the screen starts, after the base onStart.
 */
package com.miretra.myevents;

import com.miretra.api.components.AdmissionActivity;

public class Admissions extends AdmissionActivity {
	@Override
	public void onStart() {
		super.onStart();
		init();
	}
}
