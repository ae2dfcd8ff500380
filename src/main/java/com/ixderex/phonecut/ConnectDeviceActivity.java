/*
 * Connects the phone to the cutting machine over Wi-Fi TCP or Bluetooth RFCOMM and closes once a
 * link is up. Each connect runs on a new thread. On success that thread stores the output stream
 * and the connected flag in ParmUtil and gives the input stream to ReceiverDevicesThread.
 * connectSucceeded then saves the link kind on the UI thread and finishes. isConnecting blocks
 * further taps from the start of an attempt until it fails.
 */
package com.ixderex.phonecut;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.thread.ReceiverDevicesThread;
import com.ixderex.util.CommonTool;
import com.ixderex.util.ParmUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connect screen for the cutting machine, shown as a dialog by CommonTool.showConnDeviceDialog.
 * Wi-Fi asks for "host:port", Bluetooth lists the paired devices; a button switches between them.
 * On success it sets the link in ParmUtil, saves which kind is used, hands its input to
 * ReceiverDevicesThread and closes, so the calling screen resumes and gives the thread its Handler.
 */
public class ConnectDeviceActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "ConnectDevice";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private CommonTool getComm;                     // 公共工具
    private ParmUtil getParam = new ParmUtil();     // 公共参数工具
    private boolean isConnecting = false;           // 正在连接

    private EditText et_address;
    private Button bt_connect, bt_switch;
    private ListView lv_devices;
    /**
     * deviceList holds the devices in the same order as the names shown, so a row's position picks
     * its device.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>(); // 已配对设备

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device);
        getComm = new CommonTool(this);
        et_address = findViewById(R.id.et_address);
        bt_connect = findViewById(R.id.bt_connect);
        lv_devices = findViewById(R.id.lv_devices);
        bt_switch = findViewById(R.id.bt_switch);
        bt_connect.setOnClickListener(this);
        bt_switch.setOnClickListener(this);
        // The caller's "isBle" extra picks the first view; without it, Wi-Fi is shown.
        showLink(getIntent().getBooleanExtra("isBle", false));
    }

    private void showLink(boolean isBle) {
        et_address.setVisibility(isBle ? View.GONE : View.VISIBLE);
        bt_connect.setVisibility(isBle ? View.GONE : View.VISIBLE);
        lv_devices.setVisibility(isBle ? View.VISIBLE : View.GONE);
        bt_switch.setText(isBle ? R.string.use_wifi : R.string.use_bluetooth);
        if (isBle) {
            initDeviceList();
        } else {
            // The Wi-Fi field starts with the address held in ParmUtil, which a Wi-Fi success
            // updates.
            et_address.setText(getParam.getWifiAddr());
        }
    }

    @Override
    public void onClick(View v) {
        if (isConnecting) {
            return;
        }
        if (v.getId() == R.id.bt_connect) {
            connectWifi(et_address.getText().toString().trim());
        } else if (v.getId() == R.id.bt_switch) {
            // The switch flips to the other kind. A visible device list means Bluetooth is
            // showing, so a tap turns to Wi-Fi.
            showLink(lv_devices.getVisibility() != View.VISIBLE);
        }
    }

    /** Opens a TCP socket to "host:port" off the UI thread. */
    private void connectWifi(final String address) {
        // The last colon splits the host from the port, and split > 0 requires a non-empty host.
        // "box:9100" gives host "box" and port 9100, while ":9100", "box" or "box:x" leave the
        // port at -1.
        int split = address.lastIndexOf(':');
        int port = -1;
        if (split > 0) {
            try {
                port = Integer.parseInt(address.substring(split + 1));
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        // A port outside 1 to 65535 fails at once on the UI thread. No thread is started and
        // isConnecting stays false.
        if (port < 1 || port > 65535) {
            getComm.showText(getString(R.string.tip_connect_failed));
            return;
        }
        final String host = address.substring(0, split);
        final int machinePort = port;
        isConnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    // The connect waits at most 3000 ms. No-delay makes small commands go out at
                    // once instead of being held for batching.
                    socket.connect(new InetSocketAddress(host, machinePort), 3000);
                    socket.setTcpNoDelay(true);
                    // The stream and the flag are stored before the input goes to the listener and
                    // before success is reported, so the calling screen finds the link ready when
                    // it resumes.
                    ParmUtil.wifiOs = socket.getOutputStream();
                    ParmUtil.isConnectWifi = true;
                    ReceiverDevicesThread.getInstance().listen(socket.getInputStream(), false);
                    connectSucceeded(address, getString(R.string.tip_successful_operation));
                } catch (IOException e) {
                    Log.e(TAG, "wifi connect: " + e.getMessage());
                    // The socket is closed before the failure is reported.
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                    connectFailed();
                }
            }
        }).start();
    }

    /** Lists the paired devices; a tap connects. */
    private void initDeviceList() {
        deviceList.clear();
        List<String> names = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // With no adapter or no bonded set, the list simply stays empty. A SecurityException
            // is logged and also leaves it empty.
            if (adapter != null && adapter.getBondedDevices() != null) {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    String name = device.getName();
                    deviceList.add(device);
                    // A device with no name shows only its address; otherwise the name and the
                    // address appear on two lines.
                    names.add(name != null ? name + "\n" + device.getAddress() : device.getAddress());
                }
            }
        } catch (SecurityException e) {
            // 没有蓝牙权限
            Log.e(TAG, "bonded devices: " + e.getMessage());
        }
        // An empty list gives a message but still sets the adapter, so the view shows no rows.
        if (deviceList.isEmpty()) {
            getComm.showText(getString(R.string.tip_match_devices_failed));
        }
        lv_devices.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap while a connect is running is ignored, because onClick's guard doesn't
                // cover list rows.
                if (!isConnecting) {
                    connectBle(deviceList.get(position));
                }
            }
        });
    }

    /** Opens an RFCOMM socket (serial port UUID) off the UI thread. */
    private void connectBle(final BluetoothDevice device) {
        isConnecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // socket stays null if creating it throws, so close is only tried on a socket that
                // was made.
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    ParmUtil.bleOs = socket.getOutputStream();
                    ParmUtil.isConnectBle = true;
                    ReceiverDevicesThread.getInstance().listen(socket.getInputStream(), true);
                    // A null address tells connectSucceeded that this was Bluetooth.
                    connectSucceeded(null, getString(R.string.tip_ble_connected));
                } catch (IOException | SecurityException e) {
                    Log.e(TAG, "ble connect: " + e.getMessage());
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    connectFailed();
                }
            }
        }).start();
    }

    /** Saves the link kind and the Wi-Fi address (null for Bluetooth), tells the user and closes. */
    private void connectSucceeded(final String address, final String tip) {
        // Both outcomes come from worker threads, so they move to the UI thread before touching
        // views, preferences or finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Bluetooth is saved as "ble_state" "1" and Wi-Fi as "0". Only a Wi-Fi success
                // overwrites the saved address, with the trimmed text the user typed.
                getParam.setBleState(address == null);
                getParam.setSharedPreferences(ConnectDeviceActivity.this, "ble_state", address == null ? "1" : "0");
                if (address != null) {
                    getParam.setWifiAddr(address);
                    getParam.setSharedPreferences(ConnectDeviceActivity.this, "wifi_addr", address);
                }
                getComm.showText(tip);
                finish();
            }
        });
    }

    private void connectFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag here lets the user try again. On success it stays set because
                // the screen closes.
                isConnecting = false;
                getComm.showText(getString(R.string.tip_connect_failed));
            }
        });
    }
}
