/*
 * Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSizeConfig (the library is not served by
 * Maven Central). init reads the design size from the application's meta-data
 * design_width_in_dp / design_height_in_dp (and throws without them, as the library does), keeps
 * the system density and adapts every activity when it is created and started.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

public final class AutoSizeConfig {

    private static final String KEY_DESIGN_WIDTH_IN_DP = "design_width_in_dp";
    private static final String KEY_DESIGN_HEIGHT_IN_DP = "design_height_in_dp";

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private Application mApplication;
    private float mInitDensity = -1;
    private int mInitDensityDpi;
    private float mInitScaledDensity;
    private int mDesignWidthInDp;
    private int mDesignHeightInDp;
    private boolean isBaseOnWidth = true;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    private AutoSizeConfig() {
    }

    public AutoSizeConfig init(Application application) {
        if (mApplication != null) {
            return this;
        }
        mApplication = application;
        readDesignSize(application);
        DisplayMetrics metrics = application.getResources().getDisplayMetrics();
        mInitDensity = metrics.density;
        mInitDensityDpi = metrics.densityDpi;
        mInitScaledDensity = metrics.scaledDensity;
        // Only activity callbacks are registered here; the library also registers component
        // callbacks that refresh the kept scaled density when the font scale changes, so a
        // font-scale change after init is not picked up here.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AutoSize.applyAdapt(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                AutoSize.applyAdapt(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return this;
    }

    private void readDesignSize(Application application) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (metaData == null || !metaData.containsKey(KEY_DESIGN_WIDTH_IN_DP)
                || !metaData.containsKey(KEY_DESIGN_HEIGHT_IN_DP)) {
            throw new IllegalStateException("you must set " + KEY_DESIGN_WIDTH_IN_DP + " and "
                    + KEY_DESIGN_HEIGHT_IN_DP + " in your AndroidManifest file");
        }
        mDesignWidthInDp = metaData.getInt(KEY_DESIGN_WIDTH_IN_DP);
        mDesignHeightInDp = metaData.getInt(KEY_DESIGN_HEIGHT_IN_DP);
    }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        isBaseOnWidth = baseOnWidth;
        return this;
    }

    public AutoSizeConfig setDesignWidthInDp(int designWidthInDp) {
        // No check that the size is above 0 here, unlike the library, which throws on 0 or less; a
        // size of 0 set here makes AutoSize skip adapting on that side.
        mDesignWidthInDp = designWidthInDp;
        return this;
    }

    public AutoSizeConfig setDesignHeightInDp(int designHeightInDp) {
        mDesignHeightInDp = designHeightInDp;
        return this;
    }

    Application getApplication() {
        return mApplication;
    }

    boolean isBaseOnWidth() {
        return isBaseOnWidth;
    }

    int getDesignWidthInDp() {
        return mDesignWidthInDp;
    }

    int getDesignHeightInDp() {
        return mDesignHeightInDp;
    }

    float getInitDensity() {
        return mInitDensity;
    }

    int getInitDensityDpi() {
        return mInitDensityDpi;
    }

    float getInitScaledDensity() {
        return mInitScaledDensity;
    }
}
