// Stand-in for the Epson print driver manager: finds the one stand-in printer, "prints" by copying pages.
package com.epson.isv.eprinterdriver.Ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.epson.isv.eprinterdriver.Common.EpsPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class EPrintManager {
    // Results given to onPrintFinished
    private static final int RESULT_DONE = 131073;
    private static final int RESULT_FAILED = 131074;
    private static final int RESULT_CANCELLED = 131075;
    // Where the stand-in printer puts its pages (a system property, shared with the Canon stand-in).
    private static final String OUTPUT_DIR_PROPERTY = "phonecut.print.dir";

    private static EPrintManager sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The stand-in keeps the latest listener of each kind.
    private volatile ISearchPrinterListener searchListener;
    private volatile IPrintListener printListener;
    // Screens between initEscprLib and releaseEscprLib
    private int users;
    // Moves on with every search and every cancel, so a stale search stays quiet.
    private volatile int search;
    private boolean busy;
    private volatile boolean cancelled;

    public static synchronized EPrintManager instance() {
        if (sInstance == null) {
            sInstance = new EPrintManager();
        }
        return sInstance;
    }

    public synchronized void initEscprLib(Context context) {
        users++;
    }

    /** Drops the listeners that context registered; the last release also stops search and print. */
    public synchronized void releaseEscprLib(Context context) {
        if (searchListener == context) {
            searchListener = null;
        }
        if (printListener == context) {
            printListener = null;
        }
        if (users > 0 && --users == 0) {
            cancelFindPrinter();
            cancelPrint();
        }
    }

    public void addSearchListener(ISearchPrinterListener listener) {
        searchListener = listener;
    }

    public void addPrintListener(IPrintListener listener) {
        printListener = listener;
    }

    /** Searches on a background thread; the stand-in printer is found when its output folder can be used. */
    public synchronized void findPrinter(int timeoutSec) {
        if (users == 0) {
            return;
        }
        final int id = ++search;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean found = outputDir().canWrite();
                final String host = InetAddress.getLoopbackAddress().getHostAddress();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ISearchPrinterListener listener = searchListener;
                        if (id != search || listener == null) {
                            return;
                        }
                        listener.onSearchBegin();
                        if (found) {
                            listener.onFindPrinter(new EpsPrinter("Epson " + host));
                        }
                        listener.onSearchFinished(0);
                    }
                });
            }
        }, "epson-search");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void cancelFindPrinter() {
        search++;
    }

    public void startPrint() {
        synchronized (this) {
            if (busy) {
                return;
            }
            busy = true;
            cancelled = false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = print();
                synchronized (EPrintManager.this) {
                    busy = false;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IPrintListener listener = printListener;
                        if (listener != null) {
                            listener.onPrintFinished(result);
                        }
                    }
                });
            }
        }, "epson-print");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void cancelPrint() {
        if (busy) {
            cancelled = true;
        }
    }

    public synchronized boolean isPrintBusy() {
        return busy;
    }

    // Runs on the print thread; the listener calls go to the main thread.
    private int print() {
        EPSetting setting = EPSetting.instance();
        File dir = outputDir();
        synchronized (this) {
            if (users == 0 || setting.getSelEpsPrinter() == null || !dir.canWrite()) {
                return RESULT_FAILED;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IPrintListener listener = printListener;
                if (listener != null) {
                    listener.onPrintBegin();
                }
            }
        });
        try {
            // The listener's answer to each finished page says whether another page follows.
            for (int page = 1; !cancelled; page++) {
                final int number = page;
                String path = onMain(new Callable<String>() {
                    @Override
                    public String call() {
                        IPrintListener listener = printListener;
                        return listener == null ? null : listener.onPageBegin(number);
                    }
                });
                if (path == null) {
                    path = setting.getTemporaryImageFilePath();
                }
                if (path == null) {
                    throw new FileNotFoundException("no image for page " + page);
                }
                File from = new File(path);
                copy(from, new File(dir, "epson-" + System.currentTimeMillis() + "-" + page + "-" + from.getName()));
                boolean next = onMain(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        IPrintListener listener = printListener;
                        // With no listener, pages go on until getTotalPages is reached, so a total
                        // of 3 prints pages 1, 2 and 3.
                        return listener == null ? number < setting.getTotalPages() : listener.onPageFinished(number);
                    }
                });
                if (!next) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("EPrintManager", "print failed", e);
            return RESULT_FAILED;
        }
        return cancelled ? RESULT_CANCELLED : RESULT_DONE;
    }

    private <T> T onMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        mainHandler.post(task);
        return task.get();
    }

    // A cancelled or failed copy leaves no file.
    private void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while (!cancelled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            to.delete();
            throw e;
        }
        if (cancelled) {
            to.delete();
        }
    }

    private static File outputDir() {
        String defaultDir = new File(System.getProperty("java.io.tmpdir"), "phonecut-prints").getPath();
        File dir = new File(System.getProperty(OUTPUT_DIR_PROPERTY, defaultDir));
        dir.mkdirs();
        return dir;
    }
}
