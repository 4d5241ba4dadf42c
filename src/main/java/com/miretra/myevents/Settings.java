/*
 * Subclass of SettingsActivity that adds and overrides nothing.
 */
package com.miretra.myevents;

import com.miretra.api.components.SettingsActivity;

public class Settings extends SettingsActivity {
}
