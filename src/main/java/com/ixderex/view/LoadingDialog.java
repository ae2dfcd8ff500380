package com.ixderex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixderex.phonecut.R;

public class LoadingDialog {

    /**
     * A spinner with a message. The dialog is returned unshown; callers show it and dismiss it,
     * also from worker threads (Dialog.dismiss posts itself to the UI thread).
     */
    public static Dialog getLoadingDialog(Context context, String message, boolean cancelable) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_loading_msg);
        if (message == null || message.isEmpty()) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setText(message);
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
