package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.AES;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

/**
 * Starts the stand-in app server on a copy of its data, and waits for replies that come from other threads;
 * below, what the cutting screens' tests share.
 */
public class TestHosts {
    private static final Pattern POINT = Pattern.compile("P([UD])(-?\\d+),(-?\\d+)");
    public static Path dataDir;

    /** Statics outlive a test: start each one as a fresh launch from the splash would. */
    public static void reset() {
        new ParmUtil().loadSharedPreferences(RuntimeEnvironment.getApplication());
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
        ReceiverDevicesThread.getInstance().listen(socket.getInputStream());
        return machine;
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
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

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean toasted(Activity activity, int res) {
        return ShadowToast.showedToast(activity.getString(res));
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

    /** Types into the force or angle dialog and confirms. */
    public static void enter(String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ed_in_force)).setText(value);
        dialog.findViewById(R.id.bt_ok).performClick();
    }

    /** Taps cut and waits until the machine has cut the file and the screen says so. */
    public static void cut(CuttingMachine machine, Activity activity) {
        int before = machine.getFilesCut();
        // GETVER; may be sent once per 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(activity, R.id.bt_cut);
        waitFor(() -> machine.getFilesCut() > before
                && activity.getString(R.string.cut_complete).equals(ShadowToast.getTextOfLatestToast()));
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
