/*
 * Application subclass that logs startup and installs MultiDex right after the base context
 * attaches, so classes in secondary dex files can load.
 */
package com.talrolia.guests;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("APLICATION", "START");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
