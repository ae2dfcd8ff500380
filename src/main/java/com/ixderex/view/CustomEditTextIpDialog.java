package com.ixderex.view;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderex.phonecut.R;

/**
 * Asks for an address (an IP, or host:port). The sure and cancel listeners dismiss the
 * dialog themselves.
 */
public class CustomEditTextIpDialog extends Dialog {
    private TextView tvTitle;
    private EditText etInput;

    public CustomEditTextIpDialog(Context context) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_text);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        etInput = (EditText) findViewById(R.id.et_input);
        // plain text: a host name and a port have to fit too
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public EditText getEditText() {
        return etInput;
    }

    public void setOnSureListener(View.OnClickListener listener) {
        findViewById(R.id.bt_sure).setOnClickListener(listener);
    }

    public void setOnCanlceListener(View.OnClickListener listener) {
        findViewById(R.id.bt_dialog_cancel).setOnClickListener(listener);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }
}
