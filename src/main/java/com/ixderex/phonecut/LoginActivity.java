/*
 * Logs the user in with account and password. On a code 100 reply it stores the returned session
 * and account settings in ParmUtil and in preferences, then opens ClassifyActivity. The button
 * checks both fields, shows a loading dialog and sends the request, and handleLogin reads the JSON
 * reply that the handler passes to onReply. Failures only show a message and leave the screen
 * open.
 */
package com.ixderex.phonecut;

import android.content.Intent;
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

public class LoginActivity extends AppCompatActivity implements ServerReplyHandler.OnReplyListener {
    private ParmUtil getParam = new ParmUtil();
    private ServerDataRequestUtil getNewOrder = new ServerDataRequestUtil();
    private CommonTool getComm;
    private EditText etAccount, etPassword;
    private ServerReplyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getComm = new CommonTool(this);
        mHandler = new ServerReplyHandler(this, 1000);
        etAccount = findViewById(R.id.et_account);
        etPassword = findViewById(R.id.et_password);
        // The last saved user, if there is one, goes back into the account field. The password
        // always starts empty.
        if (getParam.getUser() != null) {
            etAccount.setText(getParam.getUser());
        }
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed, but the password is sent exactly as typed.
                String account = etAccount.getText().toString().trim();
                String password = etPassword.getText().toString();
                if (account.length() == 0 || password.length() == 0) {
                    getComm.showText(getString(R.string.tip_input_empty));
                    return;
                }
                mHandler.showLoading(getString(R.string.tip_resource_loading) + "...", false);
                getNewOrder.login(mHandler, account, password);
            }
        });
    }

    @Override
    public void onReply(String backData) {
        handleLogin(backData);
    }

    private void handleLogin(String backData) {
        try {
            JSONObject back = new JSONObject(backData);
            // Any code other than 100 counts as a login error. A reply that isn't JSON, or that
            // lacks a field read below, goes to the catch instead.
            if (back.getInt("code") != 100) {
                getComm.showText(getString(R.string.error_login));
                return;
            }
            JSONObject data = back.getJSONObject("data");
            // Fields are set in memory one by one. If a later key such as "allNum" is missing,
            // user and token have already changed, though nothing has been saved yet.
            getParam.setUser(data.getString("user"));
            getParam.setToken(data.getString("token"));
            getParam.setUsable(data.getString("money"));
            getParam.setAllNum(data.getString("allNum"));
            getParam.setUseVersionState(data.getInt("useVersion") == 1);
            getParam.setTypeProduct(data.getInt("typeProduct"));
            getParam.setAutoState(data.getInt("auto") == 1);
            // Preferences are written only after every field has been read. Flags are stored as
            // "1" or "0", and the product type as its number in text.
            getParam.setSharedPreferences(this, "user", getParam.getUser());
            getParam.setSharedPreferences(this, "token", getParam.getToken());
            getParam.setSharedPreferences(this, "usable", getParam.getUsable());
            getParam.setSharedPreferences(this, "all_num", getParam.getAllNum());
            getParam.setSharedPreferences(this, "use_version", getParam.getUseVersionState() ? "1" : "0");
            getParam.setSharedPreferences(this, "type_product", String.valueOf(getParam.getTypeProduct()));
            getParam.setSharedPreferences(this, "auto_state", getParam.getAutoState() ? "1" : "0");
            startActivity(new Intent(this, ClassifyActivity.class));
            // The login screen closes, so going back from the main screen doesn't return here.
            finish();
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
