// Stand-in for the Canon print SDK entry point: finds the one stand-in printer (127.0.0.1), makes printers.
package jp.co.canon.android.print.ij.sdk;

import android.content.Context;

import java.io.File;
import java.net.InetAddress;

public class CanonPrintDevice {
    // Where the stand-in printer puts its pages (a system property, so tests can choose it).
    static final String OUTPUT_DIR_PROPERTY = "phonecut.print.dir";

    private static volatile Thread discovery;

    /**
     * Searches on a background thread and calls back there. The stand-in printer is found when its
     * output folder can be used.
     */
    public static void startDiscovery(final Context context, final CanonDiscoveryCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found = outputDir().canWrite();
                if (found && discovery == Thread.currentThread()) {
                    callback.onFoundPrinter(createPrinter(context, InetAddress.getLoopbackAddress()));
                }
                if (discovery == Thread.currentThread()) {
                    callback.onFinished(found);
                }
            }
        }, "canon-discovery");
        thread.setDaemon(true);
        discovery = thread;
        thread.start();
    }

    /** A search still running makes no further calls. */
    public static void stopDiscovery() {
        discovery = null;
    }

    /** Blocking in the real SDK, so callers run it off the main thread. Null address, no printer. */
    public static CanonPrintDeviceBase createPrinter(Context context, InetAddress address) {
        if (address == null) {
            return null;
        }
        return new CanonPrintDeviceBase(address);
    }

    static File outputDir() {
        String defaultDir = new File(System.getProperty("java.io.tmpdir"), "phonecut-prints").getPath();
        File dir = new File(System.getProperty(OUTPUT_DIR_PROPERTY, defaultDir));
        dir.mkdirs();
        return dir;
    }
}
