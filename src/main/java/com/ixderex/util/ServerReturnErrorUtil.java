package com.ixderex.util;

import android.app.Activity;

/** Kept by the screens for the server's error replies; they show those replies themselves. */
public class ServerReturnErrorUtil {
    private final Activity mActivity;

    public ServerReturnErrorUtil(Activity activity) {
        mActivity = activity;
    }
}
