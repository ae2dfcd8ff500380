/*
 * Robolectric tests with native graphics cover the UV picture screen against a stub UvPrinter,
 * which listens on port 9013 of the PrintScreens address and stores into a temp folder, alongside
 * the stub app server. Besides the shared picture checks, they cover the gallery round trip and
 * storing a typed IP. They also cover the network scan, the test strip and ink cleaning commands,
 * and sending the laid-out JPEG twice, first in HD and then in relief mode. The printer records
 * tool codes, modes and received pictures, and these are compared in order. tearDown stops the
 * printer before PrintScreens.stop closes the screen and the server.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import phonecut.stubs.AppServer;
import phonecut.stubs.UvPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPicUvActivityTest {
    private AppServer server;
    private UvPrinter printer;
    private ActivityController<CustomPicUvActivity> controller;
    private CustomPicUvActivity activity;
    private String ip;

    @Before
    public void setUp() throws Exception {
        server = PrintScreens.start();
        // The printer's address as text: the scan must find it and the typed-IP tests enter it.
        ip = PrintScreens.address().getHostAddress();
        // Only an IP is ever typed or found below, so the screen has to reach the printer on this
        // fixed port.
        printer = new UvPrinter(PrintScreens.address(), 9013, Files.createTempDirectory("uv"));
        printer.start();
        controller = Robolectric.buildActivity(CustomPicUvActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        printer.stop();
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
        controller = PrintScreens.reopenOnHeightNoNumber(controller, CustomPicUvActivity.class);
        TestHosts.waitFor(() -> PrintScreens.bitmap(controller.get().findViewById(R.id.s4)) != null);
    }

    @Test
    public void galleryPictureTappedShowsOnTheScreen() {
        activity.findViewById(R.id.bt_photo_gallery).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The gallery receives position 2, which it hands back so that a tap reopens this screen.
        assertEquals(2, open.getIntExtra("IS_BACK_MAIN_POSITION", 0));
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, open).setup().get();
        GridView pictures = gallery.findViewById(R.id.gv_picture);
        // The gallery fills its grid asynchronously and must end with three pictures; the third,
        // at position 2, is tapped with no view.
        TestHosts.waitFor(() -> pictures.getAdapter().getCount() == 3);
        pictures.performItemClick(null, 2, 2);
        Intent back = shadowOf(gallery).getNextStartedActivity();
        assertEquals(CustomPicUvActivity.class.getName(), back.getComponent().getClassName());
        // The screen that opened the gallery has finished and frees the upload port.
        controller.pause().stop().destroy();
        // The reopened screen gets the back intent; the picture counts as shown once the middle
        // pixel of s5 is near the given ARGB colour.
        controller = Robolectric.buildActivity(CustomPicUvActivity.class, back).setup();
        TestHosts.waitFor(() -> PrintScreens.near(PrintScreens.middle(controller.get().findViewById(R.id.s5)), 0xFFF2C230));
    }

    @Test
    public void typedIpIsSavedAndAnEmptyOneRefused() {
        // Two spaces count as empty input: the empty toast is shown and no IP is saved.
        PrintScreens.typeIp(activity, "  ");
        assertTrue(TestHosts.toastedLast(activity, R.string.tip_input_empty));
        assertNull(new ParmUtil().getPrintIp());
        PrintScreens.typeIp(activity, ip);
        // The label joins "IP:", the address, three spaces and the fixed size "190mm*120mm".
        assertEquals("IP:" + ip + "   190mm*120mm", TestHosts.text(activity, R.id.tv_target_ip));
        assertEquals(ip, activity.getSharedPreferences(ParmUtil.SP_NAME, Context.MODE_PRIVATE).getString("printIp", null));
    }

    @Test
    public void scanFindsThePrinterWhoseTestStripAndInkCleaningReachIt() {
        long started = System.currentTimeMillis();
        activity.findViewById(R.id.bt_auto_get).performClick();
        // Its loader cancelled, the scan is started again: the first one's 10 s timeout goes with it.
        ShadowDialog.getLatestDialog().cancel();
        activity.findViewById(R.id.bt_auto_get).performClick();
        TestHosts.waitForToast(activity, R.string.tip_match_devices_success);
        assertEquals(ip, new ParmUtil().getPrintIp());

        // The test strip sends tool code "2" and ink cleaning sends "1"; the printer keeps them in
        // order.
        activity.findViewById(R.id.bt_print_test).performClick();
        TestHosts.waitFor(() -> printer.getTools().size() == 1);
        activity.findViewById(R.id.bt_clear_ink).performClick();
        TestHosts.waitFor(() -> printer.getTools().size() == 2 && TestHosts.toastedLast(activity, R.string.tip_successful_operation));
        assertEquals(Arrays.asList("2", "1"), printer.getTools());
        // Waiting until 11 s after the first click runs past the cancelled scan's 10 s timeout,
        // and no network error toast may have appeared.
        TestHosts.waitFor(() -> System.currentTimeMillis() > started + 11000);
        assertFalse(TestHosts.toasted(activity, R.string.tip_network_error));
    }

    @Test
    public void sendDeliversTheLaidOutJpegInHdThenInRelief() throws Exception {
        // Sending is refused first with no printer, and then the IP is typed so the next send can
        // reach the stub.
        PrintScreens.sendWithoutAPrinter(activity);
        PrintScreens.typeIp(activity, ip);

        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitForToast(activity, R.string.tip_successful_operation);
        // The main looper's clock is moved 6 s ahead so delayed tasks from the first send run
        // before relief is ticked and the second send starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.cb_relief).performClick();
        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitFor(() -> printer.getPictures().size() == 2);
        // The HD send is recorded as mode "2" and the relief send as "1".
        assertEquals(Arrays.asList("2", "1"), printer.getModes());

        Path sent = printer.getPictures().get(0);
        // JFIF density: 300 dots per inch on both axes
        assertArrayEquals(new byte[] {1, 1, 44, 1, 44}, Arrays.copyOfRange(Files.readAllBytes(sent), 13, 18));
        PrintScreens.assertLaidOut(sent, 2244);
    }
}
