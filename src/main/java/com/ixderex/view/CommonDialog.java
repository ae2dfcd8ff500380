/*
 * Builds a two-button question dialog from a layout, keeps its title and message views, and passes
 * both button clicks to one listener. The setters return the dialog so calls can be chained.
 * Neither button dismisses the dialog, so the listener has to do it.
 */
package com.ixderex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixderex.phonecut.R;

/**
 * Question dialog with a title, a message and two buttons.
 * Note the names: the OK button calls onNegtiveClick, the cancel button onPositiveClick.
 */
public class CommonDialog extends Dialog {
    private TextView tvTitle;
    private TextView tvMessage;
    private OnClickBottomListener onClickBottomListener;

    public CommonDialog(Context context) {
        super(context, R.style.CustomDialog);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvMessage = (TextView) findViewById(R.id.tv_dialog_message);
        Button btOk = (Button) findViewById(R.id.bt_dialog_ok);
        Button btCancel = (Button) findViewById(R.id.bt_dialog_cancel);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before a listener is set does nothing.
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
    }

    public CommonDialog setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    /**
     * This takes a String, so it overloads Dialog.setTitle(CharSequence) rather than replacing it;
     * a call with a CharSequence goes to the window title, which FEATURE_NO_TITLE hides.
     */
    public CommonDialog setTitle(String title) {
        tvTitle.setText(title);
        // A null or empty title hides the view so it leaves no gap; setMessage has no such check.
        tvTitle.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        // cancel button
        void onPositiveClick();

        // OK button
        void onNegtiveClick();
    }
}
