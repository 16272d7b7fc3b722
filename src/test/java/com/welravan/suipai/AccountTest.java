/*
 * Drives LoginActivity and RegActivity by typing into their EditTexts and clicking buttons. Each
 * test checks the field errors or toasts for bad input, and that no dialog opens while input is
 * invalid. It then checks the server's refusal through refused, and on success the next screen and
 * the user cached under cache_user_key, through kept. Each test first signs up a name so that the
 * wrong-password and taken-name cases have an existing account to hit.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.common.RegActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and sign up: the input checks, the server's refusals, and the user kept on success. */
public class AccountTest extends AppTestBase {

    @Test
    public void loginChecksInputAndKeepsTheUser() throws Exception {
        // bob exists before the login screen opens; his id is later compared with the cached
        // user's.
        UserModel bob = signUp("bob");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.reg_btn).performClick();
        assertEquals(RegActivity.class.getName(), started(login).getComponent().getClassName());

        EditText name = (EditText) login.findViewById(R.id.mobile_num_et);
        EditText pwd = (EditText) login.findViewById(R.id.pwd_et);
        // A one-character name, and later a one-character password, must each set an error on its
        // field without sending anything.
        name.setText("b");
        login.findViewById(R.id.login_btn).performClick();
        assertNotNull(name.getError());
        name.setText("bob");
        pwd.setText("s");
        login.findViewById(R.id.login_btn).performClick();
        assertNotNull(pwd.getError());
        // No dialog means no request went out, since a send shows a progress dialog, as refused
        // asserts.
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        pwd.setText("wrong");
        refused(login, R.id.login_btn, "密码错误");

        pwd.setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        // Success is detected by the login screen finishing itself.
        waitUntil("the login", login::isFinishing);
        assertEquals(IndexActivity.class.getName(), started(login).getComponent().getClassName());
        assertEquals(login.getString(R.string.login_suc), ShadowToast.getTextOfLatestToast());
        UserModel kept = kept(bob.getUserId(), "bob");
        // the kept session is the one the server now accepts
        api("ApiTopic.getList", "uid", kept.getUserId(), "sign", kept.getSign());
    }

    @Test
    public void signUpChecksInputRefusesTakenNameAndKeepsTheUser() throws Exception {
        signUp("carol");
        RegActivity reg = open(RegActivity.class, null);
        int[] fields = {R.id.mail_et, R.id.nick_et, R.id.pwd_et, R.id.cfm_pwd_et};
        // Each row holds the four field values and the toast they should produce; each row fixes
        // the previous row's fault, so every check is reached in turn.
        Object[][] checks = {
                {"not-a-mail", "", "", "", R.string.invalid_email},
                {"dan@example.com", "", "", "", R.string.nick_name_cannot_empty},
                {"dan@example.com", "carol", "s", "", R.string.pwd_length_error},
                {"dan@example.com", "carol", "secret", "secreT", R.string.verify_pwd_error}};
        for (Object[] check : checks) {
            for (int i = 0; i < fields.length; i++) {
                ((EditText) reg.findViewById(fields[i])).setText((String) check[i]);
            }
            reg.findViewById(R.id.reg_btn).performClick();
            // Only the latest toast text is compared, not which field caused it.
            assertEquals(reg.getString((Integer) check[4]), ShadowToast.getTextOfLatestToast());
        }
        assertNull("nothing sent", ShadowDialog.getLatestDialog());

        ((EditText) reg.findViewById(R.id.cfm_pwd_et)).setText("secret");
        refused(reg, R.id.reg_btn, "用户名已被注册");

        ((EditText) reg.findViewById(R.id.nick_et)).setText("dan");
        reg.findViewById(R.id.reg_btn).performClick();
        waitUntil("the sign-up", reg::isFinishing);
        assertEquals(IndexActivity.class.getName(), started(reg).getComponent().getClassName());
        assertEquals(reg.getString(R.string.reg_suc), ShadowToast.getTextOfLatestToast());
        // dan is expected to get id 2, after carol.
        UserModel kept = kept(2, "dan");
        api("ApiTopic.getList", "uid", kept.getUserId(), "sign", kept.getSign());
        // The new account's mail and password go straight to the login API as well.
        api("ApiAccount.login", "name", "dan@example.com", "pwd", "secret");
    }

    /** Sends, waits for the reply, and checks the refusal is shown and nobody is kept. */
    private static void refused(Activity screen, int button, String message) throws Exception {
        screen.findViewById(button).performClick();
        // The latest dialog is the progress dialog of the request; the test waits until it closes.
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitUntil("the refusal", () -> !progress.isShowing());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // No activity was started, so the screen stays open after a refusal.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Neither the cache nor the application may hold a user after a refusal.
        assertNull(app().getACache().getAsObject("cache_user_key"));
        assertNull(app().getUserModel());
    }

    /** The user in the cache, the same as the application's. */
    private static UserModel kept(int uid, String name) {
        UserModel kept = (UserModel) app().getACache().getAsObject("cache_user_key");
        assertEquals(uid, kept.getUserId());
        assertEquals(name, kept.getUserName());
        // The session sign in the cache must equal the one the application holds.
        assertEquals(kept.getSign(), app().getUserModel().getSign());
        return kept;
    }
}
