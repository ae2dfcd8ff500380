/*
 * Builds a two-button dialog from a layout and passes each button's click to one listener set
 * through a chainable setter. Neither button dismisses the dialog, so the listener has to close
 * it, and a click before a listener is set does nothing.
 */
package com.ixderex.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ixderex.phonecut.R;

/**
 * Asked when the model has an edited cut file: edit it again (positive) or go back to the
 * original (negative).
 */
public class CustomModifiedDialog extends Dialog {
    private OnClickBottomListener onClickBottomListener;

    public CustomModifiedDialog(Context context) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_modified);
        // Edit again calls onPositiveClick.
        findViewById(R.id.bt_edit_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
            }
        });
        // Restore calls onNegtiveClick.
        findViewById(R.id.bt_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegtiveClick();
                }
            }
        });
    }

    public CustomModifiedDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    public interface OnClickBottomListener {
        // edit again
        void onPositiveClick();

        // restore the original
        void onNegtiveClick();
    }
}
