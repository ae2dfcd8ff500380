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

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.RectangleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class OtherFilmCuttingActivityTest {
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    private CuttingMachine machine;

    @Before
    public void setUp() throws Exception {
        TestHosts.reset();
        getParam.setTypePreModel(0);
        server = TestHosts.startServer();
        TestHosts.signIn();
    }

    @After
    public void tearDown() throws Exception {
        try {
            // A force delay still running would post into the next test.
            ready();
        } finally {
            server.stop();
            if (machine != null) {
                machine.stop();
            }
        }
    }

    /** The model fields as ClassifyActivity fills them for 手机/苹果/A2172. */
    private static void pickIphone() throws Exception {
        ParmUtil.catName = "手机";
        ParmUtil.brandName = "苹果";
        ParmUtil.brandEnName = "Apple";
        ParmUtil.modelName = "A2172";
        ParmUtil.modelShowName = "iPhone 12";
        ParmUtil.modelUrl = "http://pictures.example:9012/thumb?brand=" + URLEncoder.encode("苹果", "UTF-8") + "&model=A2172";
        ParmUtil.modelSizeX = "2880";
        ParmUtil.modelSizeY = "5920";
        ParmUtil.modelTime = "1700000000000";
    }

    private static OtherFilmCuttingActivity open() {
        OtherFilmCuttingActivity activity = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup().get();
        ready();
        return activity;
    }

    private static int backgroundRes(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void classifyOpensTheModelWithItsNameTimeSizesAndImage() throws Exception {
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ListView models = classify.findViewById(R.id.lv_model);
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 0, 0);
        TestHosts.waitFor(() -> models.getAdapter().getCount() > 0);
        Intent next = null;
        for (int type : new int[] {R.id.rb_type4, R.id.rb_type1}) {
            click(classify, type);
            models.performItemClick(null, 0, 0);
            next = shadowOf(classify).getNextStartedActivity();
            assertEquals(OtherFilmCuttingActivity.class.getName(), next.getComponent().getClassName());
        }

        OtherFilmCuttingActivity activity = Robolectric.buildActivity(OtherFilmCuttingActivity.class, next).setup().get();
        assertEquals("iPhone 12", text(activity, R.id.tv_model));
        assertEquals("Updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L),
                text(activity, R.id.tv_show_time));
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        assertEquals("148 mm", text(activity, R.id.tv_show_y));
        assertOnlyBox(activity, 1);
        assertEquals("0", text(activity, R.id.ed_force));
        ImageView image = activity.findViewById(R.id.ItemImage);
        assertEquals(View.GONE, activity.findViewById(R.id.plt_view).getVisibility());
        TestHosts.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.no_preview2);
    }

    @Test
    public void cutWithoutALinkOpensTheConnectScreenAndADropIsTold() throws Exception {
        machine = new CuttingMachine(0);
        machine.start();
        pickIphone();
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup();
        OtherFilmCuttingActivity activity = screen.get();
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_wifi_disconnect));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());
        assertFalse(connect.getBooleanExtra("isBle", true));

        screen.pause();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ((EditText) dialog.findViewById(R.id.et_address)).setText("127.0.0.1:" + machine.getPort());
        click(dialog, R.id.bt_connect);
        TestHosts.waitFor(dialog::isFinishing);
        screen.resume();
        click(activity, R.id.bt_force_add);
        TestHosts.waitFor(() -> machine.getForce().equals("310"));

        machine.stop();
        machine = null;
        TestHosts.waitFor(() -> toasted(activity, R.string.tip_wifi_close));
        assertFalse(ParmUtil.isConnectWifi);
    }

    @Test
    public void bluetoothLinkFromTheScreenCarriesTheCut() throws Exception {
        getParam.setBleState(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Cutter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // Started as well, only so that tearDown can stop it like the others.
        machine = new CuttingMachine(0);
        machine.start();
        machine.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        pickIphone();
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup();
        OtherFilmCuttingActivity activity = screen.get();
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_ble_disconnect));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertTrue(connect.getBooleanExtra("isBle", false));

        screen.pause();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ListView devices = dialog.findViewById(R.id.lv_devices);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        TestHosts.waitFor(dialog::isFinishing);
        screen.resume();
        cut(machine, activity);
        assertEquals(strokes(phonePlt()), machine.getStrokes());
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void entrySendsTheForceOrAsksTheMachineForIt() throws Exception {
        machine = TestHosts.connectMachine();
        getParam.setForceA("280");
        pickIphone();
        OtherFilmCuttingActivity first = open();
        assertEquals("280", machine.getForce());
        assertEquals("280", text(first, R.id.ed_force));

        // Same film type again: the machine is asked and its V..;F..; reply shows.
        getParam.setForceA("300");
        OtherFilmCuttingActivity again = Robolectric.buildActivity(OtherFilmCuttingActivity.class).setup().get();
        TestHosts.waitFor(() -> text(again, R.id.ed_force).equals("280"));
        assertEquals("GETVF;", machine.getLastCommand());
        assertEquals("280", getParam.getForceA());
        assertEquals("50", ParmUtil.nowSpeed);
    }

    @Test
    public void forceStepsTypedForceAndTestCut() throws Exception {
        machine = TestHosts.connectMachine();
        pickIphone();
        OtherFilmCuttingActivity activity = open();
        click(activity, R.id.bt_force_add);
        TestHosts.waitFor(() -> machine.getForce().equals("310"));
        assertEquals("310", text(activity, R.id.ed_force));
        assertEquals("310", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("a_force", null));
        ready();
        click(activity, R.id.bt_force_less);
        TestHosts.waitFor(() -> machine.getForce().equals("300"));
        ready();
        click(activity, R.id.ed_force);
        enter("275");
        TestHosts.waitFor(() -> machine.getForce().equals("275"));
        assertEquals("275", getParam.getForceA());
        ready();
        click(activity, R.id.bt_test);
        TestHosts.waitFor(() -> machine.getTestCuts() == 1);
    }

    @Test
    public void cutSendsTheModelOutlineAndTakesOneCredit() throws Exception {
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(3);
        getParam.setUseVersionState(true);
        getParam.setUsable("3");
        pickIphone();
        OtherFilmCuttingActivity activity = open();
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
    public void autoFrameCutPutsTwoSlotsBeforeTheOutline() throws Exception {
        getParam.setAutoState(true);
        getParam.setTypeProduct(100);
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        pickIphone();
        OtherFilmCuttingActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_auto_pad_past).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage1).getVisibility());
        click(activity, R.id.cb_auto_pad_past);
        assertTrue(checked(activity, R.id.cb_auto_pad_past));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage4).getVisibility());
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("open_auto", null));
        cut(machine, activity);

        // Exchanged and centred in the 8000 x 3600 frame; the outline's edges need no correction.
        String outline = moved(phonePlt(), (x, y) -> y + 1040, (x, y) -> x + 360);
        String file = machine.getLastFile();
        assertTrue(file.startsWith("DSZ:") && file.contains(";XSR;IN;PU") && file.endsWith(";" + outline + "@"));
        assertEquals(strokes(phonePlt()) + strokes(new RectangleConfig(1.515 / 2, 30, 11.03, 3.03).blist())
                + strokes(new RectangleConfig(1.515 / 2, 30, 15.03, 3.03).blist()), machine.getStrokes());
    }

    @Test
    public void customSizesSevenAndEight() throws Exception {
        String[][] sizes = {{"70", "150"}, {"90", "180"}};
        for (String[] size : sizes) {
            Map<String, String> box = new HashMap<String, String>();
            box.put("wSize", size[0]);
            box.put("lSize", size[1]);
            ParmUtil.customSizeMapList.add(box);
        }
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        pickIphone();
        OtherFilmCuttingActivity activity = open();
        assertEquals("W:70 L:150 mm", text(activity, R.id.cb_size7));
        assertEquals("W:90 L:180 mm", text(activity, R.id.cb_size8));
        click(activity, R.id.cb_size8);
        assertOnlyBox(activity, 8);
        cut(machine, activity);

        // Box 8 is 3600 along output Y and 180 mm less 20 (6400) along output X.
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 240, (x, y) -> 2880 - x + 360)), machine.getLastFile());
    }

    @Test
    public void sizeBoxesCentringAndTheOneOffAngle() throws Exception {
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(2);
        pickIphone();
        OtherFilmCuttingActivity activity = open();
        click(activity, R.id.cb_size3);
        assertOnlyBox(activity, 3);
        click(activity, R.id.cb_size2);
        assertOnlyBox(activity, 2);
        click(activity, R.id.bt_peep_parm);
        enter("90");
        assertEquals(R.drawable.btn_inputed_style, backgroundRes(activity, R.id.bt_peep_parm));
        cut(machine, activity);
        // A quarter turn undoes the exchange; box 2 is 7600 along output X and too narrow along Y.
        assertEquals(framed(moved(phonePlt(), (x, y) -> x + 2360, (x, y) -> y)), machine.getLastFile());
        assertEquals(R.drawable.btn2_style, backgroundRes(activity, R.id.bt_peep_parm));

        click(activity, R.id.cb_cut_center);
        assertFalse(checked(activity, R.id.cb_cut_center));
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("center_cut", null));
        cut(machine, activity);
        // No turn this time, and 3 mm from the corner instead of centred.
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 120, (x, y) -> 2880 - x + 120)), machine.getLastFile());
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        machine = TestHosts.connectMachine();
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        pickIphone();
        File edited = editModel("SP1;PU0,0;PD2000,0;PD2000,4000;PD0,4000;PD0,0;");

        OtherFilmCuttingActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals("50 mm", text(activity, R.id.tv_show_x));
        assertEquals("100 mm", text(activity, R.id.tv_show_y));
        cut(machine, activity);
        assertEquals(framed("SP1;PU1520,2920;PD1520,920;PD5520,920;PD5520,2920;PD1520,2920;"), machine.getLastFile());
        assertEquals(0, TestHosts.credits());

        click(activity, R.id.iv_modified);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_restore).performClick();
        assertFalse(edited.exists());
        assertFalse(new File(filesDir(), "modified_info").exists());
        assertTrue(getParam.getModifiedProductInfo().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
    }

    @Test
    public void refusalsCutNothing() throws Exception {
        machine = TestHosts.connectMachine();
        pickIphone();
        OtherFilmCuttingActivity activity = open();
        click(activity, R.id.bt_cut);
        assertTrue(toasted(activity, R.string.tip_no_match_machine));
        assertNotEquals("GETVER;", machine.getLastCommand());

        ParmUtil.isNowMatchUser = true;
        click(activity, R.id.bt_cut);
        TestHosts.waitFor(() -> toasted(activity, R.string.error_insufficient_downloads));

        TestHosts.credit(1);
        ParmUtil.modelName = "NO-SUCH";
        OtherFilmCuttingActivity unknown = open();
        click(unknown, R.id.bt_cut);
        TestHosts.waitFor(() -> toasted(unknown, R.string.error_model_unexit));
        assertEquals(1, TestHosts.credits());
        assertEquals(0, machine.getFilesCut());
        assertFalse(new File(filesDir(), "history").exists());
    }

    @Test
    public void restartFromTheSplashFinishesWithoutACrash() {
        AppStatusManager.getInstance().setAppStatus(-1);
        ActivityController<OtherFilmCuttingActivity> screen = Robolectric.buildActivity(OtherFilmCuttingActivity.class).create();
        assertTrue(screen.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.destroy();
    }
}
