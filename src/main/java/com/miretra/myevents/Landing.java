/*
 * Subclass of LandingActivity that adds and overrides nothing.
 */
package com.miretra.myevents;

import com.miretra.api.components.LandingActivity;

public class Landing extends LandingActivity {
}
