package com.ixderex.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixderex.util.ParmUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the machine link (Wi-Fi or Bluetooth) and posts every chunk it reads, as one String with
 * what 6, to the handler given last. When the Wi-Fi link drops it clears the Wi-Fi state and posts
 * "BREAK;"; when the Bluetooth link drops it clears the Bluetooth state alone, as the screens tell
 * that drop by ACL_DISCONNECTED. One link is read at a time: a new listen closes the old one.
 */
public class ReceiverDevicesThread {
    private static final String TAG = "ReceiverDevicesThread";
    private static ReceiverDevicesThread instance;

    private Handler mHandler;           // 当前页面的Handler
    private InputStream mInputStream;   // 正在读取的连接
    private boolean mIsBle;             // 正在读取的是蓝牙连接

    private ReceiverDevicesThread() {
    }

    public static synchronized ReceiverDevicesThread getInstance() {
        if (instance == null) {
            instance = new ReceiverDevicesThread();
        }
        return instance;
    }

    public synchronized void setHandler(Handler handler) {
        mHandler = handler;
    }

    /** Starts reading a newly connected link, Bluetooth when isBle. */
    public void listen(final InputStream in, boolean isBle) {
        InputStream old;
        synchronized (this) {
            old = mInputStream;
            if (old == in) {
                return;
            }
            mInputStream = in;
            mIsBle = isBle;
        }
        if (old != null) {
            closeQuietly(old);
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLink(in);
            }
        }, TAG);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLink(InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            int len;
            while ((len = in.read(buffer)) != -1) {
                if (len > 0) {
                    post(in, new String(buffer, 0, len, StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "link read: " + e.getMessage());
        }
        linkDropped(in);
    }

    private void post(InputStream in, String data) {
        synchronized (this) {
            // A replaced link says nothing more.
            if (in != mInputStream) {
                return;
            }
        }
        deliver(data);
    }

    /**
     * The handler is picked on the main thread, so a reply to a command sent from onCreate goes to
     * that screen once its onResume has run, not to the screen before it.
     */
    private void deliver(final String data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ReceiverDevicesThread.this) {
                    if (mHandler != null) {
                        Message message = new Message();
                        message.what = 6;
                        message.obj = data;
                        mHandler.sendMessage(message);
                    }
                }
            }
        });
    }

    private void linkDropped(InputStream in) {
        boolean isBle;
        synchronized (this) {
            if (in != mInputStream) {
                return;
            }
            mInputStream = null;
            isBle = mIsBle;
            if (isBle) {
                ParmUtil.isConnectBle = false;
                ParmUtil.bleOs = null;
            } else {
                ParmUtil.isConnectWifi = false;
                ParmUtil.wifiOs = null;
            }
        }
        if (!isBle) {
            deliver("BREAK;");
        }
        closeQuietly(in);
    }

    private void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e.getMessage());
        }
    }
}
