package com.ixderex.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.ixderex.view.LoadingDialog;

import java.lang.ref.WeakReference;

/**
 * Takes a screen's app-server replies on the main thread: closes the loading dialog it showed, hands the
 * reply posted with the screen's code to the screen, and tells a failed request (1020, 1022, 1023). The
 * screen is held weakly, so a reply that comes after it is gone is dropped.
 */
public class ServerReplyHandler extends Handler {
    /** What the screen does with the reply text. */
    public interface OnReplyListener {
        void onReply(String backData);
    }

    private final WeakReference<Activity> mWeakReference;
    private final int replyWhat;
    private Dialog proDialog;

    public <T extends Activity & OnReplyListener> ServerReplyHandler(T activity, int replyWhat) {
        mWeakReference = new WeakReference<Activity>(activity);
        this.replyWhat = replyWhat;
    }

    /** Shows the loading dialog that the next reply closes. */
    public void showLoading(String message, boolean cancelable) {
        proDialog = LoadingDialog.getLoadingDialog(mWeakReference.get(), message, cancelable);
        proDialog.show();
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = mWeakReference.get();
        if (activity == null) {
            return;
        }
        dismissLoading();
        if (msg.what == replyWhat) {
            ((OnReplyListener) activity).onReply((String) msg.obj);
        } else {
            new CommonTool(activity).showServerError(msg.what);
        }
    }

    /** For the screen's onDestroy: drops the replies still queued and closes the dialog. */
    public void release() {
        removeCallbacksAndMessages(null);
        dismissLoading();
    }

    private void dismissLoading() {
        if (proDialog != null && proDialog.isShowing()) {
            proDialog.dismiss();
        }
    }
}
