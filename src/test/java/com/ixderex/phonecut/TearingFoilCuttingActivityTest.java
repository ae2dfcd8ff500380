/*
 * Drives the tearing-foil cutting screen against a local app server and a cutting machine that
 * records what it receives. setUp starts the server on fresh data, signs in and picks iPhone 12
 * with film type 3. A test that links a machine keeps it in the machine field so that tearDown can
 * stop it. Most asserts compare the file the machine received with phonePlt, moved by a per-point
 * mapping and framed as TestHosts builds it.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.addCustomSize;
import static com.ixderex.phonecut.TestHosts.assertOnlyBox;
import static com.ixderex.phonecut.TestHosts.checked;
import static com.ixderex.phonecut.TestHosts.click;
import static com.ixderex.phonecut.TestHosts.cut;
import static com.ixderex.phonecut.TestHosts.enter;
import static com.ixderex.phonecut.TestHosts.framed;
import static com.ixderex.phonecut.TestHosts.iphoneOnBoxOne;
import static com.ixderex.phonecut.TestHosts.linkAndCredit;
import static com.ixderex.phonecut.TestHosts.moved;
import static com.ixderex.phonecut.TestHosts.open;
import static com.ixderex.phonecut.TestHosts.phonePlt;
import static com.ixderex.phonecut.TestHosts.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class TearingFoilCuttingActivityTest {
    /**
     * Matches one pen-up or pen-down command; groups 1 and 2 are its signed x and y.
     */
    private static final Pattern POINT = Pattern.compile("P[UD](-?\\d+),(-?\\d+)");
    /**
     * Sets stored options before a screen opens and reads back what the screen kept.
     */
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    private CuttingMachine machine;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
        TestHosts.pickIphone(3);
    }

    @After
    public void tearDown() throws Exception {
        // Machine stays null in a test that never linked one; stop skips it then.
        TestHosts.stop(server, machine);
    }

    /** The middle of the box that a plot's points span. */
    private static List<Integer> centre(String plt) {
        // With no point matched, min + max is Integer.MAX_VALUE + Integer.MIN_VALUE = -1, and the
        // centre comes out as 0.
        IntSummaryStatistics xs = new IntSummaryStatistics(), ys = new IntSummaryStatistics();
        Matcher m = POINT.matcher(plt);
        while (m.find()) {
            xs.accept(Integer.parseInt(m.group(1)));
            ys.accept(Integer.parseInt(m.group(2)));
        }
        // Integer division: points spanning x 0 to 2001 give 1000.
        return Arrays.asList((xs.getMin() + xs.getMax()) / 2, (ys.getMin() + ys.getMax()) / 2);
    }

    @Test
    public void showsTheModelOpensTheConnectScreenFromCutAndADroppedLinkIsTold() throws Exception {
        // Opened with the intent the main screen started for the first model under film button 3,
        // as a real pick would open it.
        ActivityController<TearingFoilCuttingActivity> screen = Robolectric.buildActivity(TearingFoilCuttingActivity.class,
                TestHosts.pickFirstModel(TestHosts.classifyWithPhones(), R.id.rb_type3, TearingFoilCuttingActivity.class)).setup();
        TearingFoilCuttingActivity activity = screen.get();
        TestHosts.assertIphoneShown(activity);
        // Pad paste stays hidden while auto state is off; with it on, the size test below finds it
        // visible.
        assertEquals(View.GONE, activity.findViewById(R.id.cb_auto_pad_past).getVisibility());

        machine = new CuttingMachine(0);
        machine.start();
        // The licence match is set by hand so that the cut is not refused.
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        TestHosts.linkThroughTheConnectScreen(screen, machine);
        cut(machine, activity);
        // The single credit put on the account is spent by the one cut.
        assertEquals(0, TestHosts.credits());

        // Once the machine is off, the link is dropped, so the next cut asks to connect again.
        TestHosts.switchOff(machine, activity);
        TestHosts.cutAsksToConnect(activity);
    }

    @Test
    public void forceIsSyncedOnEntryAndChangedByButtonsTypingAndTestCut() throws Exception {
        machine = TestHosts.connectMachine();
        // Stopped while the force delay shows; the screen must come back unlocked and usable.
        TearingFoilCuttingActivity activity = TestHosts.stopThroughTheDelay(Robolectric.buildActivity(TearingFoilCuttingActivity.class).setup());
        // First entry: film type 3's force C goes to the machine.
        assertEquals("380", text(activity, R.id.ed_force));
        // The force reaches the machine from another thread, so the test polls the main looper
        // until it arrives.
        TestHosts.waitFor(() -> machine.getForce().equals("380"));
        // From 380: one plus step gives 390, two minus taps return to 380, 420 is typed in, and
        // each value is stored under c_force.
        TestHosts.assertForceStepsTypedAndTestCut(activity, machine, 380, "420", "c_force");

        // Entering again with the same type asks the machine, and its V..;F..; reply shows.
        getParam.setForceC("500");
        // The stored value is 500, yet the screen must show 420, which the machine reports.
        TestHosts.assertReentryAsksTheMachine(TearingFoilCuttingActivity.class, machine, "420");
        // The machine's reply also replaces the stored C force.
        assertEquals("420", getParam.getForceC());
    }

    @Test
    public void withoutAModelTheScreenGoesBackToTheSplash() throws Exception {
        machine = TestHosts.connectMachine();
        TestHosts.assertWithoutAModelOpensTheSplash(TearingFoilCuttingActivity.class);
    }

    @Test
    public void sizeBoxesCentringAndPadPasteAreToggled() {
        // Stored before the screen opens, so the pad-paste box is shown at once.
        getParam.setAutoState(true);
        TearingFoilCuttingActivity activity = open(TearingFoilCuttingActivity.class);
        CheckBox pad = activity.findViewById(R.id.cb_auto_pad_past);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // The four size pictures stay hidden until pad paste is ticked.
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage1).getVisibility());

        click(activity, R.id.cb_size3);
        // Ticking box 3 clears box 1, which was ticked by default.
        assertOnlyBox(activity, 3);
        pad.performClick();
        assertTrue(pad.isChecked());
        for (int id : new int[] {R.id.ItemImage1, R.id.ItemImage2, R.id.ItemImage3, R.id.ItemImage4}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        click(activity, R.id.cb_cut_center);
        assertFalse(checked(activity, R.id.cb_cut_center));
        // The pad-paste tick is kept as the auto-cut-circle state.
        assertTrue(getParam.getAutoCutCircleState());
        assertFalse(getParam.getCentertShowState());
        SharedPreferences sp = activity.getSharedPreferences(ParmUtil.SP_NAME, 0);
        // Both options are stored as "1": auto on and centring off.
        assertEquals("1", sp.getString("open_auto", null));
        assertEquals("1", sp.getString("center_cut", null));
    }

    @Test
    public void angleTurnsTheNextCutOnlyAndCustomSizeEightCentresTheCut() throws Exception {
        addCustomSize("70", "150");
        // The two custom sizes fill boxes 7 and 8, in this order.
        addCustomSize("90", "180");
        machine = linkAndCredit(3);
        TearingFoilCuttingActivity activity = open(TearingFoilCuttingActivity.class);
        click(activity, R.id.bt_peep_parm);
        assertEquals(activity.getString(R.string.peep_parm_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText().toString());
        // The angle dialog uses the same input field and OK button as the force dialog.
        enter("90");
        // Turned, the 72 x 148 mm outline lies across box 1 (centred along X, clamped at 0 along Y).
        assertEquals(framed(moved(phonePlt(), (x, y) -> x + 2080, (x, y) -> y)), cut(machine, activity));
        // The second cut lands unturned on box 1 again, so the angle applied to one cut only.
        assertEquals(framed(iphoneOnBoxOne()), cut(machine, activity));

        // Box 7 shows the first custom size.
        assertEquals("W:70 L:150 mm", text(activity, R.id.cb_size7));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_size8).getVisibility());
        TestHosts.assertBoxEightCentresTheCut(activity, machine);
    }

    @Test
    public void cutSendsTheModelsOutlineTakesOneCreditAndRecordsItOnce() throws Exception {
        machine = linkAndCredit(3);
        // The helper stores 3 uses and expects both the credits and the uses to drop from 3 to 2.
        TestHosts.assertCutTakesOneCreditAndOneUse(TearingFoilCuttingActivity.class, machine);
        assertTrue(ShadowToast.showedToast("Remaining uses: 3 times"));
    }

    @Test
    public void cutIsRefusedWithoutMatchOrCreditsAndForAModelTheServerLacks() throws Exception {
        machine = TestHosts.connectMachine();
        TestHosts.assertRefusalsCutNothing(TearingFoilCuttingActivity.class, machine);
    }

    @Test
    public void padPasteCutFramesTheOutlineWithTwoSlots() throws Exception {
        machine = linkAndCredit(1);
        // Together with auto state and auto cut circle below, this sets up a pad-paste cut.
        getParam.setTypeProduct(105);
        getParam.setAutoState(true);
        getParam.setAutoCutCircleState(true);
        String file = cut(machine, open(TearingFoilCuttingActivity.class));
        // The two slots come first, placed in the 200 x 90 mm frame at 1/8 and 7/8 of its length,
        // then the outline, centred in the frame.
        String slots = file.substring(0, file.indexOf("SP1;"));
        // Split before each pen-up, so each piece is one slot only if a slot begins with a single
        // PU.
        String[] slot = slots.substring(slots.indexOf("PU")).split("(?=PU)");
        assertEquals(2, slot.length);
        // At 40 units per mm, 1/8 of 200 mm is 25 mm, or 1000, and half of 90 mm is 45 mm, or
        // 1800.
        assertEquals(Arrays.asList(1000, 1800), centre(slot[0]));
        // 7/8 of 200 mm is 175 mm, or 7000.
        assertEquals(Arrays.asList(7000, 1800), centre(slot[1]));
        // Exchanged, the outline is 5920 by 2880 in the 8000 by 3600 frame: (8000 - 5920) / 2 =
        // 1040 and (3600 - 2880) / 2 = 360.
        assertTrue(file.endsWith(";" + moved(phonePlt(), (x, y) -> y + 1040, (x, y) -> x + 360) + "@"));
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        // Two credits: one for the edited copy's cut and one for the model's cut after the
        // restore.
        machine = linkAndCredit(2);
        // The server is asked (and charges), but the edit is what is cut; restored, the model is cut again.
        Activity activity = TestHosts.assertEditedCopyCutAndReverted(TearingFoilCuttingActivity.class, machine);
        assertEquals(1, TestHosts.credits());
        // After the restore, the original outline is cut on box 1 again.
        assertEquals(framed(iphoneOnBoxOne()), cut(machine, activity));
        assertEquals(0, TestHosts.credits());
    }
}
