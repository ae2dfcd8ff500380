package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderex.util.AES;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class TearingFoilCuttingActivityTest {
    private static final Pattern POINT = Pattern.compile("P[UD](-?\\d+),(-?\\d+)");
    private final ParmUtil getParam = new ParmUtil();
    private AppServer server;
    private CuttingMachine machine;
    private ActivityController<TearingFoilCuttingActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestHosts.reset();
        getParam.setTypePreModel(0);
        server = TestHosts.startServer();
        TestHosts.signIn();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        if (machine != null) {
            machine.stop();
            // The link's end is seen here, not in the next test.
            TestHosts.waitFor(() -> !ParmUtil.isConnectWifi);
        }
    }

    /** Picks iPhone 12 (2880 x 5920) on the main screen with film type 3 and returns the screen it opens. */
    private Intent pickModel() {
        getParam.setTypeModel(3);
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ListView models = classify.findViewById(R.id.lv_model);
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 0, 0);
        TestHosts.waitFor(() -> models.getAdapter().getCount() > 0);
        models.performItemClick(null, 0, 0);
        return shadowOf(classify).getNextStartedActivity();
    }

    private TearingFoilCuttingActivity open() {
        screen = Robolectric.buildActivity(TearingFoilCuttingActivity.class, pickModel()).setup();
        return screen.get();
    }

    /** Waits until the force or test lock (its loading dialog) is over. */
    private static void settle() {
        TestHosts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps cut past the 5 s tap guard and waits for the machine's two OK; replies; returns the file it got. */
    private String cut(TearingFoilCuttingActivity activity) {
        int before = machine.getFilesCut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.bt_cut).performClick();
        TestHosts.waitFor(() -> machine.getFilesCut() > before && toast(R.string.cut_complete).equals(latestToast()));
        return machine.getLastFile();
    }

    private static List<int[]> points(String plt) {
        List<int[]> list = new ArrayList<>();
        Matcher m = POINT.matcher(plt);
        while (m.find()) {
            list.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
        }
        return list;
    }

    /** minX, minY, maxX, maxY. */
    private static List<Integer> box(String plt) {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int[] p : points(plt)) {
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return Arrays.asList(b[0], b[1], b[2], b[3]);
    }

    private static String text(TearingFoilCuttingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(TearingFoilCuttingActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static List<String> lines(TearingFoilCuttingActivity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    private static List<Integer> centre(String plt) {
        List<Integer> b = box(plt);
        return Arrays.asList((b.get(0) + b.get(2)) / 2, (b.get(1) + b.get(3)) / 2);
    }

    private static Map<String, String> size(String w, String l) {
        Map<String, String> size = new HashMap<>();
        size.put("wSize", w);
        size.put("lSize", l);
        return size;
    }

    private static String b64(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)).replace('/', '_');
    }

    private static String toast(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsTheModelAndOpensTheConnectScreenFromCut() throws Exception {
        TearingFoilCuttingActivity activity = open();
        assertEquals("iPhone 12", text(activity, R.id.tv_model));
        assertEquals("Updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)),
                text(activity, R.id.tv_show_time));
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        assertEquals("148 mm", text(activity, R.id.tv_show_y));
        assertTrue(checked(activity, R.id.cb_size1));
        assertFalse(checked(activity, R.id.cb_size2));
        assertEquals(View.GONE, activity.findViewById(R.id.cb_auto_pad_past).getVisibility());
        assertEquals("0", text(activity, R.id.ed_force));
        // The server's picture of the model (red) replaces the grey placeholder.
        ImageView image = activity.findViewById(R.id.ItemImage);
        TestHosts.waitFor(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(32, 32) == Color.rgb(0xe5, 0x44, 0x44);
        });

        activity.findViewById(R.id.bt_cut).performClick();
        assertEquals(toast(R.string.tip_wifi_disconnect), latestToast());
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());

        // Linked through the connect screen, the cut screen hears the machine once it resumes.
        machine = new CuttingMachine(0);
        machine.start();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ((EditText) dialog.findViewById(R.id.et_address)).setText("127.0.0.1:" + machine.getPort());
        dialog.findViewById(R.id.bt_connect).performClick();
        TestHosts.waitFor(dialog::isFinishing);
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        screen.pause().resume();
        cut(activity);
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void forceIsSyncedOnEntryAndChangedByButtonsTypingAndTestCut() throws Exception {
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        // First entry: film type 3's force C goes to the machine.
        assertEquals("380", text(activity, R.id.ed_force));
        TestHosts.waitFor(() -> machine.getForce().equals("380"));
        settle();
        activity.findViewById(R.id.bt_force_add).performClick();
        TestHosts.waitFor(() -> machine.getForce().equals("390"));
        settle();
        activity.findViewById(R.id.bt_force_less).performClick();
        activity.findViewById(R.id.bt_force_less).performClick();
        assertEquals("380", getParam.getForceC());
        TestHosts.waitFor(() -> machine.getForce().equals("380"));
        settle();
        activity.findViewById(R.id.ed_force).performClick();
        Dialog typed = ShadowDialog.getLatestDialog();
        ((EditText) typed.findViewById(R.id.ed_in_force)).setText("420");
        typed.findViewById(R.id.bt_ok).performClick();
        TestHosts.waitFor(() -> machine.getForce().equals("420"));
        assertEquals("420", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("c_force", null));
        settle();
        activity.findViewById(R.id.bt_test).performClick();
        TestHosts.waitFor(() -> machine.getTestCuts() == 1);

        // Entering again with the same type asks the machine, and its V..;F..; reply shows.
        getParam.setForceC("500");
        TearingFoilCuttingActivity again = open();
        TestHosts.waitFor(() -> text(again, R.id.ed_force).equals("420"));
        assertEquals("GETVF;", machine.getLastCommand());
        assertEquals("420", getParam.getForceC());
    }

    @Test
    public void sizeBoxesCentringAndPadPasteAreToggled() {
        getParam.setAutoState(true);
        TearingFoilCuttingActivity activity = open();
        CheckBox pad = activity.findViewById(R.id.cb_auto_pad_past);
        int[] corners = {R.id.ItemImage1, R.id.ItemImage2, R.id.ItemImage3, R.id.ItemImage4};
        assertEquals(View.VISIBLE, pad.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage1).getVisibility());

        activity.findViewById(R.id.cb_size3).performClick();
        assertTrue(checked(activity, R.id.cb_size3));
        assertFalse(checked(activity, R.id.cb_size1));
        pad.performClick();
        assertTrue(pad.isChecked());
        for (int id : corners) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.cb_cut_center).performClick();
        assertFalse(checked(activity, R.id.cb_cut_center));
        assertTrue(getParam.getAutoCutCircleState());
        assertFalse(getParam.getCentertShowState());
        SharedPreferences sp = activity.getSharedPreferences(ParmUtil.SP_NAME, 0);
        assertEquals("1", sp.getString("open_auto", null));
        assertEquals("1", sp.getString("center_cut", null));
    }

    @Test
    public void angleTurnsTheNextCutOnly() throws Exception {
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(2);
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        activity.findViewById(R.id.bt_peep_parm).performClick();
        Dialog angle = ShadowDialog.getLatestDialog();
        assertEquals(toast(R.string.peep_parm_tip), ((TextView) angle.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) angle.findViewById(R.id.ed_in_force)).setText("90");
        angle.findViewById(R.id.bt_ok).performClick();
        // Turned, the 72 x 148 mm outline lies across box 1 (centred along X, clamped at 0 along Y).
        assertEquals(Arrays.asList(2080, 0, 4960, 5920), box(cut(activity)));
        assertEquals(Arrays.asList(560, 480, 6480, 3360), box(cut(activity)));
    }

    @Test
    public void cutSendsTheModelsOutlineTakesOneCreditAndRecordsItOnce() throws Exception {
        ParmUtil.isNowMatchUser = true;
        getParam.setUseVersionState(true);
        getParam.setUsable("5");
        TestHosts.credit(1);
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        String file = cut(activity);
        assertTrue(ShadowToast.showedToast("Remaining uses: 5 times"));
        assertTrue(ShadowToast.showedToast(toast(R.string.show_state52)));
        assertEquals(new String(Files.readAllBytes(new File(activity.getFilesDir(), "file1").toPath()), StandardCharsets.US_ASCII), file);

        // Y mirror, X/Y exchange, then centred on box 1 (96 x 176 mm): (x, y) -> (y + 560, 2880 - x + 480).
        List<int[]> model = points(new String(Files.readAllBytes(Paths.get("stubs/data/plt/phone_a.plt")), StandardCharsets.UTF_8));
        List<int[]> sent = points(file);
        assertEquals(model.size(), sent.size());
        for (int i = 0; i < model.size(); i++) {
            assertEquals(model.get(i)[1] + 560, sent.get(i)[0]);
            assertEquals(2880 - model.get(i)[0] + 480, sent.get(i)[1]);
        }
        assertEquals(0, TestHosts.credits());
        assertEquals("4", getParam.getUsable());
        List<String> entry = Collections.singletonList("iPhone 12<苹果 Apple>");
        assertEquals(entry, lines(activity, "history"));
        assertEquals(entry, lines(activity, "statistics"));
        Calendar now = Calendar.getInstance();
        assertEquals(Collections.singletonList(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-"
                + now.get(Calendar.DATE)), lines(activity, "cut_time"));
    }

    @Test
    public void cutIsRefusedWithoutMatchOrCreditsAndForAModelTheServerLacks() throws Exception {
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        activity.findViewById(R.id.bt_cut).performClick();
        assertEquals(toast(R.string.tip_no_match_machine), latestToast());

        ParmUtil.isNowMatchUser = true;
        activity.findViewById(R.id.bt_cut).performClick();
        TestHosts.waitFor(() -> toast(R.string.error_insufficient_downloads).equals(latestToast()));
        activity.findViewById(R.id.bt_cut).performClick();
        assertEquals(toast(R.string.show_state80), latestToast());

        TestHosts.credit(1);
        Intent intent = pickModel();
        ParmUtil.modelName = "A0000";
        TearingFoilCuttingActivity unknown = Robolectric.buildActivity(TearingFoilCuttingActivity.class, intent).setup().get();
        unknown.findViewById(R.id.bt_cut).performClick();
        TestHosts.waitFor(() -> toast(R.string.error_model_unexit).equals(latestToast()));
        assertEquals(1, TestHosts.credits());
        assertEquals(0, machine.getFilesCut());
        assertEquals(Collections.emptyList(), lines(activity, "history"));
    }

    @Test
    public void padPasteCutFramesTheOutlineWithTwoSlots() throws Exception {
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        getParam.setTypeProduct(105);
        getParam.setAutoState(true);
        getParam.setAutoCutCircleState(true);
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        String file = cut(activity);
        // The two slots come first, placed in the 200 x 90 mm frame at 1/8 and 7/8 of its length,
        // then the outline, centred in the frame.
        String slots = file.substring(0, file.indexOf("SP1;"));
        String[] slot = slots.substring(slots.indexOf("PU")).split("(?=PU)");
        assertEquals(2, slot.length);
        assertEquals(Arrays.asList(1000, 1800), centre(slot[0]));
        assertEquals(Arrays.asList(7000, 1800), centre(slot[1]));
        assertEquals(Arrays.asList(1040, 360, 6960, 3240), box(file.substring(file.indexOf("SP1;"))));
    }

    @Test
    public void customSizeEightCentresTheCut() throws Exception {
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(1);
        ParmUtil.customSizeMapList.add(size("80", "160"));
        ParmUtil.customSizeMapList.add(size("100", "200"));
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        assertEquals("W:80 L:160 mm", text(activity, R.id.cb_size7));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb_size8).getVisibility());
        assertEquals("W:100 L:200 mm", text(activity, R.id.cb_size8));
        activity.findViewById(R.id.cb_size8).performClick();
        assertTrue(checked(activity, R.id.cb_size8));
        assertFalse(checked(activity, R.id.cb_size1));
        // Box 8 is 100 mm along output Y and 200 - 20 mm along output X.
        assertEquals(Arrays.asList(640, 560, 6560, 3440), box(cut(activity)));
    }

    @Test
    public void editedCopyIsDrawnCutAndReverted() throws Exception {
        ParmUtil.isNowMatchUser = true;
        TestHosts.credit(2);
        // An editor's copy: a 100 x 60 mm rectangle, listed in modified_info.
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        File edited = new File(filesDir, "data/" + b64("手机") + "/" + b64("苹果") + "/" + b64("A2172") + "md.th");
        edited.getParentFile().mkdirs();
        Files.write(edited.toPath(), AES.encrypt("IN;SP1;PU0,0;PD4000,0;PD4000,2400;PD0,2400;PD0,0;").getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(filesDir, "modified_info").toPath(), (edited.getPath() + "\r\n").getBytes(StandardCharsets.UTF_8));
        getParam.getModifiedProductInfo().add(edited.getPath());
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals("100 mm", text(activity, R.id.tv_show_x));
        assertEquals("60 mm", text(activity, R.id.tv_show_y));
        // The server is asked (and charges), but the edit is what is cut.
        assertEquals(Arrays.asList(2320, 0, 4720, 4000), box(cut(activity)));
        assertEquals(1, TestHosts.credits());

        activity.findViewById(R.id.iv_modified).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_restore).performClick();
        assertFalse(edited.exists());
        assertFalse(new File(filesDir, "modified_info").exists());
        assertTrue(getParam.getModifiedProductInfo().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        assertEquals(Arrays.asList(560, 480, 6480, 3360), box(cut(activity)));
        assertEquals(0, TestHosts.credits());
    }

    @Test
    public void droppedLinkIsToldAndCutAsksToConnect() throws Exception {
        machine = TestHosts.connectMachine();
        TearingFoilCuttingActivity activity = open();
        settle();
        machine.stop();
        TestHosts.waitFor(() -> toast(R.string.tip_wifi_close).equals(latestToast()));
        assertFalse(ParmUtil.isConnectWifi);
        activity.findViewById(R.id.bt_cut).performClick();
        assertEquals(toast(R.string.tip_wifi_disconnect), latestToast());
        assertEquals(ConnectDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
