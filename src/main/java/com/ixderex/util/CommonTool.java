package com.ixderex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixderex.phonecut.ConnectDeviceActivity;
import com.ixderex.phonecut.R;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonTool {
    private static final int MAX_LIST_SIZE = 20;
    private static final ExecutorService cmdExecutor = Executors.newSingleThreadExecutor();
    private final Activity mActivity;

    public CommonTool(Activity activity) {
        mActivity = activity;
    }

    /** A toast; from a worker thread it is posted to the main thread. */
    public void showText(final String text) {
        final Context app = mActivity.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Shows what went wrong with an app-server request (1020, 1022, 1023); other codes show nothing. */
    public void showServerError(int what) {
        switch (what) {
            case 1020:
                showText(mActivity.getString(R.string.response_timeout));
                break;
            case 1022:
                showText(mActivity.getString(R.string.error_networt));
                break;
            case 1023:
                showText(mActivity.getString(R.string.error_connt_server));
                break;
        }
    }

    public void hideInput() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = mActivity.getWindow().peekDecorView();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Writes an ASCII command to the machine on a background thread; nothing without a link. */
    public void sendCmd(final String cmd) {
        final OutputStream os = new ParmUtil().getBleState() ? ParmUtil.bleOs : ParmUtil.wifiOs;
        if (os == null) {
            return;
        }
        cmdExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    os.write(cmd.getBytes(StandardCharsets.US_ASCII));
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Opens the connect screen; the calling screen hands its Handler to the link again when it resumes. */
    public void showConnDeviceDialog(boolean isBle) {
        Intent intent = new Intent(mActivity, ConnectDeviceActivity.class);
        intent.putExtra("isBle", isBle);
        mActivity.startActivity(intent);
    }

    /** A new list with the newest entries only (the oldest, at the front, are dropped). */
    public List<String> removeListLast(List<String> list) {
        return new ArrayList<String>(list.subList(Math.max(0, list.size() - MAX_LIST_SIZE), list.size()));
    }
}
