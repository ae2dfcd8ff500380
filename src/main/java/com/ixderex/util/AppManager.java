/*
 * Keeps a list of the screens that register in onCreate, so that a restart can close all of them
 * at once.
 */
package com.ixderex.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The stack of open screens, so that a restart from the splash can close them all. */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activityStack = new ArrayList<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void finishActivity(Activity activity) {
        // remove is false for a screen that is not listed, so only a registered screen is
        // finished, and only if it is not already finishing.
        if (activity != null && activityStack.remove(activity) && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public void finishAllActivity() {
        // The loop runs over a copy, so the list can change during the loop without breaking it;
        // the list is then emptied.
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
