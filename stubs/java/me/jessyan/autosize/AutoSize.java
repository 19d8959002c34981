/*
 * Stand-in for AndroidAutoSize's me.jessyan.autosize.AutoSize (the library is not served by Maven
 * Central): sets the density of an activity and of the application so that the screen width (or
 * height) is the design size in dp, and sets the system density back on cancelAdapt.
 */
package me.jessyan.autosize;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import me.jessyan.autosize.internal.CustomAdapt;

public final class AutoSize {

    private AutoSize() {
    }

    /**
     * Adapts a CustomAdapt activity with its own design size, any other with the global one.
     */
    static void applyAdapt(Activity activity) {
        if (activity instanceof CustomAdapt) {
            CustomAdapt customAdapt = (CustomAdapt) activity;
            AutoSizeConfig config = AutoSizeConfig.getInstance();
            float sizeInDp = customAdapt.getSizeInDp();
            if (sizeInDp <= 0) {
                sizeInDp = customAdapt.isBaseOnWidth() ? config.getDesignWidthInDp() : config.getDesignHeightInDp();
            }
            autoConvertDensity(activity, sizeInDp, customAdapt.isBaseOnWidth());
        } else {
            autoConvertDensityOfGlobal(activity);
        }
    }

    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.isBaseOnWidth()) {
            autoConvertDensity(activity, config.getDesignWidthInDp(), true);
        } else {
            autoConvertDensity(activity, config.getDesignHeightInDp(), false);
        }
    }

    private static void autoConvertDensity(Activity activity, float sizeInDp, boolean isBaseOnWidth) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.getApplication() == null || sizeInDp <= 0) {
            return;
        }
        DisplayMetrics screen = new DisplayMetrics();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(screen);
        int screenSize = isBaseOnWidth ? screen.widthPixels : screen.heightPixels;
        float density = screenSize / sizeInDp;
        float scaledDensity = density * (config.getInitScaledDensity() / config.getInitDensity());
        int densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
        setDensity(activity, density, densityDpi, scaledDensity);
    }

    /**
     * Sets the system density back for the activity, e.g. before a system dialog is shown.
     */
    public static void cancelAdapt(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.getApplication() == null) {
            return;
        }
        setDensity(activity, config.getInitDensity(), config.getInitDensityDpi(), config.getInitScaledDensity());
    }

    private static void setDensity(Activity activity, float density, int densityDpi, float scaledDensity) {
        apply(activity.getResources().getDisplayMetrics(), density, densityDpi, scaledDensity);
        apply(AutoSizeConfig.getInstance().getApplication().getResources().getDisplayMetrics(),
                density, densityDpi, scaledDensity);
    }

    private static void apply(DisplayMetrics metrics, float density, int densityDpi, float scaledDensity) {
        metrics.density = density;
        metrics.densityDpi = densityDpi;
        metrics.scaledDensity = scaledDensity;
    }
}
