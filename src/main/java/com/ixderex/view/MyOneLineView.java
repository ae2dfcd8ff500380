package com.ixderex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixderex.phonecut.R;

/**
 * One row of a settings list: icon, text, a text on the right and an arrow.
 */
public class MyOneLineView extends LinearLayout {
    private ImageView ivIcon;
    private TextView tvText;
    private TextView tvRight;
    private ImageView ivArrow;

    public MyOneLineView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_one_line, this, true);
        ivIcon = (ImageView) findViewById(R.id.iv_line_icon);
        tvText = (TextView) findViewById(R.id.tv_line_text);
        tvRight = (TextView) findViewById(R.id.tv_line_right);
        ivArrow = (ImageView) findViewById(R.id.iv_line_arrow);
    }

    public MyOneLineView initMine(int iconRes, String text, String rightText, boolean showArrow) {
        ivIcon.setImageResource(iconRes);
        tvText.setText(text);
        tvRight.setText(rightText);
        ivArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The tag is stored on this row, so onRootClick gets a view whose getTag() is that Integer.
     */
    public MyOneLineView setOnRootClickListener(final OnRootClickListener onRootClickListener, int tag) {
        setTag(tag);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRootClickListener.onRootClick(v);
            }
        });
        return this;
    }

    public interface OnRootClickListener {
        void onRootClick(View v);
    }
}
