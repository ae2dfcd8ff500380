/*
 * Robolectric tests for CarCutingActivity, reached the way a user gets there. openCar walks the
 * car picker to 红旗 2021, waits for its image, taps OK and builds the cutting screen from the
 * intent the picker started. It then waits until the parts grid has an adapter and the car image
 * has loaded. The tests check the size label, part selection, the force and test buttons, repeated
 * cuts and the refusal order. A server runs for each test, and a machine only when a test links
 * one.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.RED_FLAG;
import static com.ixderex.phonecut.TestHosts.pickCarLevel;
import static com.ixderex.phonecut.TestHosts.ready;
import static com.ixderex.phonecut.TestHosts.waitFor;
import static com.ixderex.phonecut.TestHosts.waitForServerImage;
import static com.ixderex.phonecut.TestHosts.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.ixderex.data.SpClassPoint;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class CarCutingActivityTest {
    private AppServer server;
    private CuttingMachine machine;
    /**
     * Kept so that lifecycle steps such as stopThroughTheDelay act on the same activity.
     */
    private ActivityController<CarCutingActivity> screen;
    private CarCutingActivity activity;
    /**
     * Its adapter items are SpClassPoint parts, which part(i) reads.
     */
    private GridView parts;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stop(server, machine);
    }

    /** From the main screen: 汽车, 红旗 and its 2021 (no types below), OK. */
    private void openCar() {
        CarInteriorActivity picker = TestHosts.openCarPickerFromClassify();
        pickCarLevel(picker, R.id.sp_brand, 3, 2);
        pickCarLevel(picker, R.id.sp_year, 2, 1);
        waitForServerImage(picker.findViewById(R.id.iv_car_view), RED_FLAG);
        picker.findViewById(R.id.bt_ok).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        screen = Robolectric.buildActivity(CarCutingActivity.class, next).setup();
        activity = screen.get();
        parts = activity.findViewById(R.id.plt_gridview);
        // The adapter is set only after the parts arrive, so this polls instead of reading it at
        // once.
        waitFor(() -> parts.getAdapter() != null);
        waitForServerImage(activity.findViewById(R.id.iv_car_view), RED_FLAG);
    }

    private SpClassPoint part(int i) {
        return (SpClassPoint) parts.getAdapter().getItem(i);
    }

    @Test
    public void showsTheCarsNameImageSizeAndOnePartEach() {
        openCar();
        assertEquals("红旗 2021", TestHosts.text(activity, R.id.tv_model));
        assertEquals(4, parts.getAdapter().getCount());
        // The grid's child count lags behind the adapter until layout runs, so this waits for four
        // rows.
        waitFor(() -> parts.getChildCount() == 4);
        // 240 × 174 mm is too wide to cut upright: it goes across, and the label swaps W and L.
        assertEquals("W:174mm  L:240mm", TestHosts.text(activity, R.id.tv_size));
    }

    @Test
    public void partsAreChosenOneByOneAndAllAtOnce() {
        openCar();
        CheckBox all = activity.findViewById(R.id.cb_all_select);
        // Position and id are both 1, and no row view is passed.
        parts.performItemClick(null, 1, 1);
        assertTrue(part(1).getSelect());
        assertFalse(part(0).getSelect());
        all.performClick();
        for (int i = 0; i < 4; i++) {
            assertTrue(part(i).getSelect());
        }
        // Clearing one part must also uncheck select-all, and the next select-all tap reselects
        // that part.
        parts.performItemClick(null, 1, 1);
        assertFalse(part(1).getSelect());
        assertFalse(all.isChecked());
        all.performClick();
        assertTrue(part(1).getSelect());
    }

    @Test
    public void forceStepsByTenAndTheTestCutRuns() throws Exception {
        machine = TestHosts.connectMachine();
        openCar();
        EditText force = activity.findViewById(R.id.ed_force);
        // The field first fills from the machine, so the step below starts from 300.
        waitFor(() -> force.getText().toString().equals("300"));
        activity.findViewById(R.id.bt_force_add).performClick();
        assertEquals("310", force.getText().toString());
        waitFor(() -> machine.getForce().equals("310"));
        // Force and test lock the buttons for a moment behind a dialog.
        ready();
        // Each step starts from the force the machine last reported.
        activity.findViewById(R.id.bt_force_less).performClick();
        waitFor(() -> machine.getForce().equals("290"));
        ready();
        activity.findViewById(R.id.bt_test).performClick();
        waitFor(() -> machine.getTestCuts() == 1);
        // The second test cut is tapped on the activity returned after the stop and restart, and
        // it must still reach the machine.
        TestHosts.stopThroughTheDelay(screen).findViewById(R.id.bt_test).performClick();
        waitFor(() -> machine.getTestCuts() == 2);
        ready();
    }

    @Test
    public void cutsTheChosenPartsTwiceTheSameWayUp() throws Exception {
        machine = TestHosts.linkAndCredit(2);
        openCar();
        parts.performItemClick(null, 0, 0);
        parts.performItemClick(null, 2, 2);
        // Recorded before cutting to show that the cut leaves the displayed part's points
        // unchanged.
        int shownY = part(0).getPointList().get(0).getY();

        activity.findViewById(R.id.bt_cut).performClick();
        waitFor(() -> machine.getFilesCut() == 1);
        waitForToast(activity, R.string.cut_complete);
        // The file is split on PU and PD commands, which gives one piece more than there are
        // commands, hence the -1. Each point of the two chosen parts must therefore give exactly
        // one command.
        String first = machine.getLastFile();
        // The two parts alone.
        assertEquals(part(0).getPointList().size() + part(2).getPointList().size(),
                first.split("P[UD]").length - 1);
        assertEquals(shownY, part(0).getPointList().get(0).getY());

        // A second tap within 5 s is refused.
        activity.findViewById(R.id.bt_cut).performClick();
        waitForToast(activity, R.string.show_state80);
        // Moves the Robolectric clock on by exactly 5 s, so the next tap falls outside the refused
        // window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        activity.findViewById(R.id.bt_cut).performClick();
        waitFor(() -> machine.getFilesCut() == 2);
        waitForToast(activity, R.string.cut_complete);
        // The second cut must send a byte-for-byte equal file, so the parts keep their orientation
        // between cuts.
        assertEquals(first, machine.getLastFile());
        // The credit count reads 0 after the two completed cuts.
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void refusesWithoutCreditsMatchOrLink() throws Exception {
        machine = TestHosts.connectMachine();
        openCar();
        // The first refusal comes from having no part chosen, before any machine checks.
        activity.findViewById(R.id.bt_cut).performClick();
        waitForToast(activity, R.string.select_cut_part);
        activity.findViewById(R.id.cb_all_select).performClick();

        activity.findViewById(R.id.bt_cut).performClick();
        waitForToast(activity, R.string.tip_no_match_machine);

        // The static match flag is set directly; with it set, the only refusal left on this
        // uncredited machine is the download count.
        ParmUtil.isNowMatchUser = true;
        activity.findViewById(R.id.bt_cut).performClick();
        waitForToast(activity, R.string.error_insufficient_downloads);
        // None of the refused taps sent a file to the machine.
        assertNull(machine.getLastFile());

        // Last case: with the link gone, a cut tap leads to the connect prompt instead.
        TestHosts.switchOff(machine, activity);
        TestHosts.cutAsksToConnect(activity);
    }
}
