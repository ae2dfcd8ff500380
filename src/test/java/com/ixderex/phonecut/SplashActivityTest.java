/*
 * Checks which screen the splash opens from the stored token: login when none is stored or the
 * token is "0", the category screen once a real token is stored. nextScreen builds a fresh splash
 * each time and reads the first activity it started, so each assert sees the preferences as they
 * stand at that moment.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.ixderex.util.ParmUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private String nextScreen() {
        // A new splash is needed per check, because the choice is made while it is set up.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void opensLoginWithoutTokenAndClassifyWithOne() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(LoginActivity.class.getName(), nextScreen());
        // A token of "0" is treated the same as no token at all.
        new ParmUtil().setSharedPreferences(ctx, "token", "0");
        assertEquals(LoginActivity.class.getName(), nextScreen());
        new ParmUtil().setSharedPreferences(ctx, "token", "abc");
        assertEquals(ClassifyActivity.class.getName(), nextScreen());
    }
}
