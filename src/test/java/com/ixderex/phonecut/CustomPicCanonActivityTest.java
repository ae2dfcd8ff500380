/*
 * Robolectric tests with native graphics cover the Canon picture screen, mostly through the
 * PrintScreens helpers that the Epson and UV tests also call. setUp starts the stub app server and
 * empties FileProvider's static cache by reflection. It then makes a fresh folder for this test's
 * printouts and builds the activity; tearDown passes the controller and server to
 * PrintScreens.stop. A print job counts as done only when exactly one file has appeared in prints
 * and the send button is enabled again, because the button stays disabled while a job runs.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPicCanonActivityTest {
    private AppServer server;
    /**
     * The folder where printed pages are expected to appear; tests count its files to tell whether
     * a page was printed.
     */
    private Path prints;
    private ActivityController<CustomPicCanonActivity> controller;
    private CustomPicCanonActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PrintScreens.start();
        // FileProvider keeps the folders of the first test that used it; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        prints = PrintScreens.printDir("canon");
        controller = Robolectric.buildActivity(CustomPicCanonActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        PrintScreens.stop(controller, server);
    }

    /**
     * The send button is disabled while a job runs and enabled once it ends, so this serves as the
     * idle check.
     */
    private boolean sendEnabled() {
        return activity.findViewById(R.id.bt_send_file).isEnabled();
    }

    @Test
    public void templateLiesOverTheAlbumPictureThatTurns() throws Exception {
        PrintScreens.showTemplateOverAlbumPicture(activity);
    }

    @Test
    public void pictureUploadedThroughTheQrCodePageShows() throws Exception {
        PrintScreens.showUploadedPicture(activity);
    }

    @Test
    public void templateOfAModelWhoseHeightIsNoNumberShows() {
        // The helper returns a new controller, which replaces the field so tearDown stops the
        // screen that is actually open.
        controller = PrintScreens.reopenOnHeightNoNumber(controller, CustomPicCanonActivity.class);
        // The template counts as shown once view s4 holds a bitmap.
        TestHosts.waitFor(() -> PrintScreens.bitmap(controller.get().findViewById(R.id.s4)) != null);
    }

    @Test
    public void foundPrinterPrintsTheLaidOutPageAndNoneChosenSaysSo() throws Exception {
        // Sending before any printer is chosen is refused; the helper checks that first.
        PrintScreens.sendWithoutAPrinter(activity);

        PrintScreens.chooseFoundPrinter(activity, ParmUtil.mPrinterList);
        activity.findViewById(R.id.bt_send_file).performClick();
        // Waiting for both the file and the re-enabled button makes sure the job has finished, not
        // merely started.
        TestHosts.waitFor(() -> PrintScreens.files(prints).size() == 1 && sendEnabled());
        PrintScreens.assertLaidOut(PrintScreens.files(prints).get(0), 2126);
    }

    @Test
    public void typedIpMakesThePrinterThatPrints() throws Exception {
        // The typed IP is the local test address, and the printer made from it must carry that IP
        // in its name.
        String ip = PrintScreens.address().getHostAddress();
        PrintScreens.typeIp(activity, ip);
        TestHosts.waitForToast(activity, R.string.tip_match_devices_success);
        assertTrue(ParmUtil.canonDevice.getPrinterName().contains(ip));

        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitFor(() -> PrintScreens.files(prints).size() == 1 && sendEnabled());
    }

    @Test
    public void cancelStopsThePrintJob() throws Exception {
        PrintScreens.chooseFoundPrinter(activity, ParmUtil.mPrinterList);
        // The printer gets no byte of the page until the job is cancelled.
        CountDownLatch cancelled = new CountDownLatch(1);
        // The stream supplier below is keyed by this content URI, so it only catches the page if
        // the activity reads svae_img.jpg from the external cache through the same authority.
        File page = new File(activity.getExternalCacheDir(), "svae_img.jpg");
        Uri uri = FileProvider.getUriForFile(activity, "com.ixderex.phonecut.fileprovider", page);
        // Each read blocks on the latch, so the 100000 zero bytes stay unread until cancel has
        // been clicked.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private final InputStream in = new ByteArrayInputStream(new byte[100000]);

            @Override
            public int read() throws IOException {
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return in.read();
            }
        });
        activity.findViewById(R.id.bt_send_file).performClick();
        // The button going disabled shows the job is running; cancel is clicked before the latch
        // opens, so the printer cannot have received any of the page, and no file may appear.
        TestHosts.waitFor(() -> !sendEnabled());
        activity.findViewById(R.id.bt_cancel).performClick();
        cancelled.countDown();
        TestHosts.waitFor(this::sendEnabled);
        assertTrue(PrintScreens.files(prints).isEmpty());
    }
}
