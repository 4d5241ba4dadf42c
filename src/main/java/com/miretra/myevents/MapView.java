/*
 * Map screen that saves the launching intent's extras when it is created and passes them to the
 * superclass init each time the activity starts.
 */
package com.miretra.myevents;

import android.content.Intent;
import android.os.Bundle;

import com.miretra.api.components.MapViewActivity;

public class MapView extends MapViewActivity{
    Bundle mParams;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i= getIntent();
        if (i != null) {
            // Stays null when there is no intent or the intent has no extras.
            mParams = i.getExtras();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        init(mParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
