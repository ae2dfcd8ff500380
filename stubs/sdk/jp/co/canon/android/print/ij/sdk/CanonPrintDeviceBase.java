// Stand-in for the Canon print SDK's printer: "prints" a job by copying its page into the output folder.
package jp.co.canon.android.print.ij.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

public class CanonPrintDeviceBase {
    private final InetAddress address;

    CanonPrintDeviceBase(InetAddress address) {
        this.address = address;
    }

    public void getStatus(CanonStatusCallback callback) {
        callback.onGotStatus(new CanonPrinterStatus());
    }

    public String getPrinterName() {
        return "Canon IJ " + address.getHostAddress();
    }

    public String getDeviceHash() {
        return Integer.toHexString(address.hashCode());
    }

    public boolean isReadyDevice() {
        return CanonPrintDevice.outputDir().canWrite();
    }

    /** True once the job has taken this printer's defaults. */
    public boolean isPrintableConfiguration(CanonPrintJob job) {
        return job.isConfiguredFor(this);
    }

    /** Copies on a background thread; the callback runs on the main thread, finished or not. */
    public void print(final CanonPrintJob job, final CanonPrintCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        job.start();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    job.printTo(CanonPrintDevice.outputDir());
                } catch (IOException e) {
                    Log.w("CanonPrintDeviceBase", "print failed", e);
                }
                job.finish();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onChangedJobStatus(job);
                    }
                });
            }
        }, "canon-print");
        thread.setDaemon(true);
        thread.start();
    }
}
