/*
 * Robolectric tests with native graphics cover the Epson picture screen, sharing the PrintScreens
 * checks used for the Canon and UV screens. Unlike the Canon tests, they do not reset
 * FileProvider, and they take the show_state52 toast as the sign that a print succeeded. setUp
 * starts the stub app server, makes a fresh print folder and builds the activity, and tearDown
 * passes the controller and server to PrintScreens.stop. The cancel test watches the Epson print
 * manager's busy flag, so that cancel is clicked while a job is actually running.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.epson.isv.eprinterdriver.Ctrl.EPrintManager;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Path;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPicEsponActivityTest {
    private AppServer server;
    private Path prints;
    private ActivityController<CustomPicEsponActivity> controller;
    private CustomPicEsponActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PrintScreens.start();
        prints = PrintScreens.printDir("epson");
        controller = Robolectric.buildActivity(CustomPicEsponActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        PrintScreens.stop(controller, server);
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
        controller = PrintScreens.reopenOnHeightNoNumber(controller, CustomPicEsponActivity.class);
        TestHosts.waitFor(() -> PrintScreens.bitmap(controller.get().findViewById(R.id.s4)) != null);
    }

    @Test
    public void foundPrinterPrintsTheLaidOutPageAndNoneChosenSaysSo() throws Exception {
        PrintScreens.sendWithoutAPrinter(activity);

        PrintScreens.chooseFoundPrinter(activity, ParmUtil.epsPrinterArrayList);
        // Choosing a found printer writes its name, starting "Epson ", into the size label.
        assertTrue(TestHosts.text(activity, R.id.tv_size).startsWith("Epson "));
        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitForToast(activity, R.string.show_state52);
        // After the success toast, exactly one page must be in the print folder.
        assertEquals(1, PrintScreens.files(prints).size());
        PrintScreens.assertLaidOut(PrintScreens.files(prints).get(0), 2126);
    }

    @Test
    public void cancelStopsThePrintJob() throws Exception {
        PrintScreens.chooseFoundPrinter(activity, ParmUtil.epsPrinterArrayList);
        activity.findViewById(R.id.bt_send_file).performClick();
        // The job then waits for the screen to name its page, which it does on the main thread.
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms for up to 15 s until the print manager reports busy; if it never does,
        // the loop just ends and cancel is clicked anyway, leaving the assertions below to decide.
        while (!EPrintManager.instance().isPrintBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        activity.findViewById(R.id.bt_cancel).performClick();
        // The show_result_tip3 toast marks the cancelled job, and no page may have been written.
        TestHosts.waitForToast(activity, R.string.show_result_tip3);
        assertTrue(PrintScreens.files(prints).isEmpty());
    }
}
