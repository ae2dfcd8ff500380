package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.assertOnlyBox;
import static com.ixderex.phonecut.TestHosts.checked;
import static com.ixderex.phonecut.TestHosts.click;
import static com.ixderex.phonecut.TestHosts.cut;
import static com.ixderex.phonecut.TestHosts.editModel;
import static com.ixderex.phonecut.TestHosts.enter;
import static com.ixderex.phonecut.TestHosts.filesDir;
import static com.ixderex.phonecut.TestHosts.framed;
import static com.ixderex.phonecut.TestHosts.moved;
import static com.ixderex.phonecut.TestHosts.phonePlt;
import static com.ixderex.phonecut.TestHosts.read;
import static com.ixderex.phonecut.TestHosts.ready;
import static com.ixderex.phonecut.TestHosts.strokes;
import static com.ixderex.phonecut.TestHosts.text;
import static com.ixderex.phonecut.TestHosts.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class BackFilmCuttingActivityTest {
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    private CuttingMachine machine;

    @Before
    public void setUp() throws Exception {
        TestHosts.reset();
        getParam.setTypePreModel(0);
        server = TestHosts.startServer();
        TestHosts.signIn();
        // iPhone 12 picked with film type 2 on an account of product type 100.
        PrintScreens.openModel();
    }

    @After
    public void tearDown() throws Exception {
        try {
            ready();
        } finally {
            server.stop();
            if (machine != null) {
                machine.stop();
            }
        }
    }

    private static BackFilmCuttingActivity open() {
        BackFilmCuttingActivity activity = Robolectric.buildActivity(BackFilmCuttingActivity.class).setup().get();
        ready();
        return activity;
    }

    /** Links the machine, lets it cut and puts credits on the account. */
    private void linkAndCredit(int credits) throws Exception {
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(credits);
    }

    private static void addCustomSize(String w, String l) {
        Map<String, String> box = new HashMap<String, String>();
        box.put("wSize", w);
        box.put("lSize", l);
        ParmUtil.customSizeMapList.add(box);
    }

    @Test
    public void classifyOpensBackFilmForTypeTwoWithTheModelShown() {
        // Nothing picked yet, screen film chosen last time.
        ParmUtil.catName = ParmUtil.brandName = ParmUtil.modelName = ParmUtil.modelShowName = null;
        getParam.setTypeModel(1);
        addCustomSize("70", "150");
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ListView models = classify.findViewById(R.id.lv_model);
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 0, 0);
        TestHosts.waitFor(() -> models.getAdapter().getCount() > 0);
        click(classify, R.id.rb_type2);
        models.performItemClick(null, 0, 0);
        Intent next = shadowOf(classify).getNextStartedActivity();
        assertEquals(BackFilmCuttingActivity.class.getName(), next.getComponent().getClassName());

        BackFilmCuttingActivity activity = Robolectric.buildActivity(BackFilmCuttingActivity.class, next).setup().get();
        assertEquals("iPhone 12", text(activity, R.id.tv_model));
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        assertEquals("148 mm", text(activity, R.id.tv_show_y));
        assertOnlyBox(activity, 1);
        // One custom size shows box 7 alone.
        assertEquals("W:70 L:150 mm", text(activity, R.id.cb_size7));
        assertEquals(View.GONE, activity.findViewById(R.id.cb_size8).getVisibility());
        assertEquals("0", text(activity, R.id.ed_force));
        ImageView image = activity.findViewById(R.id.ItemImage);
        TestHosts.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.no_preview2);
    }

    @Test
    public void printListOpensTheFivePrintScreens() {
        BackFilmCuttingActivity activity = open();
        int[] buttons = {R.id.bt_print_uv, R.id.bt_print_canon, R.id.bt_print_epson, R.id.bt_print_box, R.id.bt_print_pc};
        Class<?>[] screens = {CustomPicUvActivity.class, CustomPicCanonActivity.class, CustomPicEsponActivity.class,
                CustomPicCloudBoxActivity.class, CustomPicPrintServerActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, R.id.bt_custom);
            Dialog list = ShadowDialog.getLatestDialog();
            list.findViewById(buttons[i]).performClick();
            assertFalse(list.isShowing());
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Other product types have no print list.
        getParam.setTypeProduct(105);
        int shown = ShadowDialog.getShownDialogs().size();
        click(activity, R.id.bt_custom);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void cutWithoutALinkOpensTheConnectScreenAndADropIsTold() throws Exception {
        machine = new CuttingMachine(0);
        machine.start();
        ActivityController<BackFilmCuttingActivity> screen = Robolectric.buildActivity(BackFilmCuttingActivity.class).setup();
        BackFilmCuttingActivity activity = screen.get();
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_wifi_disconnect));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());

        screen.pause();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ((EditText) dialog.findViewById(R.id.et_address)).setText("127.0.0.1:" + machine.getPort());
        click(dialog, R.id.bt_connect);
        TestHosts.waitFor(dialog::isFinishing);
        screen.resume();
        click(activity, R.id.bt_force_add);
        TestHosts.waitFor(() -> machine.getForce().equals("210"));

        machine.stop();
        machine = null;
        TestHosts.waitFor(() -> toasted(activity, R.string.tip_wifi_close));
        assertFalse(ParmUtil.isConnectWifi);
    }

    @Test
    public void forceBOnEntryStepsTypedAndTestCut() throws Exception {
        machine = TestHosts.connectMachine();
        getParam.setForceB("180");
        BackFilmCuttingActivity activity = open();
        assertEquals("180", machine.getForce());
        click(activity, R.id.bt_force_add);
        TestHosts.waitFor(() -> machine.getForce().equals("190"));
        assertEquals("190", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("b_force", null));
        ready();
        click(activity, R.id.bt_force_less);
        TestHosts.waitFor(() -> machine.getForce().equals("180"));
        ready();
        click(activity, R.id.ed_force);
        enter("175");
        TestHosts.waitFor(() -> machine.getForce().equals("175"));
        ready();
        click(activity, R.id.bt_test);
        TestHosts.waitFor(() -> machine.getTestCuts() == 1);
        ready();

        // Same film type again: the machine is asked and its reply shows.
        getParam.setForceB("200");
        BackFilmCuttingActivity again = Robolectric.buildActivity(BackFilmCuttingActivity.class).setup().get();
        TestHosts.waitFor(() -> text(again, R.id.ed_force).equals("175"));
        assertEquals("GETVF;", machine.getLastCommand());
        assertEquals("175", getParam.getForceB());
    }

    @Test
    public void cutSendsTheModelOutlineAndTakesOneCredit() throws Exception {
        linkAndCredit(3);
        getParam.setUseVersionState(true);
        getParam.setUsable("3");
        BackFilmCuttingActivity activity = open();
        cut(machine, activity);

        assertEquals("GETVER;", machine.getLastCommand());
        assertTrue(toasted(activity, R.string.show_state52));
        // Y mirror, X/Y exchange, then centred on box 1 (7040 x 3840 once exchanged).
        String expected = framed(moved(phonePlt(), (x, y) -> y + 560, (x, y) -> 2880 - x + 480));
        assertEquals(expected, machine.getLastFile());
        assertEquals(expected, read("file1"));
        assertEquals(strokes(phonePlt()), machine.getStrokes());
        assertEquals(2, TestHosts.credits());
        assertEquals("2", getParam.getUsable());
        assertEquals("iPhone 12<苹果 Apple>\r\n", read("history"));
        assertEquals("iPhone 12<苹果 Apple>\r\n", read("statistics"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "\r\n",
                read("cut_time"));
    }

    @Test
    public void sizeBoxesCustomBoxAndCentring() throws Exception {
        addCustomSize("70", "150");
        addCustomSize("90", "180");
        linkAndCredit(2);
        BackFilmCuttingActivity activity = open();
        assertEquals("W:90 L:180 mm", text(activity, R.id.cb_size8));
        click(activity, R.id.cb_size3);
        assertOnlyBox(activity, 3);
        click(activity, R.id.cb_size8);
        assertOnlyBox(activity, 8);
        cut(machine, activity);
        // Box 8 is 3600 along output Y and 180 mm less 20 (6400) along output X.
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 240, (x, y) -> 2880 - x + 360)), machine.getLastFile());

        click(activity, R.id.cb_cut_center);
        assertFalse(checked(activity, R.id.cb_cut_center));
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("center_cut", null));
        cut(machine, activity);
        // 3 mm from the corner instead of centred.
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 120, (x, y) -> 2880 - x + 120)), machine.getLastFile());
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        linkAndCredit(1);
        File edited = editModel("SP1;PU0,0;PD2000,0;PD2000,4000;PD0,4000;PD0,0;");
        BackFilmCuttingActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals("50 mm", text(activity, R.id.tv_show_x));
        cut(machine, activity);
        assertEquals(framed("SP1;PU1520,2920;PD1520,920;PD5520,920;PD5520,2920;PD1520,2920;"), machine.getLastFile());
        assertEquals(0, TestHosts.credits());

        click(activity, R.id.iv_modified);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_restore).performClick();
        assertFalse(edited.exists());
        assertFalse(new File(filesDir(), "modified_info").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
    }

    @Test
    public void refusalsCutNothing() throws Exception {
        machine = TestHosts.connectMachine();
        BackFilmCuttingActivity activity = open();
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_no_match_machine));
        assertNotEquals("GETVER;", machine.getLastCommand());

        ParmUtil.isNowMatchUser = true;
        click(activity, R.id.bt_cut);
        TestHosts.waitFor(() -> toasted(activity, R.string.error_insufficient_downloads));

        TestHosts.credit(1);
        ParmUtil.modelName = "NO-SUCH";
        BackFilmCuttingActivity unknown = open();
        click(unknown, R.id.bt_cut);
        TestHosts.waitFor(() -> toasted(unknown, R.string.error_model_unexit));
        assertEquals(1, TestHosts.credits());
        assertEquals(0, machine.getFilesCut());
        assertFalse(new File(filesDir(), "history").exists());
    }

    @Test
    public void restartFromTheSplashFinishesWithoutACrash() {
        AppStatusManager.getInstance().setAppStatus(-1);
        ActivityController<BackFilmCuttingActivity> screen = Robolectric.buildActivity(BackFilmCuttingActivity.class).create();
        assertTrue(screen.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.destroy();
    }
}
