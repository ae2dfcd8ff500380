package com.ixderex.view;

import android.content.Context;
import android.text.InputType;

/**
 * Asks for a printer's IP: the password dialog with plain text input.
 */
public class CustomEditTextIpDialog extends CustomEditTextPassDialog {
    public CustomEditTextIpDialog(Context context) {
        super(context);
        getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }
}
