// Stand-in for the Canon print SDK's job: holds the settings and the page, and copies the page when printed.
package jp.co.canon.android.print.ij.sdk;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

public class CanonPrintJob {

    public enum Configuration {
        MediaType, PaperSize, ColorMode, Borderless
    }

    // Kept as set; the stand-in copies the page unchanged.
    private final Map<Configuration, Integer> settings = new EnumMap<>(Configuration.class);
    private CanonPrintDeviceBase printer;
    private Uri file;
    private ContentResolver resolver;
    private boolean printing;
    private volatile boolean cancelled;
    private volatile boolean finished;

    public void setDefaultPrintConfiguration(Context context, CanonPrintDeviceBase printer) {
        settings.clear();
        this.printer = printer;
    }

    public void setPrintConfiguration(Configuration key, int value) {
        settings.put(key, value);
    }

    /** Orientation and scaling do not apply to a copied page. */
    public void setPrintFile(Uri file, int orientation, int scaling, Context context) {
        this.file = file;
        this.resolver = context.getContentResolver();
    }

    /** Stops a job that is printing; an idle job is left as it is. */
    public synchronized void cancel() {
        if (printing) {
            cancelled = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    boolean isConfiguredFor(CanonPrintDeviceBase device) {
        return printer == device;
    }

    synchronized void start() {
        printing = true;
        cancelled = false;
        finished = false;
    }

    synchronized void finish() {
        printing = false;
        finished = true;
    }

    /** Copies the page (a content Uri) into dir; a cancelled job leaves no file. */
    void printTo(File dir) throws IOException {
        if (file == null) {
            throw new FileNotFoundException("no print file");
        }
        InputStream source = resolver.openInputStream(file);
        if (source == null) {
            throw new FileNotFoundException(file.toString());
        }
        File out = new File(dir, "canon-" + System.currentTimeMillis() + "-" + file.getLastPathSegment());
        try (InputStream in = source; OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while (!cancelled && (n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        }
        if (cancelled) {
            out.delete();
        }
    }
}
