package com.gartenex.kryptos;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. It keeps the application context for code that has
 * no activity at hand, such as PresentToken reading the "krypto" preferences.
 */
public class Kryptos extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
