package com.ixderex.util;

import android.os.SystemClock;

/** Blocks a repeated tap: isRuning() stays true until the given time has passed. */
public class ClickSleep {
    private long endTime = 0;

    public boolean isRuning() {
        return SystemClock.uptimeMillis() < endTime;
    }

    public void runWithTime(long ms) {
        endTime = SystemClock.uptimeMillis() + ms;
    }
}
