/*
 * Asks the server to change the account password after checking the three fields on the phone, and
 * reads the JSON reply that the ServerReplyHandler passes to onReply. The save button checks that
 * no field is empty and that both new entries match. It then shows a loading dialog and sends
 * user, token, old and new password. The reply's code picks the message, and only a success closes
 * the screen.
 */
package com.ixderex.phonecut;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.CommonTool;
import com.ixderex.util.ParmUtil;
import com.ixderex.util.ServerDataRequestUtil;
import com.ixderex.util.ServerReplyHandler;

import org.json.JSONException;
import org.json.JSONObject;

/** Changes the account's password on the server: the old one, then the new one twice. */
public class ChangePassActivity extends AppCompatActivity implements ServerReplyHandler.OnReplyListener {
    private ParmUtil getParam = new ParmUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private CommonTool getComm;
    private EditText etOldPass, etNewPass, etNewPassAgain;
    private ServerReplyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        getComm = new CommonTool(this);
        mHandler = new ServerReplyHandler(this, 1003);
        etOldPass = findViewById(R.id.et_old_pass);
        etNewPass = findViewById(R.id.et_new_pass);
        etNewPassAgain = findViewById(R.id.et_new_pass_again);
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPass = etOldPass.getText().toString();
                String newPass = etNewPass.getText().toString();
                String newPassAgain = etNewPassAgain.getText().toString();
                // The fields are compared as typed, not trimmed, so a space counts as a character.
                // Any empty field stops the click before a request is sent.
                if (oldPass.length() == 0 || newPass.length() == 0 || newPassAgain.length() == 0) {
                    getComm.showText(getString(R.string.tip_input_empty));
                    return;
                }
                // Only the two new entries are compared here. The old password is checked by the
                // server, which answers 101 when it is wrong.
                if (!newPass.equals(newPassAgain)) {
                    getComm.showText(getString(R.string.tip_pass_differ));
                    return;
                }
                mHandler.showLoading(getString(R.string.tip_resource_loading) + "...", false);
                getNewOrder.changePass(mHandler, getParam.getUser(), getParam.getToken(), oldPass, newPass);
            }
        });
    }

    @Override
    public void onReply(String backData) {
        handleChangePass(backData);
    }

    private void handleChangePass(String backData) {
        try {
            JSONObject back = new JSONObject(backData);
            // Code 100 shows success and closes the screen. Codes 101 and 107 show a message and
            // keep the fields for another try. Any other code shows nothing. A reply that isn't
            // JSON or has no int "code" goes to the catch.
            switch (back.getInt("code")) {
                case 100:
                    getComm.showText(getString(R.string.tip_successful_operation));
                    finish();
                    break;
                case 101:
                    getComm.showText(getString(R.string.error_incorrect_pass));
                    break;
                case 107:
                    getComm.showText(getString(R.string.login_info_expired));
                    break;
            }
        } catch (JSONException e) {
            getComm.showText(getString(R.string.error_connt_server));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.release();
    }
}
