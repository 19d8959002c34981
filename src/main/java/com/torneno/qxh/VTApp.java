package com.torneno.qxh;

import android.app.Application;

import me.jessyan.autosize.AutoSizeConfig;

/**
 * The application. getInstance serves as a Context for code that has none of its own; it is null
 * until onCreate has run.
 */
public class VTApp extends Application {

    private static VTApp sInstance;

    public static VTApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // AutoSize reads the design size meta-data here and adapts every activity from then on.
        AutoSizeConfig.getInstance().init(this);
    }
}
