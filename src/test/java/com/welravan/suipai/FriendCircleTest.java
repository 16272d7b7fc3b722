/*
 * Tests the all-users grid shown to the logged-in user. The first test checks that the grid lists
 * everyone except that user, that each sex filter narrows the list or shows the empty text, that a
 * girl's name is drawn in pink, and that tapping a cell opens that user's profile with their id.
 * The second test signs up more users than one page holds. It checks that switching back to
 * everyone after a filter loads the first page again and turns pull-up paging back on.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.ui.timeline.FriendCircleActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The all-users grid (FriendCircleActivity, FriendCircleAdapter) and its sex filter. */
public class FriendCircleTest extends AppTestBase {

    @Test
    public void gridListsUsersFiltersBySexAndOpensProfile() throws Exception {
        UserModel amy = signUp("amy");
        // Only `amy`'s sex is changed. `ben` keeps what sign-up gives him, which the boys filter
        // below does not match.
        api("ApiAccount.changeSex", "uid", amy.getUserId(), "sign", amy.getSign(), "sex", 2);
        signUp("ben");
        loggedIn(signUp("mia"));
        final Activity a = open(FriendCircleActivity.class, null);
        final GridView grid = ((PullToRefreshGridView) a.findViewById(R.id.gv_pull)).getRefreshableView();
        // 2 is `amy` plus `ben`; the logged-in `mia` is not counted.
        waitUntil("everyone but me", () -> grid.getAdapter().getCount() == 2);

        filter(a, "只看男生");
        // The empty view's second child holds its message text.
        final TextView empty = (TextView) ((ViewGroup) a.findViewById(R.id.ll_empty_view)).getChildAt(1);
        waitUntil("no boys", () -> "暂无好友".equals(empty.getText().toString()));
        // Checked after the wait, because the wait returns on the text alone.
        assertEquals(0, grid.getAdapter().getCount());

        filter(a, "只看女生");
        waitUntil("the girls", () -> grid.getAdapter().getCount() == 1);
        TextView name = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.name_tv);
        assertEquals("amy", name.getText().toString());
        assertEquals(a.getResources().getColor(R.color.pt_pink), name.getCurrentTextColor());

        // The GridView has no header rows, so position 0 is `amy` directly; a null view is enough
        // for the click listener.
        grid.performItemClick(null, 0, 0);
        Intent next = started(a);
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(amy.getUserId(), next.getIntExtra("userId", 0));
    }

    @Test
    public void everyoneAgainAfterAFilterPagesAgain() throws Exception {
        // 31 users, plus `amy` (`mia` is excluded), gives 32 entries, more than a 30-cell page, so
        // pull-up stays on after the first load.
        for (int i = 0; i < 31; i++) {
            signUp("user" + i);
        }
        UserModel amy = signUp("amy");
        api("ApiAccount.changeSex", "uid", amy.getUserId(), "sign", amy.getSign(), "sex", 2);
        loggedIn(signUp("mia"));
        final Activity a = open(FriendCircleActivity.class, null);
        final PullToRefreshGridView pull = (PullToRefreshGridView) a.findViewById(R.id.gv_pull);
        final GridView grid = pull.getRefreshableView();
        waitUntil("the first page", () -> grid.getAdapter().getCount() == 30);
        filter(a, "只看女生");
        // With one girl, everything fits in one page and pull-up is turned off (PULL_FROM_START).
        waitUntil("the girls, all loaded", () -> grid.getAdapter().getCount() == 1 && pull.getMode() == Mode.PULL_FROM_START);
        filter(a, "看所有人");
        waitUntil("everyone's first page", () -> grid.getAdapter().getCount() == 30);
        // The reload of everyone must turn pull-up back on, since another page exists again.
        assertEquals("pull-up on", Mode.BOTH, pull.getMode());
    }
}
