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
 * what 6, to the handler given last. When the link drops it clears the link state and posts
 * "BREAK;". One link is read at a time: a new listen closes the old one.
 */
public class ReceiverDevicesThread {
    private static final String TAG = "ReceiverDevicesThread";
    private static ReceiverDevicesThread instance;

    private Handler mHandler;           // 当前页面的Handler
    private InputStream mInputStream;   // 正在读取的连接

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

    /** Starts reading a newly connected link. */
    public void listen(final InputStream in) {
        InputStream old;
        synchronized (this) {
            old = mInputStream;
            if (old == in) {
                return;
            }
            mInputStream = in;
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

    private synchronized void post(InputStream in, String data) {
        // A replaced link says nothing more.
        if (in != mInputStream) {
            return;
        }
        deliver(in, data);
    }

    /**
     * The handler is chosen on the main thread: a screen sends its first command in onCreate and
     * gives its handler in onResume, in the same main-thread turn, so the reply must wait for it.
     * A link replaced by then says nothing more.
     */
    private void deliver(final InputStream in, final String data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Handler handler;
                synchronized (ReceiverDevicesThread.this) {
                    handler = in == mInputStream ? mHandler : null;
                }
                if (handler != null) {
                    Message message = new Message();
                    message.what = 6;
                    message.obj = data;
                    handler.sendMessage(message);
                }
            }
        });
    }

    private void linkDropped(InputStream in) {
        synchronized (this) {
            if (in != mInputStream) {
                return;
            }
            ParmUtil.isConnectWifi = false;
            ParmUtil.isConnectBle = false;
            ParmUtil.wifiOs = null;
            ParmUtil.bleOs = null;
            deliver(in, "BREAK;");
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
