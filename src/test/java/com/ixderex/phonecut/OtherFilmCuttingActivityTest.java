/*
 * Robolectric tests cover the film cutting screen against a stub app server and, where a cut is
 * made, a stub CuttingMachine, with most steps done by TestHosts helpers. setUp starts the server
 * signed in and picks iPhone model 1; tearDown stops the server and the machine, which some tests
 * never assign. The tests cover opening the model from the classify screen and linking over Wi-Fi
 * or Bluetooth from the screen. They also cover force entry, credit use and the cut statistics,
 * the size editor, auto-frame slots, the size boxes and the one-off angle, refusals, and a
 * restart. An expected cut is built from phonePlt's outline, with moved applying per-point
 * functions for the new X and Y and framed wrapping the result, so whole plotter files can be
 * compared.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.addCustomSize;
import static com.ixderex.phonecut.TestHosts.assertForceStepsTypedAndTestCut;
import static com.ixderex.phonecut.TestHosts.assertIphoneShown;
import static com.ixderex.phonecut.TestHosts.assertOnlyBox;
import static com.ixderex.phonecut.TestHosts.assertReentryAsksTheMachine;
import static com.ixderex.phonecut.TestHosts.checked;
import static com.ixderex.phonecut.TestHosts.click;
import static com.ixderex.phonecut.TestHosts.cut;
import static com.ixderex.phonecut.TestHosts.enter;
import static com.ixderex.phonecut.TestHosts.framed;
import static com.ixderex.phonecut.TestHosts.linkAndCredit;
import static com.ixderex.phonecut.TestHosts.moved;
import static com.ixderex.phonecut.TestHosts.open;
import static com.ixderex.phonecut.TestHosts.phonePlt;
import static com.ixderex.phonecut.TestHosts.pickFirstModel;
import static com.ixderex.phonecut.TestHosts.ready;
import static com.ixderex.phonecut.TestHosts.strokes;
import static com.ixderex.phonecut.TestHosts.text;
import static com.ixderex.phonecut.TestHosts.toasted;
import static com.ixderex.phonecut.TestHosts.toastedLast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixderex.util.ParmUtil;
import com.ixderex.util.RectangleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class OtherFilmCuttingActivityTest {
    /**
     * Reads and writes the saved settings, such as force, Bluetooth state, auto state and product
     * type, before screens are opened.
     */
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    private CuttingMachine machine;

    @Before
    public void setUp() throws Exception {
        server = TestHosts.startSignedIn();
        TestHosts.pickIphone(1);
    }

    @After
    public void tearDown() throws Exception {
        TestHosts.stop(server, machine);
    }

    /**
     * Gives the drawable resource id the view's background was created from, so a button's look
     * can be compared with R.drawable ids.
     */
    private static int backgroundRes(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void classifyOpensTheModelWithItsNameTimeSizesAndImage() throws Exception {
        ClassifyActivity classify = TestHosts.classifyWithPhones();
        Intent next = null;
        // Both film types are picked in turn; only the intent from the last pick, rb_type1, is
        // opened and checked.
        for (int type : new int[] {R.id.rb_type4, R.id.rb_type1}) {
            next = pickFirstModel(classify, type, OtherFilmCuttingActivity.class);
        }
        assertIphoneShown(Robolectric.buildActivity(OtherFilmCuttingActivity.class, next).setup().get());
    }

    @Test
    public void cutWithoutALinkOpensTheConnectScreenAndADropIsTold() throws Exception {
        machine = new CuttingMachine(0);
        machine.start();
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup();
        TestHosts.linkThroughTheConnectScreen(screen, machine);
        click(screen.get(), R.id.bt_force_add);
        // Once linked, the force button must raise the machine's force to "310" before the
        // switch-off check.
        TestHosts.waitFor(() -> machine.getForce().equals("310"));
        TestHosts.switchOff(machine, screen.get());
    }

    @Test
    public void bluetoothLinkFromTheScreenCarriesTheCut() throws Exception {
        // With the Bluetooth state saved as on, the connect screen that the cut opens is asked for
        // Bluetooth, as isBle true shows.
        getParam.setBleState(true);
        // Started as well, only so that tearDown can stop it like the others.
        machine = new CuttingMachine(0);
        machine.start();
        TestHosts.pairOverBluetooth(machine);
        // A matched user with one credit may cut once linked; the cut below brings credits to 0.
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup();
        OtherFilmCuttingActivity activity = screen.get();
        // Cutting with no link shows the Bluetooth-disconnected toast and starts the connect
        // screen.
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_ble_disconnect));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertTrue(connect.getBooleanExtra("isBle", false));

        // The cutting screen is paused while the connect screen is on top and resumed once it
        // finishes, as it would be on a device.
        screen.pause();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ListView devices = dialog.findViewById(R.id.lv_devices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        TestHosts.waitFor(dialog::isFinishing);
        screen.resume();
        cut(machine, activity);
        // The machine must receive exactly as many strokes as the model outline has.
        assertEquals(strokes(phonePlt()), machine.getStrokes());
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void entrySendsTheForceStepsAndTypedForceTestCutThenAsksTheMachineForIt() throws Exception {
        machine = TestHosts.connectMachine();
        // Force A is saved as 280 before entry; on entry the screen sends it to the machine and
        // shows it in ed_force.
        getParam.setForceA("280");
        OtherFilmCuttingActivity activity = TestHosts.stopThroughTheDelay(Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup());
        assertEquals("280", machine.getForce());
        assertEquals("280", text(activity, R.id.ed_force));
        // Starting from 280, the typed steps end at "275" under the key "a_force", which then
        // becomes the saved force A.
        assertForceStepsTypedAndTestCut(activity, machine, 280, "275", "a_force");
        assertEquals("275", getParam.getForceA());

        // Same film type again: the machine is asked and its V..;F..; reply shows.
        getParam.setForceA("300");
        // Although 300 was saved, reentry takes the machine's answer: force A goes back to 275 and
        // the speed to 50.
        assertReentryAsksTheMachine(OtherFilmCuttingActivity.class, machine, "275");
        assertEquals("275", getParam.getForceA());
        assertEquals("50", ParmUtil.nowSpeed);
    }

    @Test
    public void cutSendsTheModelOutlineAndTakesOneCreditAndStatisticsListIt() throws Exception {
        // The statistics screen shows a total of 0 before any cut.
        assertEquals("Total: 0", text(Robolectric.buildActivity(CutStatisticsActivity.class).setup().get(), R.id.tv_all_num));
        machine = linkAndCredit(3);
        // With three credits, one cut must take exactly one credit and one use.
        TestHosts.assertCutTakesOneCreditAndOneUse(OtherFilmCuttingActivity.class, machine);
        CutStatisticsActivity statistics = Robolectric.buildActivity(CutStatisticsActivity.class).setup().get();
        assertEquals("Total: 1", text(statistics, R.id.tv_all_num));
        ListView cuts = statistics.findViewById(R.id.lv_statistics);
        assertEquals(1, cuts.getAdapter().getCount());
        // A row holds the model name, the brand in angle brackets, two spaces and the time saved
        // in the cut_time file, trimmed.
        assertEquals("iPhone 12<苹果 Apple>  " + TestHosts.read("cut_time").trim(), cuts.getAdapter().getItem(0));
    }

    /** The pencil opens the editor on this screen's model; the editor reopens this screen. */
    private static PltEditActivity openEditor() {
        // The default of -1 makes a missing position fail the check below; the editor must get 0.
        OtherFilmCuttingActivity activity = open(OtherFilmCuttingActivity.class);
        click(activity, R.id.iv_modified);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, edit.getIntExtra("IS_BACK_MAIN_POSITION", -1));
        return Robolectric.buildActivity(PltEditActivity.class, edit).setup().get();
    }

    @Test
    public void aCutFileFetchedWhileTheScreenIsStoppedIsStillSent() throws Exception {
        machine = linkAndCredit(1);
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup();
        // The entry dialog is kept so that the loader dialog can be told apart from it by
        // identity.
        ready();
        Dialog entry = ShadowDialog.getLatestDialog();
        click(screen.get(), R.id.bt_cut);
        // The loader shows while the server is asked for the file; the screen is left then.
        TestHosts.waitFor(() -> ShadowDialog.getLatestDialog() != entry);
        // The screen is paused and stopped while the file is being fetched, and the machine must
        // still receive one file; the single credit is spent.
        screen.pause().stop();
        TestHosts.waitFor(() -> machine.getFilesCut() == 1);
        screen.restart().resume();
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void editorScalesTheServerModelToTheSizeEnteredWhichIsThenShownAndCut() throws Exception {
        PltEditActivity editor = openEditor();
        // Without a matched machine the editor refuses and shows no size; with a matched user but
        // no credits it reports too few downloads.
        assertTrue(toastedLast(editor, R.string.tip_no_match_machine));
        assertEquals("", text(editor, R.id.tv_show_x));
        ParmUtil.isNowMatchUser = true;
        TestHosts.waitForToast(openEditor(), R.string.error_insufficient_downloads);

        // Two credits: opening the editor takes one, leaving 1, and the cut of the edited copy
        // takes the other, leaving 0.
        machine = linkAndCredit(2);
        PltEditActivity licensed = openEditor();
        // The server model measures 72 by 148 mm.
        TestHosts.waitFor(() -> text(licensed, R.id.tv_show_x).equals("72 mm"));
        assertEquals("148 mm", text(licensed, R.id.tv_show_y));
        assertEquals(1, TestHosts.credits());
        ((EditText) licensed.findViewById(R.id.et_width)).setText("36");
        click(licensed, R.id.bt_save);
        assertTrue(toastedLast(licensed, R.string.tip_input_empty));
        assertTrue(getParam.getModifiedProductInfo().isEmpty());
        assertFalse(new File(TestHosts.filesDir(), "modified_info").exists());

        ((EditText) licensed.findViewById(R.id.et_length)).setText("74");
        click(licensed, R.id.bt_save);
        assertTrue(licensed.isFinishing());
        assertTrue(TestHosts.read("modified_info").endsWith("md.th\r\n"));
        Intent back = shadowOf(licensed).getNextStartedActivity();
        assertEquals(OtherFilmCuttingActivity.class.getName(), back.getComponent().getClassName());
        OtherFilmCuttingActivity activity = Robolectric.buildActivity(OtherFilmCuttingActivity.class, back).setup().get();
        TestHosts.ready();
        assertEquals("36 mm", text(activity, R.id.tv_show_x));
        assertEquals("74 mm", text(activity, R.id.tv_show_y));
        // Half size, exchanged and centred on box 1 (7040 x 3840).
        assertEquals(framed(moved(phonePlt(), (x, y) -> Math.round(y / 2f) + 2040, (x, y) -> 1440 - Math.round(x / 2f) + 1200)),
                cut(machine, activity));
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void autoFrameCutPutsTwoSlotsBeforeTheOutline() throws Exception {
        // With auto on and product type 100, the auto-pad box is shown and ItemImage1 is hidden.
        getParam.setAutoState(true);
        getParam.setTypeProduct(100);
        machine = linkAndCredit(1);
        OtherFilmCuttingActivity activity = open(OtherFilmCuttingActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_auto_pad_past).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage1).getVisibility());
        // Ticking the box shows ItemImage4 and saves "open_auto" as "1".
        click(activity, R.id.cb_auto_pad_past);
        assertTrue(checked(activity, R.id.cb_auto_pad_past));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage4).getVisibility());
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("open_auto", null));
        String file = cut(machine, activity);

        // Exchanged and centred in the 8000 x 3600 frame; the outline's edges need no correction.
        String outline = moved(phonePlt(), (x, y) -> y + 1040, (x, y) -> x + 360);
        // The file starts with DSZ:, holds the ;XSR;IN;PU setup, and ends with the outline and @,
        // so the slots come before the outline.
        assertTrue(file.startsWith("DSZ:") && file.contains(";XSR;IN;PU") && file.endsWith(";" + outline + "@"));
        // The stroke count is the outline's plus those of two rectangles whose arguments differ
        // only in the third, 11.03 against 15.03.
        assertEquals(strokes(phonePlt()) + strokes(new RectangleConfig(1.515 / 2, 30, 11.03, 3.03).blist())
                + strokes(new RectangleConfig(1.515 / 2, 30, 15.03, 3.03).blist()), machine.getStrokes());
    }

    @Test
    public void sizeBoxesCustomSizesSevenAndEightCentringAndTheOneOffAngle() throws Exception {
        // The two custom sizes fill boxes 7 and 8; box 7's label reads width 70 and length 150.
        addCustomSize("70", "150");
        addCustomSize("90", "180");
        machine = linkAndCredit(3);
        OtherFilmCuttingActivity activity = open(OtherFilmCuttingActivity.class);
        assertEquals("W:70 L:150 mm", text(activity, R.id.cb_size7));
        TestHosts.assertBoxEightCentresTheCut(activity, machine);

        // Clicking a size box leaves only that box checked.
        click(activity, R.id.cb_size3);
        assertOnlyBox(activity, 3);
        click(activity, R.id.cb_size2);
        assertOnlyBox(activity, 2);
        click(activity, R.id.bt_peep_parm);
        enter("90");
        // Once the angle 90 is entered, the button shows the entered style; after one cut it
        // returns to btn2_style.
        assertEquals(R.drawable.btn_inputed_style, backgroundRes(activity, R.id.bt_peep_parm));
        // A quarter turn undoes the exchange; box 2 is 7600 along output X and too narrow along Y.
        assertEquals(framed(moved(phonePlt(), (x, y) -> x + 2360, (x, y) -> y)), cut(machine, activity));
        assertEquals(R.drawable.btn2_style, backgroundRes(activity, R.id.bt_peep_parm));
        TestHosts.assertCentringOffCutsFromTheCorner(activity, machine);
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        machine = linkAndCredit(1);
        // The single credit is spent by the edited copy's cut.
        TestHosts.assertEditedCopyCutAndReverted(OtherFilmCuttingActivity.class, machine);
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void refusalsCutNothing() throws Exception {
        machine = TestHosts.connectMachine();
        TestHosts.assertRefusalsCutNothing(OtherFilmCuttingActivity.class, machine);
    }

    @Test
    public void restartFromTheSplashFinishesWithoutACrash() {
        // Restarting from the splash must finish the screen without throwing.
        TestHosts.assertRestartOpensTheSplash(OtherFilmCuttingActivity.class);
    }
}
