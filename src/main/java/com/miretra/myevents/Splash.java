/*
 * Sets up app-wide state before the splash screen runs. It stores the application context,
 * initialises globals, loads the app XML config and initialises the API, then records the package
 * name and app icon. The superclass onCreate is called last, so it sees all of this state.
 */
package com.miretra.myevents;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miretra.api.Constants;
import com.miretra.api.Globals;
import com.miretra.api.components.MireTraAPI;
import com.miretra.api.components.SplashActivity;

public class Splash extends SplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set first because later setup reads it, including the database helper's asset
        // access.
        Constants.APP_CONTEXT = getApplicationContext();

        Globals.initGlobals(Constants.APP_CONTEXT);

        Globals.readConfig(Constants.APP_CONTEXT, R.xml.app_config);
        MireTraAPI.initAPI(Constants.APP_CONTEXT);

        String packageName = this.getLocalClassName();
        // Keeps the text before the last dot of the local class name, so "a.b.Splash" becomes
        // "a.b".
        packageName = packageName.substring(0, packageName.lastIndexOf("."));
        Globals.setGlobalString("APP_GLOBALS", "PACKAGE_NAME", packageName);

        PackageManager pk = this.getPackageManager();
        try {
            Globals.setAppIcon(pk.getActivityIcon(this.getIntent()));
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
