/*
 * Drives the settings screens against the test API server through the helpers of AppTestBase. A
 * user is signed up and logged in, a screen is opened, and views are clicked. The tests then check
 * the Intent each click starts, the ACache entries the screen writes, the toasts it shows and what
 * the server kept.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.welravan.suipai.model.MessageNotifyModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.common.LoginActivity;
import com.welravan.suipai.ui.setting.AboutActivity;
import com.welravan.suipai.ui.setting.FeedbackActivity;
import com.welravan.suipai.ui.setting.MessageNotifyActivity;
import com.welravan.suipai.ui.setting.SettingActivity;
import com.welravan.suipai.ui.setting.UserRequestActivity;
import com.welravan.suipai.ui.social.BlockUserListActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Settings: its rows and links, logout, the notification switches, feedback and about. */
public class SettingsTest extends AppTestBase {

    @Test
    public void rowsOpenTheirScreensAndLogoutClearsTheUser() throws Exception {
        UserModel me = signUp("me");
        loggedIn(me);
        SettingActivity setting = open(SettingActivity.class, null);
        // rows and screens are parallel arrays: a click on rows[i] must start screens[i], so a new
        // row needs its screen at the same index.
        int[] rows = {R.id.account_info_rl, R.id.user_request_rl, R.id.block_user_rl, R.id.message_notify_rl,
                R.id.feed_back_rl, R.id.about_rl};
        Class<?>[] screens = {UserInfoActivity.class, UserRequestActivity.class, BlockUserListActivity.class,
                MessageNotifyActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            setting.findViewById(rows[i]).performClick();
            // Each click's Intent is read before the next click, so every assertion looks at the
            // row just clicked.
            Intent next = started(setting);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Only the account row (index 0) is checked for the "userId" extra. The default 0
            // makes a missing extra fail the comparison, unless the id is itself 0.
            if (i == 0) {
                assertEquals(me.getUserId(), next.getIntExtra("userId", 0));
            }
        }
        setting.findViewById(R.id.account_manager_rl).performClick();
        // While a user is logged in, the account manager row starts nothing, so
        // getNextStartedActivity stays null.
        assertNull("logged in: nothing to manage", shadowOf(setting).getNextStartedActivity());
        setting.findViewById(R.id.office_weibo_rl).performClick();
        Intent link = started(setting);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://social.example/official", link.getDataString());
        setting.findViewById(R.id.rate_rl).performClick();
        // The rate row is checked only for its action, not for its data.
        assertEquals(Intent.ACTION_VIEW, started(setting).getAction());

        // Logout must do four things: clear the cached user under cache_user_key, clear the
        // application's in-memory user, start login, and finish the settings screen.
        setting.findViewById(R.id.logout_rl).performClick();
        assertNull(app().getACache().getAsObject("cache_user_key"));
        assertNull(app().getUserModel());
        assertEquals(LoginActivity.class.getName(), started(setting).getComponent().getClassName());
        assertTrue(setting.isFinishing());

        // logged out: the rows of the signed-in user's lists lead to login
        SettingActivity anon = open(SettingActivity.class, null);
        // This second screen is opened after the logout above and has no user. Only these two rows
        // are tried, each click read in turn.
        for (int row : new int[] {R.id.user_request_rl, R.id.block_user_rl}) {
            anon.findViewById(row).performClick();
            assertEquals(LoginActivity.class.getName(), started(anon).getComponent().getClassName());
        }
    }

    @Test
    public void notificationSwitchesAreKept() {
        // No user is logged in here. The switch state is kept in ACache under
        // cache_message_notify_key, and a new screen reads it back.
        MessageNotifyActivity notify = open(MessageNotifyActivity.class, null);
        TextView sound = (TextView) notify.findViewById(R.id.tv_switch_sound);
        String close = notify.getString(R.string.message_switch_close);
        String open = notify.getString(R.string.message_switch_open);
        // The label names the action it offers, not the state. With sound on it reads the close
        // text, so after one click (sound off) it reads the open text.
        assertEquals("on by default", close, sound.getText().toString());
        sound.performClick();
        assertEquals(open, sound.getText().toString());
        // The click stores the model at once: sound is false and vibration keeps its default true.
        MessageNotifyModel kept = (MessageNotifyModel) app().getACache().getAsObject("cache_message_notify_key");
        assertFalse(kept.sound);
        assertTrue(kept.vibration);

        // A new screen reads the stored model, so sound shows the open label while vibration still
        // shows the close label.
        MessageNotifyActivity again = open(MessageNotifyActivity.class, null);
        assertEquals(open, ((TextView) again.findViewById(R.id.tv_switch_sound)).getText().toString());
        assertEquals(close, ((TextView) again.findViewById(R.id.tv_switch_vibration)).getText().toString());
    }

    @Test
    public void feedbackRefusesEmptyAndTheServerKeepsWhatIsSent() throws Exception {
        UserModel me = signUp("me");
        loggedIn(me);
        final FeedbackActivity feedback = open(FeedbackActivity.class, null);
        // An empty field is refused before sending. A toast shows, the screen stays open and the
        // server's feedback list stays empty.
        feedback.findViewById(R.id.btn_right).performClick();
        assertEquals(feedback.getString(R.string.empty_chat_content), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        assertEquals(Collections.emptyList(), server.feedback());

        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("很好用");
        feedback.findViewById(R.id.btn_right).performClick();
        // The reply comes back asynchronously, so the test waits for the screen to finish before
        // it reads the toast.
        waitUntil("the feedback sent", feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The server keeps each entry as the user id, a colon, a space and the text; a user with
        // id 7 gives "7: 很好用".
        assertEquals(Arrays.asList(me.getUserId() + ": 很好用"), server.feedback());
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        AboutActivity about = open(AboutActivity.class, null);
        // The label is a fixed prefix followed by the manifest's versionName, here 1.0.0.
        assertEquals("版本：1.0.0", ((TextView) about.findViewById(R.id.tv_version_name)).getText().toString());
    }
}
