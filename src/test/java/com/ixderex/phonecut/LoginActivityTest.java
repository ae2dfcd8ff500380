/*
 * Robolectric tests cover login and password change against a stub app server started anew for
 * each test. The login helper builds a fresh LoginActivity, fills in the account and password and
 * clicks; changePass fills in the old password and the new one twice and saves. A success shows as
 * the screen finishing and ClassifyActivity starting, and a refusal as an error toast with no
 * activity started. The second test shows that a changed password holds for later logins in the
 * same test: the old one is refused and the new one accepted.
 */
package com.ixderex.phonecut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import com.ixderex.util.ParmUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phonecut.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Shared test state is reset before the server starts, so that nothing saved by an earlier
        // test carries over.
        TestHosts.reset();
        server = TestHosts.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns straight after the click; the answer arrives asynchronously, so callers wait for a
     * toast or for finishing.
     */
    private LoginActivity login(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        return activity;
    }

    @Test
    public void wrongPasswordIsRefusedAndRightOneOpensClassify() {
        LoginActivity refused = login("demo", "wrong");
        // Waits for any toast to appear, then checks that it is the login error.
        TestHosts.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(refused.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());

        LoginActivity accepted = login("demo", "demo");
        TestHosts.waitFor(accepted::isFinishing);
        assertEquals(ClassifyActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        // The token saved under "token" must equal what ParmUtil reads back, and the product type
        // must be 100 after login.
        String token = accepted.getSharedPreferences(ParmUtil.SP_NAME, Context.MODE_PRIVATE).getString("token", null);
        assertEquals(new ParmUtil().getToken(), token);
        assertEquals(100, new ParmUtil().getTypeProduct());
    }

    /**
     * The new password is typed twice alike, so only the old password decides whether the change
     * is refused.
     */
    private ChangePassActivity changePass(String oldPass, String newPass) {
        ChangePassActivity activity = Robolectric.buildActivity(ChangePassActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_old_pass)).setText(oldPass);
        ((EditText) activity.findViewById(R.id.et_new_pass)).setText(newPass);
        ((EditText) activity.findViewById(R.id.et_new_pass_again)).setText(newPass);
        activity.findViewById(R.id.bt_save).performClick();
        return activity;
    }

    @Test
    public void changedPasswordIsTheOneLoginTakes() throws Exception {
        // The change is made while signed in; a wrong old password is refused and leaves the
        // screen open.
        TestHosts.signIn();
        ChangePassActivity refused = changePass("wrong", "secret");
        TestHosts.waitForToast(refused, R.string.error_incorrect_pass);
        assertFalse(refused.isFinishing());

        ChangePassActivity changed = changePass("demo", "secret");
        TestHosts.waitForToast(changed, R.string.tip_successful_operation);
        assertTrue(changed.isFinishing());

        // After the change, the old password is refused and nothing is started.
        LoginActivity old = login("demo", "demo");
        TestHosts.waitForToast(old, R.string.error_login);
        assertNull(shadowOf(old).getNextStartedActivity());
        LoginActivity accepted = login("demo", "secret");
        TestHosts.waitFor(accepted::isFinishing);
        assertEquals(ClassifyActivity.class.getName(), shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
    }
}
