/*
 * Builds a dialog with a title and one text field from a layout, masked as a password by default;
 * CustomEditTextIpDialog changes the input type through getEditText. The caller wires the two
 * buttons.
 */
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
 * Asks for a password. The sure and cancel listeners dismiss the dialog themselves.
 */
public class CustomEditTextPassDialog extends Dialog {
    private TextView tvTitle;
    private EditText etInput;

    public CustomEditTextPassDialog(Context context) {
        super(context, R.style.CustomDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_text);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        etInput = (EditText) findViewById(R.id.et_input);
        // The password variation hides the typed characters.
        etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Asks for the soft keyboard to be shown when the dialog window appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public EditText getEditText() {
        return etInput;
    }

    public void setOnSureListener(View.OnClickListener listener) {
        // Each call replaces the button's earlier listener.
        findViewById(R.id.bt_sure).setOnClickListener(listener);
    }

    public void setOnCanlceListener(View.OnClickListener listener) {
        findViewById(R.id.bt_dialog_cancel).setOnClickListener(listener);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overrides Dialog.setTitle so the text goes into the layout's title view, because
        // FEATURE_NO_TITLE hides the window title.
        tvTitle.setText(title);
    }
}
