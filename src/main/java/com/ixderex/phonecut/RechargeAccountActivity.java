package com.ixderex.phonecut;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.CommonTool;
import com.ixderex.util.ParmUtil;

/**
 * Stands in for the payment service, which is not rebuilt: it shows the account's usable count as the Me tab
 * does, and its buy button is answered unpaid, so the credits stay as they are.
 */
public class RechargeAccountActivity extends AppCompatActivity {
    private ParmUtil getParam = new ParmUtil();
    private CommonTool getComm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        getComm = new CommonTool(this);
        TextView tv_usable = findViewById(R.id.tv_usable);
        if (getParam.getUseVersionState()) {
            tv_usable.setText(getString(R.string.usable) + getParam.getUsable() + getString(R.string.show_state46));
        } else {
            tv_usable.setText(getString(R.string.usable) + getParam.getUsable() + getString(R.string.show_state45));
        }
        findViewById(R.id.layout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getComm.showText(getString(R.string.tip_not_paid));
            }
        });
    }
}
