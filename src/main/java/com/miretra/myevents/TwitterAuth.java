/*
 * Subclass of TwitterAuthActivity that adds and overrides nothing.
 */
package com.miretra.myevents;

import com.miretra.api.components.TwitterAuthActivity;

public class TwitterAuth extends TwitterAuthActivity {
}
