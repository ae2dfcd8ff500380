/*
 * Robolectric tests drive the connect screen against a local stub cutting machine: first over
 * Wi-Fi, by typing a host:port, and then over Bluetooth, by choosing a paired device from the
 * list. setUp resets the shared test state. It also gives the ReceiverDevicesThread singleton a
 * main-looper handler that collects the text of every message whose what is 6 into received, so
 * each test sees what the app reports back from the machine. Both tests check the link flags and
 * output streams held as static fields of ParmUtil. Each then writes a command through the app's
 * own stream, waits for the reply to reach that handler, and breaks the link to see how the app
 * notices.
 */
package com.ixderex.phonecut;

import static com.ixderex.phonecut.TestHosts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import phonecut.stubs.CuttingMachine;

@RunWith(RobolectricTestRunner.class)
public class ConnectDeviceActivityTest {
    /**
     * Replies reported by the receiver thread, in arrival order; only the handler on the main
     * looper adds to it.
     */
    private final List<String> received = new ArrayList<String>();
    /**
     * Only the Wi-Fi test assigns this, so tearDown can stop the machine when that test fails
     * before its own stop.
     */
    private CuttingMachine machine;

    @Before
    public void setUp() {
        TestHosts.reset();
        // Runs on the main looper, which is the test thread.
        ReceiverDevicesThread.getInstance().setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages with any other what are ignored; for code 6 the obj is cast to String.
                if (msg.what == 6) {
                    received.add((String) msg.obj);
                }
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Null in the Bluetooth test, which keeps its machine in a local variable.
        if (machine != null) {
            machine.stop();
        }
    }

    @Test
    public void wifiConnectsToTheMachineAndTalks() throws Exception {
        machine = new CuttingMachine(0);
        machine.start();
        ConnectDeviceActivity activity = Robolectric.buildActivity(ConnectDeviceActivity.class,
                new Intent().putExtra("isBle", false)).setup().get();
        EditText address = activity.findViewById(R.id.et_address);

        // A ServerSocket on port 0 takes a free ephemeral port, and try-with-resources closes it
        // at once, so nothing listens on closedPort when the app dials it and the failure path
        // runs first.
        int closedPort;
        try (ServerSocket unused = new ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        address.setText("127.0.0.1:" + closedPort);
        activity.findViewById(R.id.bt_connect).performClick();
        TestHosts.waitForToast(activity, R.string.tip_connect_failed);
        // A failed attempt keeps the screen open and leaves the Wi-Fi flag down, so the same
        // screen can retry.
        assertFalse(activity.isFinishing());
        assertFalse(ParmUtil.isConnectWifi);

        String machineAddress = "127.0.0.1:" + machine.getPort();
        address.setText(machineAddress);
        activity.findViewById(R.id.bt_connect).performClick();
        // Success finishes the screen, and the address is then readable both through ParmUtil and
        // under "wifi_addr" in the shared preferences.
        waitFor(activity::isFinishing);
        assertTrue(ParmUtil.isConnectWifi);
        assertEquals(machineAddress, new ParmUtil().getWifiAddr());
        assertEquals(machineAddress, activity.getSharedPreferences(ParmUtil.SP_NAME, 0).getString("wifi_addr", null));

        // The command goes straight through the stream the app opened; the stub records it as its
        // last command and answers with text starting "VER:", which arrives through the handler.
        ParmUtil.wifiOs.write("GETVER;".getBytes(StandardCharsets.US_ASCII));
        ParmUtil.wifiOs.flush();
        waitFor(() -> !received.isEmpty());
        assertEquals("GETVER;", machine.getLastCommand());
        assertTrue(received.get(0), received.get(0).startsWith("VER:"));

        // The machine is switched off.
        machine.stop();
        // Stopping the machine must make the app report BREAK;, and after that it clears the Wi-Fi
        // flag and sets the stream to null.
        waitFor(() -> received.contains("BREAK;"));
        assertFalse(ParmUtil.isConnectWifi);
        assertNull(ParmUtil.wifiOs);
    }

    @Test
    public void bluetoothChosenOnTheConnectScreenConnectsToAPairedMachine() throws Exception {
        // The stub is not started here; pairing it makes it the one device the list is expected to
        // hold.
        CuttingMachine btMachine = new CuttingMachine(0);
        TestHosts.pairOverBluetooth(btMachine);

        ConnectDeviceActivity activity = Robolectric.buildActivity(ConnectDeviceActivity.class,
                new Intent().putExtra("isBle", false)).setup().get();
        // The intent asked for isBle false, so bt_switch is what moves the screen from the address
        // form to the device list.
        activity.findViewById(R.id.bt_switch).performClick();
        ListView devices = activity.findViewById(R.id.lv_devices);
        assertEquals(1, devices.getCount());
        // performItemClick needs a row view, so row 0's view is built from the adapter with no
        // view to recycle.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.tip_ble_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(ParmUtil.isConnectBle);
        assertTrue(new ParmUtil().getBleState());
        // The Bluetooth state is saved as the string "1" under "ble_state".
        assertEquals("1", activity.getSharedPreferences(ParmUtil.SP_NAME, Context.MODE_PRIVATE).getString("ble_state", null));

        ParmUtil.bleOs.write("GETVF;".getBytes(StandardCharsets.US_ASCII));
        ParmUtil.bleOs.flush();
        waitFor(() -> !received.isEmpty());
        // GETVF; is answered with V50;F300; as a single reported message.
        assertEquals("V50;F300;", received.get(0));

        btMachine.dropLinks();
        // Once the link drops, the flag goes false and the Bluetooth stream is set to null.
        waitFor(() -> !ParmUtil.isConnectBle);
        assertNull(ParmUtil.bleOs);
        // ACL_DISCONNECTED tells this drop: BREAK; would be told as the Wi-Fi link's end.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(received.contains("BREAK;"));
    }
}
