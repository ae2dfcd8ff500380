package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.AES;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

/**
 * Starts and ends a screen test (the stand-in app server on a copy of its data, the machine), and waits for
 * replies that come from other threads; below, what the cutting screens' tests share.
 */
public class TestHosts {
    /** The stand-in's pictures are plain colours: iPhone 12's, and the car 红旗 2021's. */
    static final int IPHONE_12 = 0xE54444, RED_FLAG = 0xB25975;
    private static final Pattern POINT = Pattern.compile("P([UD])(-?\\d+),(-?\\d+)");
    public static Path dataDir;

    /** Statics outlive a test: start each one as a fresh launch from the splash would. */
    public static void reset() {
        new ParmUtil().loadSharedPreferences(RuntimeEnvironment.getApplication());
        new ParmUtil().setTypePreModel(0);
        AppStatusManager.getInstance().setAppStatus(1);
        ParmUtil.isNowMatchUser = false;
        ParmUtil.isConnectWifi = false;
        ParmUtil.isConnectBle = false;
        ParmUtil.wifiOs = null;
        ParmUtil.bleOs = null;
        ParmUtil.catName = ParmUtil.brandName = ParmUtil.brandEnName = ParmUtil.modelName = ParmUtil.modelShowName = null;
        ParmUtil.modelUrl = ParmUtil.modelSizeX = ParmUtil.modelSizeY = ParmUtil.modelTime = "";
    }

    public static AppServer startServer() throws IOException {
        dataDir = Files.createTempDirectory("phonecut-data");
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = dataDir.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        AppServer server = new AppServer(dataDir);
        server.start();
        return server;
    }

    /** A fresh start with the server up and the sample account signed in, where the screen tests begin. */
    public static AppServer startSignedIn() throws IOException {
        reset();
        AppServer server = startServer();
        signIn();
        return server;
    }

    /** Ends a test: waits out a loader still running (it would post into the next test), stops server and machine. */
    public static void stop(AppServer server, CuttingMachine machine) throws IOException {
        try {
            ready();
        } finally {
            server.stop();
            if (machine != null) {
                machine.stop();
                // The link's end is seen here, not in the next test.
                waitFor(() -> !ParmUtil.isConnectWifi && !ParmUtil.isConnectBle);
            }
        }
    }

    /** Signs the sample account in with a token that the server's data now holds. */
    public static void signIn() throws IOException {
        setAccount(2, "0");
        setAccount(7, "test-token");
        new ParmUtil().setUser("demo");
        new ParmUtil().setToken("test-token");
    }

    /** Gives the sample account credits, as a recharge outside the app would. */
    public static void credit(int credits) throws IOException {
        setAccount(2, String.valueOf(credits));
    }

    public static int credits() throws IOException {
        return Integer.parseInt(account()[2]);
    }

    private static String[] account() throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("accounts.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("demo\t")) {
                return line.split("\t", -1);
            }
        }
        throw new IOException("no sample account");
    }

    private static void setAccount(int column, String value) throws IOException {
        Path file = dataDir.resolve("accounts.tsv");
        String[] row = account();
        String old = String.join("\t", row);
        row[column] = value;
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace(old, String.join("\t", row)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the stand-in machine and links the app to it over Wi-Fi, as the connect screen does
     * (its own test covers that screen). Stop the machine at the end of the test.
     */
    public static CuttingMachine connectMachine() throws IOException {
        CuttingMachine machine = new CuttingMachine(0);
        machine.start();
        Socket socket = new Socket("127.0.0.1", machine.getPort());
        ParmUtil.wifiOs = socket.getOutputStream();
        ParmUtil.isConnectWifi = true;
        ReceiverDevicesThread.getInstance().listen(socket.getInputStream(), false);
        return machine;
    }

    /** Links the machine, lets the licence match and puts credits on the account. */
    public static CuttingMachine linkAndCredit(int credits) throws IOException {
        CuttingMachine machine = connectMachine();
        ParmUtil.isNowMatchUser = true;
        credit(credits);
        return machine;
    }

    /** Pairs a device named Cutter; the shadow hands every device the same socket, whose other end the machine serves. */
    public static void pairOverBluetooth(CuttingMachine machine) throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Cutter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
        ShadowBluetoothSocket link = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        machine.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The clock runs too: a layout (a spinner refilled, an image set) holds back replies until its frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits out the force delay (and any other loader). */
    public static void ready() {
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens a cut screen on the model picked and waits out its force delay. */
    public static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        ready();
        return activity;
    }

    /** Stops a screen while its loader shows (the force delay, a fetch): the wait still ends, and the screen comes back unlocked. */
    public static <T extends Activity> T stopThroughTheDelay(ActivityController<T> screen) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        screen.pause().stop();
        ready();
        return screen.restart().resume().get();
    }

    /** Fills the model fields as ClassifyActivity does when 手机/苹果/A2172 is picked with the film type. */
    public static void pickIphone(int filmType) {
        new ParmUtil().setTypeModel(filmType);
        ParmUtil.catName = "手机";
        ParmUtil.brandName = "苹果";
        ParmUtil.brandEnName = "Apple";
        ParmUtil.modelName = "A2172";
        ParmUtil.modelShowName = "iPhone 12";
        ParmUtil.modelUrl = "http://pictures.example:9012/thumb?brand=%E8%8B%B9%E6%9E%9C&model=A2172";
        ParmUtil.modelSizeX = "2880";
        ParmUtil.modelSizeY = "5920";
        ParmUtil.modelTime = "1700000000000";
    }

    /** The main screen with its first category's (手机's) models listed. */
    public static ClassifyActivity classifyWithPhones() {
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ListView models = classify.findViewById(R.id.lv_model);
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 0, 0);
        waitFor(() -> models.getAdapter().getCount() > 0);
        return classify;
    }

    /** Picks iPhone 12 with a film type's button; returns the start of the screen it opens. */
    public static Intent pickFirstModel(ClassifyActivity classify, int typeButton, Class<? extends Activity> screen) {
        click(classify, typeButton);
        ((ListView) classify.findViewById(R.id.lv_model)).performItemClick(null, 0, 0);
        Intent next = shadowOf(classify).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The car category of the main screen opens the car picker. */
    public static CarInteriorActivity openCarPickerFromClassify() {
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class).setup().get();
        ((ListView) classify.findViewById(R.id.lv_category)).performItemClick(null, 10, 10);
        Intent next = shadowOf(classify).getNextStartedActivity();
        assertEquals(CarInteriorActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CarInteriorActivity.class, next).setup().get();
    }

    /** Picks the entry at position of a car level once the server has filled it with count entries. */
    public static void pickCarLevel(CarInteriorActivity activity, int spinnerId, int count, int position) {
        Spinner spinner = activity.findViewById(spinnerId);
        waitFor(() -> spinner.getCount() == count);
        // Without animation the pick is told once, at the next layout.
        spinner.setSelection(position, false);
    }

    /** Waits for the server's picture (a plain colour) in place of the grey placeholder. */
    public static void waitForServerImage(ImageView image, int rgb) {
        // Read at (0, 0): a bitmap Robolectric has scaled up holds pixels in the original's area only.
        waitFor(() -> PrintScreens.bitmap(image) != null && PrintScreens.bitmap(image).getPixel(0, 0) == (0xFF000000 | rgb));
    }

    /** What a cut screen shows of iPhone 12 before any link: name, time, size, box 1, no force yet, its picture. */
    public static void assertIphoneShown(Activity activity) {
        assertEquals("iPhone 12", text(activity, R.id.tv_model));
        assertEquals("Updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L),
                text(activity, R.id.tv_show_time));
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        assertEquals("148 mm", text(activity, R.id.tv_show_y));
        assertOnlyBox(activity, 1);
        assertEquals("0", text(activity, R.id.ed_force));
        assertEquals(View.GONE, activity.findViewById(R.id.plt_view).getVisibility());
        waitForServerImage(activity.findViewById(R.id.ItemImage), IPHONE_12);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean toasted(Activity activity, int res) {
        return ShadowToast.showedToast(activity.getString(res));
    }

    /** Whether the latest toast is this one. */
    public static boolean toastedLast(Activity activity, int res) {
        return activity.getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    public static void waitForToast(Activity activity, int res) {
        waitFor(() -> toastedLast(activity, res));
    }

    public static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    public static void assertOnlyBox(Activity activity, int box) {
        int[] ids = {R.id.cb_size1, R.id.cb_size2, R.id.cb_size3, R.id.cb_size4, R.id.cb_size5, R.id.cb_size6,
                R.id.cb_size7, R.id.cb_size8};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("box " + (i + 1), i + 1 == box, checked(activity, ids[i]));
        }
    }

    public static void addCustomSize(String w, String l) {
        Map<String, String> box = new HashMap<String, String>();
        box.put("wSize", w);
        box.put("lSize", l);
        ParmUtil.customSizeMapList.add(box);
    }

    /** Types into the force or angle dialog and confirms. */
    public static void enter(String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_in_force)).setText(value);
        dialog.findViewById(R.id.bt_ok).performClick();
    }

    /** Taps cut and waits until the machine has cut the file and the screen says so; returns the file. */
    public static String cut(CuttingMachine machine, Activity activity) {
        int before = machine.getFilesCut();
        // GETVER; may be sent once per 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(activity, R.id.bt_cut);
        waitFor(() -> machine.getFilesCut() > before && toastedLast(activity, R.string.cut_complete));
        return machine.getLastFile();
    }

    /** Without a link, cut says so and opens the connect screen for Wi-Fi; returns its start. */
    public static Intent cutAsksToConnect(Activity activity) {
        click(activity, R.id.bt_cut);
        assertTrue(toastedLast(activity, R.string.tip_wifi_disconnect));
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectDeviceActivity.class.getName(), connect.getComponent().getClassName());
        assertFalse(connect.getBooleanExtra("isBle", true));
        return connect;
    }

    /** Cut without a link opens the connect screen, through which the machine is linked; the cut screen hears it on resume. */
    public static void linkThroughTheConnectScreen(ActivityController<? extends Activity> screen, CuttingMachine machine) {
        Intent connect = cutAsksToConnect(screen.get());
        screen.pause();
        ConnectDeviceActivity dialog = Robolectric.buildActivity(ConnectDeviceActivity.class, connect).setup().get();
        ((EditText) dialog.findViewById(R.id.et_address)).setText("127.0.0.1:" + machine.getPort());
        click(dialog, R.id.bt_connect);
        waitFor(dialog::isFinishing);
        screen.resume();
    }

    /** The machine is switched off: the screen tells the link is gone. */
    public static void switchOff(CuttingMachine machine, Activity activity) throws IOException {
        machine.stop();
        waitForToast(activity, R.string.tip_wifi_close);
        assertFalse(ParmUtil.isConnectWifi);
    }

    /** Force steps by 10 (a second tap while the first is sent is ignored), a typed force is sent, each kept; the test cut runs. */
    public static void assertForceStepsTypedAndTestCut(Activity activity, CuttingMachine machine, int force, String typed, String key) {
        String up = String.valueOf(force + 10);
        click(activity, R.id.bt_force_add);
        waitFor(() -> machine.getForce().equals(up));
        assertEquals(up, text(activity, R.id.ed_force));
        assertEquals(up, activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString(key, null));
        ready();
        click(activity, R.id.bt_force_less);
        click(activity, R.id.bt_force_less);
        waitFor(() -> machine.getForce().equals(String.valueOf(force)));
        assertEquals(String.valueOf(force), activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString(key, null));
        ready();
        click(activity, R.id.ed_force);
        enter(typed);
        waitFor(() -> machine.getForce().equals(typed));
        assertEquals(typed, activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString(key, null));
        ready();
        click(activity, R.id.bt_test);
        waitFor(() -> machine.getTestCuts() == 1);
        ready();
    }

    /** Entering again with the same film type asks the machine (GETVF;) and shows its force in place of the stored one. */
    public static void assertReentryAsksTheMachine(Class<? extends Activity> screen, CuttingMachine machine, String force) {
        Activity again = Robolectric.buildActivity(screen).setup().get();
        waitFor(() -> text(again, R.id.ed_force).equals(force));
        assertEquals("GETVF;", machine.getLastCommand());
    }

    /**
     * With uses counted, one cut of iPhone 12 on box 1 sends the outline and keeps it in file1, takes one of the
     * 3 credits linkAndCredit gave and one of 3 uses, and is recorded once.
     */
    public static void assertCutTakesOneCreditAndOneUse(Class<? extends Activity> screen, CuttingMachine machine) throws IOException {
        new ParmUtil().setUseVersionState(true);
        new ParmUtil().setUsable("3");
        Activity activity = open(screen);
        cut(machine, activity);
        assertEquals(2, credits());
        assertEquals("2", new ParmUtil().getUsable());
        assertEquals("GETVER;", machine.getLastCommand());
        assertTrue(toasted(activity, R.string.show_state52));
        String expected = framed(iphoneOnBoxOne());
        assertEquals(expected, machine.getLastFile());
        assertEquals(expected, read("file1"));
        assertEquals(strokes(phonePlt()), machine.getStrokes());
        assertEquals("iPhone 12<苹果 Apple>\r\n", read("history"));
        assertEquals("iPhone 12<苹果 Apple>\r\n", read("statistics"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH) + "\r\n",
                read("cut_time"));
    }

    /** Y mirror, X/Y exchange, then centred on box 1 (7040 x 3840 once exchanged). */
    public static String iphoneOnBoxOne() throws IOException {
        return moved(phonePlt(), (x, y) -> y + 560, (x, y) -> 2880 - x + 480);
    }

    /** Box 8 shows the second custom size (90 x 180 mm) and centres the cut in it. */
    public static void assertBoxEightCentresTheCut(Activity activity, CuttingMachine machine) throws IOException {
        assertEquals("W:90 L:180 mm", text(activity, R.id.cb_size8));
        click(activity, R.id.cb_size8);
        assertOnlyBox(activity, 8);
        // Box 8 is 3600 along output Y and 180 mm less 20 (6400) along output X.
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 240, (x, y) -> 2880 - x + 360)), cut(machine, activity));
    }

    /** Centring off (and kept so), the next cut starts 3 mm from the corner, unturned. */
    public static void assertCentringOffCutsFromTheCorner(Activity activity, CuttingMachine machine) throws IOException {
        click(activity, R.id.cb_cut_center);
        assertFalse(checked(activity, R.id.cb_cut_center));
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("center_cut", null));
        assertEquals(framed(moved(phonePlt(), (x, y) -> y + 120, (x, y) -> 2880 - x + 120)), cut(machine, activity));
    }

    /** No licence, then no credits, then a model the server lacks: nothing is cut, charged or recorded. */
    public static void assertRefusalsCutNothing(Class<? extends Activity> screen, CuttingMachine machine) throws IOException {
        Activity activity = open(screen);
        click(activity, R.id.bt_cut);
        assertTrue(toastedLast(activity, R.string.tip_no_match_machine));
        assertNotEquals("GETVER;", machine.getLastCommand());

        ParmUtil.isNowMatchUser = true;
        click(activity, R.id.bt_cut);
        waitForToast(activity, R.string.error_insufficient_downloads);
        // A second tap within 5 s is refused.
        click(activity, R.id.bt_cut);
        assertTrue(toastedLast(activity, R.string.show_state80));

        credit(1);
        ParmUtil.modelName = "NO-SUCH";
        Activity unknown = open(screen);
        click(unknown, R.id.bt_cut);
        waitForToast(unknown, R.string.error_model_unexit);
        assertEquals(1, credits());
        assertEquals(0, machine.getFilesCut());
        assertFalse(new File(filesDir(), "history").exists());
    }

    /** An editor's copy (a 50 x 100 mm rectangle) is drawn and cut in the model's place; restore drops it. */
    public static Activity assertEditedCopyCutAndReverted(Class<? extends Activity> screen, CuttingMachine machine) throws Exception {
        File edited = editModel("SP1;PU0,0;PD2000,0;PD2000,4000;PD0,4000;PD0,0;");
        Activity activity = open(screen);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals("50 mm", text(activity, R.id.tv_show_x));
        assertEquals("100 mm", text(activity, R.id.tv_show_y));
        assertEquals(framed("SP1;PU1520,2920;PD1520,920;PD5520,920;PD5520,2920;PD1520,2920;"), cut(machine, activity));

        click(activity, R.id.iv_modified);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_restore).performClick();
        assertFalse(edited.exists());
        assertFalse(new File(filesDir(), "modified_info").exists());
        assertTrue(new ParmUtil().getModifiedProductInfo().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ItemImage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plt_view).getVisibility());
        assertEquals("72 mm", text(activity, R.id.tv_show_x));
        return activity;
    }

    /** Brought back after the app was killed, a screen hands over to the splash and finishes. */
    public static void assertRestartOpensTheSplash(Class<? extends Activity> screen) {
        AppStatusManager.getInstance().setAppStatus(-1);
        assertOpensTheSplash(screen);
    }

    /** Opened with no model picked, a linked screen hands over to the splash and starts no force delay, whose end would find no handler. */
    public static void assertWithoutAModelOpensTheSplash(Class<? extends Activity> screen) {
        ParmUtil.catName = ParmUtil.brandName = ParmUtil.modelName = null;
        assertOpensTheSplash(screen);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void assertOpensTheSplash(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
        assertTrue(controller.get().isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    public static String phonePlt() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data/plt/phone_a.plt")), StandardCharsets.UTF_8);
    }

    /** The plot body with every point moved by f, as the machine should receive it. */
    public static String moved(String plt, IntBinaryOperator fx, IntBinaryOperator fy) {
        Matcher m = POINT.matcher(plt.replace("IN;", "").replaceAll("\\s", ""));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int x = Integer.parseInt(m.group(2));
            int y = Integer.parseInt(m.group(3));
            m.appendReplacement(sb, "P" + m.group(1) + fx.applyAsInt(x, y) + "," + fy.applyAsInt(x, y));
        }
        return m.appendTail(sb).toString();
    }

    public static String framed(String body) {
        String data = "XSR;IN;" + body + "@";
        return "DSZ:" + (data.length() - 3) + ";" + data;
    }

    public static int strokes(String plt) {
        return plt.split("PD", -1).length - 1;
    }

    public static String filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir().toString();
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get(filesDir(), name)), StandardCharsets.UTF_8);
    }

    /** The edited copy of the picked model (its path plus md.th), as an editor leaves it: encrypted and listed in modified_info. */
    public static File editModel(String plt) throws Exception {
        File edited = new File(filesDir() + "/data/" + segment(ParmUtil.catName) + "/" + segment(ParmUtil.brandName)
                + "/" + segment(ParmUtil.modelName) + "md.th");
        edited.getParentFile().mkdirs();
        Files.write(edited.toPath(), AES.encrypt(plt).getBytes(StandardCharsets.UTF_8));
        Files.write(Paths.get(filesDir(), "modified_info"), (edited.getPath() + "\r\n").getBytes(StandardCharsets.UTF_8));
        new ParmUtil().getModifiedProductInfo().add(edited.getPath());
        return edited;
    }

    private static String segment(String name) {
        return Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8)).replace("/", "_");
    }
}
