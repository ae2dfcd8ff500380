package com.ixderex.phonecut;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import phonecut.stubs.AppServer;
import phonecut.stubs.CuttingMachine;

/** Starts the stand-in app server on a copy of its data, and waits for replies that come from other threads. */
public class TestHosts {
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
}
