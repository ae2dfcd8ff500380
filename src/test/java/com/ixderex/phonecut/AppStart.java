/*
 * Launches SplashActivity under Robolectric and reads the intent it starts next. It builds and
 * sets up that activity with the same intent, then prints its simple class name and the visible
 * texts of its view tree. The server is stopped in the finally block even when a launch step
 * throws.
 */
package com.ixderex.phonecut;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phonecut.stubs.AppServer;

/**
 * Not part of the test suite: the README's start command. Starts the stand-in server, launches the
 * app from its launcher and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppServer server = TestHosts.startServer();
        try {
            Activity splash = Robolectric.setupActivity(SplashActivity.class);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The class comes from the intent's component name, so whichever screen the splash
            // chooses is opened; asSubclass throws if that class is not an Activity.
            Activity first = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + first.getClass().getSimpleName());
            print(first.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that skips INVISIBLE and GONE views together with their subtrees. EditText
     * is tested before TextView because it extends TextView, and it prints its hint in brackets.
     * Other TextViews, buttons included, print their text, and only ViewGroups are descended into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
