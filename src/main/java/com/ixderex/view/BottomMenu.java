package com.ixderex.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ixderex.phonecut.R;

/**
 * Sheet at the bottom of the screen: take a photo (btn1) or pick one from the album (btn2).
 * It closes itself, then hands the clicked button to the caller's listener.
 */
public class BottomMenu extends Dialog {
    private View.OnClickListener clickListener;

    public BottomMenu(Activity context, View.OnClickListener clickListener) {
        super(context, R.style.CustomDialog);
        this.clickListener = clickListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bottom_menu);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        View.OnClickListener forward = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (BottomMenu.this.clickListener != null) {
                    BottomMenu.this.clickListener.onClick(v);
                }
            }
        };
        findViewById(R.id.btn1).setOnClickListener(forward);
        findViewById(R.id.btn2).setOnClickListener(forward);
        findViewById(R.id.btn_menu_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
