/*
 * Robolectric tests for ClassifyActivity. They cover the category and model lists filled from the
 * server, and the "me" tab opened with extra "id" 2, including its account texts and its rows.
 * They also cover log out, restore defaults, clear cache and the toast shown when the server is
 * down. Each test runs against a signed-in server that tearDown stops. The opened helper checks
 * the next started screen by class name.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ClassifyActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stop(server, null);
    }

    private ClassifyActivity openMeTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyActivity.class);
        // The "id" extra of 2 selects the me tab, as the fl_me visibility check confirms.
        intent.putExtra("id", 2);
        return Robolectric.buildActivity(ClassifyActivity.class, intent).setup().get();
    }

    private static void confirmDialog() {
        // Taps OK on the latest dialog, so it must follow the tap that opened that confirmation.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
    }

    private static boolean opened(ClassifyActivity activity, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // one, and nothing started gives false.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(screen.getName());
    }

    @Test
    public void categoryListsItsModelsFromTheServer() {
        ListView models = TestHosts.classifyWithPhones().findViewById(R.id.lv_model);
        assertEquals("iPhone 12", models.getAdapter().getItem(0));
        // Both the first model name and the model count come from the server's reply.
        assertEquals(2, models.getAdapter().getCount());
    }

    @Test
    public void aCategoryWhoseModelsFailToComeListsNone() {
        ClassifyActivity activity = TestHosts.classifyWithPhones();
        // The server stops after the first list has loaded but before another category is tapped.
        server.stop();
        ((ListView) activity.findViewById(R.id.lv_category)).performItemClick(null, 1, 1);
        TestHosts.waitForToast(activity, R.string.error_connt_server);
        assertEquals(0, ((ListView) activity.findViewById(R.id.lv_model)).getAdapter().getCount());
    }

    @Test
    public void meTabShowsTheAccountAndTheUsableCountFromTheServer() throws Exception {
        TestHosts.credit(5);
        ClassifyActivity activity = openMeTab();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_me).getVisibility());
        assertEquals("Account: demo", text(activity, R.id.tv_account));
        assertEquals("Total: 0", text(activity, R.id.tv_all_num));
        // The usable count arrives later from the server, so it is polled, while the total is read
        // at once.
        TestHosts.waitFor(() -> text(activity, R.id.tv_usable).equals("Available: 5 credits"));
    }

    @Test
    public void meRowsOpenTheirScreens() {
        ClassifyActivity activity = openMeTab();
        LinearLayout rows = activity.findViewById(R.id.ll_root);
        Class<?>[] screens = {RechargeAccountActivity.class, CutStatisticsActivity.class, null,
                SizeSetActivity.class, ChangePassActivity.class, null, AboutActivity.class};
        // Rows are taken by position in ll_root. The null entries, rows 2 and 5, open confirmation
        // dialogs instead and are covered by restoreDefaultsAndClearCacheReturnToTheMeTab.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                rows.getChildAt(i).performClick();
                assertTrue(screens[i].getSimpleName(), opened(activity, screens[i]));
            }
        }
    }

    @Test
    public void logOutStoresTokenZeroAndOpensLogin() {
        ClassifyActivity activity = openMeTab();
        assertEquals("Log out", text(activity, R.id.bt_out_login));
        activity.findViewById(R.id.bt_out_login).performClick();
        confirmDialog();
        // The token is stored as the string "0", not removed.
        assertEquals("0", activity.getSharedPreferences(ParmUtil.SP_NAME, Context.MODE_PRIVATE).getString("token", null));
        assertTrue(opened(activity, LoginActivity.class));
    }

    @Test
    public void restoreDefaultsAndClearCacheReturnToTheMeTab() throws Exception {
        ParmUtil getParam = new ParmUtil();
        getParam.setForceA("120");
        getParam.setForceC("90");
        ClassifyActivity activity = openMeTab();
        LinearLayout rows = activity.findViewById(R.id.ll_root);
        // Row 5 restores the defaults: forces A, B and C return to 300, 200 and 380, whatever was
        // written before.
        rows.getChildAt(5).performClick();
        confirmDialog();
        assertEquals("300", getParam.getForceA());
        assertEquals("200", getParam.getForceB());
        assertEquals("380", getParam.getForceC());
        // The screen reopens ClassifyActivity with "id" 2, so the user lands back on the me tab.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClassifyActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getExtras().getInt("id"));

        ClassifyActivity second = openMeTab();
        ((LinearLayout) second.findViewById(R.id.ll_root)).getChildAt(2).performClick();
        confirmDialog();
        // Clearing the cache finishes the screen asynchronously, so this waits before checking
        // that ClassifyActivity was started again.
        TestHosts.waitFor(second::isFinishing);
        assertTrue(opened(second, ClassifyActivity.class));

        // Left while the cache clears: the tab opens nothing and nothing fails.
        ActivityController<ClassifyActivity> third = Robolectric.buildActivity(ClassifyActivity.class, second.getIntent()).setup();
        ((LinearLayout) third.get().findViewById(R.id.ll_root)).getChildAt(2).performClick();
        confirmDialog();
        // The default handler is swapped so that an exception from the cache work on any thread is
        // recorded instead of lost. It is restored in finally, so later tests keep the original
        // handler.
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // The sleeps give the background work time to run before and after the activity is
            // destroyed.
            Thread.sleep(300);
            third.pause().stop().destroy();
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
        // After being destroyed, the third instance must not start the me tab again.
        assertFalse(opened(third.get(), ClassifyActivity.class));
    }

    @Test
    public void meTabSaysWhenTheServerIsDown() {
        server.stop();
        // The server is down before the tab opens, so the account request fails at once.
        ClassifyActivity activity = openMeTab();
        TestHosts.waitForToast(activity, R.string.error_connt_server);
    }
}
