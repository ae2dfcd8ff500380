package com.ixderex.util;

/** -1 until SplashActivity sets 1: a screen that sees -1 was restored after the process was killed. */
public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();
    private int appStatus = -1;

    public static AppStatusManager getInstance() {
        return instance;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int status) {
        appStatus = status;
    }
}
