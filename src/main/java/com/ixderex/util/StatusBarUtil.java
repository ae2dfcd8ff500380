/*
 * Two window helpers for activities: one sets fitsSystemWindows on the root of the activity's own
 * layout, the other makes the status bar translucent.
 */
package com.ixderex.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

public class StatusBarUtil {
    public static void setRootViewFitsSystemWindows(Activity activity, boolean fitSystemWindows) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // That child is the view given to setContentView; before that call there is none, and
        // nothing changes.
        if (content != null && content.getChildAt(0) != null) {
            content.getChildAt(0).setFitsSystemWindows(fitSystemWindows);
        }
    }

    public static boolean setTranslucentStatus(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        return true;
    }
}
