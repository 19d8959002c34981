package com.torneno.qxh;

import android.app.Activity;
import android.content.Context;

import com.torneno.qxh.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry of the app's live activities, so that a screen can close the others or the whole app.
 * Activities are held weakly; one that was finished elsewhere is simply finished again.
 */
public class AppActivityMgr {

    private static final String TAG = AppActivityMgr.class.getSimpleName();

    private final List<WeakReference<Activity>> mActivities = new ArrayList<>();

    private static final class Holder {
        private static final AppActivityMgr INSTANCE = new AppActivityMgr();
    }

    public static AppActivityMgr getInstance() {
        return Holder.INSTANCE;
    }

    private AppActivityMgr() {
    }

    public synchronized void addActivity(Activity activity) {
        Iterator<WeakReference<Activity>> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity item = it.next().get();
            if (item == null) {
                it.remove();
            } else if (item == activity) {
                return;
            }
        }
        mActivities.add(new WeakReference<>(activity));
    }

    /**
     * Finishes the activity and drops it from the registry.
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Iterator<WeakReference<Activity>> it = mActivities.iterator();
        while (it.hasNext()) {
            Activity item = it.next().get();
            if (item == null || item == activity) {
                it.remove();
            }
        }
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every registered activity; one started but not yet registered survives.
     */
    public synchronized void finishAllActivity() {
        for (WeakReference<Activity> ref : mActivities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }

    /**
     * Leaves the app by finishing all registered activities.
     */
    public void AppExit(Context context) {
        LogUtils.d(TAG, "AppExit");
        finishAllActivity();
    }
}
