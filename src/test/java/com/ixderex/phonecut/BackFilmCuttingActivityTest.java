/*
 * Robolectric tests for BackFilmCuttingActivity. Each test runs against a signed-in server and a
 * model already picked by PrintScreens.openModel, and tearDown stops the server together with any
 * machine the test linked. The tests cover opening from the classify screen, the print list
 * dialog, linking through the connect screen, force steps, cutting, size boxes, edited copies,
 * refusals and restart paths. Most scenarios are shared helpers in TestHosts that are given this
 * activity class and the machine.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.addCustomSize;
import static com.ixderex.phonecut.TestHosts.assertEditedCopyCutAndReverted;
import static com.ixderex.phonecut.TestHosts.assertForceStepsTypedAndTestCut;
import static com.ixderex.phonecut.TestHosts.assertIphoneShown;
import static com.ixderex.phonecut.TestHosts.assertOnlyBox;
import static com.ixderex.phonecut.TestHosts.assertReentryAsksTheMachine;
import static com.ixderex.phonecut.TestHosts.click;
import static com.ixderex.phonecut.TestHosts.cut;
import static com.ixderex.phonecut.TestHosts.linkAndCredit;
import static com.ixderex.phonecut.TestHosts.linkThroughTheConnectScreen;
import static com.ixderex.phonecut.TestHosts.open;
import static com.ixderex.phonecut.TestHosts.pickFirstModel;
import static com.ixderex.phonecut.TestHosts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class BackFilmCuttingActivityTest {
    /**
     * Writes the settings these tests change before opening the screen; fields such as catName are
     * static on ParmUtil and are set directly.
     */
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    /**
     * Stays null unless a test links a machine; tearDown receives it either way.
     */
    private CuttingMachine machine;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
        // iPhone 12 picked with film type 2 on an account of product type 100.
        PrintScreens.openModel();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stop(server, machine);
    }

    @Test
    public void classifyOpensBackFilmForTypeTwoWithTheModelShown() {
        // Nothing picked yet, screen film chosen last time.
        ParmUtil.catName = ParmUtil.brandName = ParmUtil.modelName = ParmUtil.modelShowName = null;
        getParam.setTypeModel(1);
        addCustomSize("70", "150");
        // The screen is built from the intent the classify screen started after rb_type2 and the
        // first model were picked, so it gets that intent's extras.
        Intent next = pickFirstModel(TestHosts.classifyWithPhones(), R.id.rb_type2, BackFilmCuttingActivity.class);
        BackFilmCuttingActivity activity = Robolectric.buildActivity(BackFilmCuttingActivity.class, next).setup().get();
        assertIphoneShown(activity);
        // One custom size shows box 7 alone.
        assertEquals("W:70 L:150 mm", text(activity, R.id.cb_size7));
        // Box 8 stays hidden because only one custom size exists here;
        // sizeBoxesCustomBoxAndCentring adds two.
        assertEquals(View.GONE, activity.findViewById(R.id.cb_size8).getVisibility());
    }

    @Test
    public void printListOpensTheFivePrintScreens() {
        BackFilmCuttingActivity activity = open(BackFilmCuttingActivity.class);
        // buttons and screens are parallel arrays: tapping buttons[i] must start screens[i].
        int[] buttons = {R.id.bt_print_uv, R.id.bt_print_canon, R.id.bt_print_epson, R.id.bt_print_box, R.id.bt_print_pc};
        Class<?>[] screens = {CustomPicUvActivity.class, CustomPicCanonActivity.class, CustomPicEsponActivity.class,
                CustomPicCloudBoxActivity.class, CustomPicPrintServerActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // The list is opened again each round because a tap closes it, which the assertion
            // below checks.
            click(activity, R.id.bt_custom);
            Dialog list = ShadowDialog.getLatestDialog();
            list.findViewById(buttons[i]).performClick();
            assertFalse(list.isShowing());
            // getNextStartedActivity removes the intent it returns, so each round sees only the
            // screen started by its own tap.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Other product types have no print list.
        getParam.setTypeProduct(105);
        // Equal counts of shown dialogs before and after the tap mean that bt_custom opened
        // nothing for product type 105.
        int shown = ShadowDialog.getShownDialogs().size();
        click(activity, R.id.bt_custom);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cutWithoutALinkOpensTheConnectScreenAndADropIsTold() throws Exception {
        // The machine is built and started by hand rather than through connectMachine, so the
        // screen opens without a link.
        machine = new CuttingMachine(0);
        machine.start();
        ActivityController<BackFilmCuttingActivity> screen = Robolectric.buildActivity(BackFilmCuttingActivity.class).setup();
        linkThroughTheConnectScreen(screen, machine);
        click(screen.get(), R.id.bt_force_add);
        // Polls, because the new force reaches the machine asynchronously.
        TestHosts.waitFor(() -> machine.getForce().equals("210"));
        TestHosts.switchOff(machine, screen.get());
    }

    @Test
    public void forceBOnEntryStepsTypedAndTestCut() throws Exception {
        machine = TestHosts.connectMachine();
        getParam.setForceB("180");
        // Later steps use the activity returned after the stop and restart, not the first
        // instance.
        BackFilmCuttingActivity activity = TestHosts.stopThroughTheDelay(Robolectric.buildActivity(BackFilmCuttingActivity.class).setup());
        assertEquals("180", machine.getForce());
        assertForceStepsTypedAndTestCut(activity, machine, 180, "175", "b_force");

        // Same film type again: the machine is asked and its reply shows.
        getParam.setForceB("200");
        // The 200 stored just above must be replaced by the machine's reply, as the next line
        // checks.
        assertReentryAsksTheMachine(BackFilmCuttingActivity.class, machine, "175");
        assertEquals("175", getParam.getForceB());
    }

    @Test
    public void cutSendsTheModelOutlineAndTakesOneCredit() throws Exception {
        machine = linkAndCredit(3);
        TestHosts.assertCutTakesOneCreditAndOneUse(BackFilmCuttingActivity.class, machine);
    }

    @Test
    public void sizeBoxesCustomBoxAndCentring() throws Exception {
        addCustomSize("70", "150");
        addCustomSize("90", "180");
        machine = linkAndCredit(2);
        BackFilmCuttingActivity activity = open(BackFilmCuttingActivity.class);
        click(activity, R.id.cb_size3);
        assertOnlyBox(activity, 3);
        // Box 8 is checked before centring is switched off; both helpers use the same activity and
        // machine.
        TestHosts.assertBoxEightCentresTheCut(activity, machine);
        TestHosts.assertCentringOffCutsFromTheCorner(activity, machine);
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        machine = linkAndCredit(1);
        assertEditedCopyCutAndReverted(BackFilmCuttingActivity.class, machine);
        // No credits remain once the edited copy has been cut.
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void refusalsCutNothing() throws Exception {
        machine = TestHosts.connectMachine();
        // Only a connected machine is given; the helper drives each refusal case.
        TestHosts.assertRefusalsCutNothing(BackFilmCuttingActivity.class, machine);
    }

    @Test
    public void withoutAModelTheScreenGoesBackToTheSplash() throws Exception {
        machine = TestHosts.connectMachine();
        TestHosts.assertWithoutAModelOpensTheSplash(BackFilmCuttingActivity.class);
    }

    @Test
    public void restartFromTheSplashFinishesWithoutACrash() {
        // No machine is needed, so the machine field stays null for tearDown.
        TestHosts.assertRestartOpensTheSplash(BackFilmCuttingActivity.class);
    }
}
