/*
 * The launch screen: it marks the app as started normally, loads the saved settings and the
 * language, then opens ClassifyActivity when a token is stored or LoginActivity otherwise, and
 * finishes itself.
 */
package com.ixderex.phonecut;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ixderex.util.AppStatusManager;
import com.ixderex.util.ParmUtil;

/** The launcher: loads the saved settings, then opens the main screen when signed in, else the login. */
public class SplashActivity extends AppCompatActivity {
    private ParmUtil getParam = new ParmUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Setting 1 here is what lets other screens tell a normal start from a restored process,
        // which still sees -1.
        AppStatusManager.getInstance().setAppStatus(1);
        getParam.loadSharedPreferences(this);
        getParam.initLanguageState(this);
        String token = getParam.getToken();
        // A null token or "0" counts as signed out.
        if (token != null && !token.equals("0")) {
            startActivity(new Intent(this, ClassifyActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }
}
