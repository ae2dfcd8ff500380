package com.ixderex.phonecut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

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
        TestHosts.reset();
        server = TestHosts.startServer();
        PrintScreens.openModel();
        PrintScreens.joinWifi();
        ip = PrintScreens.address().getHostAddress();
        printer = new UvPrinter(PrintScreens.address(), 9013, Files.createTempDirectory("uv"));
        printer.start();
        controller = Robolectric.buildActivity(CustomPicUvActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        printer.stop();
        server.stop();
    }

    private boolean toasted(int text) {
        return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private void typeIp(String text) {
        activity.findViewById(R.id.LinearLayout_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.bt_sure).performClick();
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
    public void typedIpIsSavedAndAnEmptyOneRefused() {
        typeIp("  ");
        assertTrue(toasted(R.string.tip_input_empty));
        assertNull(new ParmUtil().getPrintIp());
        typeIp(ip);
        assertEquals("IP:" + ip + "   190mm*120mm", ((TextView) activity.findViewById(R.id.tv_target_ip)).getText().toString());
        assertEquals(ip, activity.getSharedPreferences(ParmUtil.SP_NAME, Context.MODE_PRIVATE).getString("printIp", null));
    }

    @Test
    public void scanFindsThePrinterWhoseTestStripAndInkCleaningReachIt() {
        activity.findViewById(R.id.bt_auto_get).performClick();
        TestHosts.waitFor(() -> toasted(R.string.tip_match_devices_success));
        assertEquals(ip, new ParmUtil().getPrintIp());

        activity.findViewById(R.id.bt_print_test).performClick();
        TestHosts.waitFor(() -> printer.getTools().size() == 1);
        activity.findViewById(R.id.bt_clear_ink).performClick();
        TestHosts.waitFor(() -> printer.getTools().size() == 2 && toasted(R.string.tip_successful_operation));
        assertEquals(Arrays.asList("2", "1"), printer.getTools());
    }

    @Test
    public void sendDeliversTheLaidOutJpegInHdThenInRelief() throws Exception {
        PrintScreens.pickFromAlbum(activity, PrintScreens.jpeg(300, 600, PrintScreens.GREEN));
        TestHosts.waitFor(() -> PrintScreens.middle(activity.findViewById(R.id.s5)) != 0);
        activity.findViewById(R.id.bt_send_file).performClick();
        assertTrue(toasted(R.string.show_result_tip7));
        typeIp(ip);

        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitFor(() -> toasted(R.string.tip_successful_operation));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        activity.findViewById(R.id.cb_relief).performClick();
        activity.findViewById(R.id.bt_send_file).performClick();
        TestHosts.waitFor(() -> printer.getPictures().size() == 2);
        assertEquals(Arrays.asList("2", "1"), printer.getModes());

        Path sent = printer.getPictures().get(0);
        // JFIF density: 300 dots per inch on both axes
        assertArrayEquals(new byte[] {1, 1, 44, 1, 44}, Arrays.copyOfRange(Files.readAllBytes(sent), 13, 18));
        PrintScreens.assertLaidOut(sent, 2244);
    }
}
