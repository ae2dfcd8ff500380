package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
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
        TestHosts.reset();
        server = TestHosts.startServer();
        PrintScreens.openModel();
        PrintScreens.joinWifi();
        prints = Files.createTempDirectory("epson");
        System.setProperty("phonecut.print.dir", prints.toString());
        controller = Robolectric.buildActivity(CustomPicEsponActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty("phonecut.print.dir");
        server.stop();
    }

    private boolean toasted(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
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
    public void foundPrinterPrintsTheLaidOutPageAndNoneChosenSaysSo() throws Exception {
        PrintScreens.pickFromAlbum(activity, PrintScreens.jpeg(300, 600, PrintScreens.GREEN));
        TestHosts.waitFor(() -> PrintScreens.middle(activity.findViewById(R.id.s5)) != 0);
        activity.findViewById(R.id.bt_send_file).performClick();
        assertTrue(toasted(R.string.show_result_tip7));

        PrintScreens.chooseFoundPrinter(activity, ParmUtil.epsPrinterArrayList);
        assertTrue(((TextView) activity.findViewById(R.id.tv_size)).getText().toString().startsWith("Epson "));
        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitFor(() -> toasted(R.string.show_state52));
        assertEquals(1, PrintScreens.files(prints).size());
        PrintScreens.assertLaidOut(PrintScreens.files(prints).get(0), 2126);
    }

    @Test
    public void cancelStopsThePrintJob() throws Exception {
        PrintScreens.chooseFoundPrinter(activity, ParmUtil.epsPrinterArrayList);
        activity.findViewById(R.id.bt_send_file).performClick();
        // The job then waits for the screen to name its page, which it does on the main thread.
        long end = System.currentTimeMillis() + 15000;
        while (!EPrintManager.instance().isPrintBusy() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        activity.findViewById(R.id.bt_cancel).performClick();
        TestHosts.waitFor(() -> toasted(R.string.show_result_tip3));
        assertTrue(PrintScreens.files(prints).isEmpty());
    }
}
