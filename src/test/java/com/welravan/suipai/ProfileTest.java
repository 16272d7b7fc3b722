/*
 * Exercises the profile screen for the signed-in user's own profile, for a stranger and for a
 * friend, and also the profile editor. Each test clicks menu items and dialog buttons, then checks
 * both the profile header and what the server API returns. The profile block is found among the
 * list's headers, menu items are picked by their title, and text dialogs are answered through
 * et_desc and tv_comfirm. Gallery and crop requests are answered by hand with a small JPEG written
 * to the files folder.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravan.suipai.adapter.CategoryAdapter;
import com.welravan.suipai.model.TopicModel;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.model.UserPhotoModel;
import com.welravan.suipai.ui.setting.UserInfoEditActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;
import com.welravan.suipai.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile (UserInfoActivity, UserPhotoGvAdapter) and the profile editor (UserInfoEditActivity). */
public class ProfileTest extends AppTestBase {

    /**
     * Set by each test to the signed-in user, so lambdas and helpers can query the server as that
     * user.
     */
    private UserModel me;

    @Test
    public void ownProfileChangesSignSexAndAgeAfterChecks() throws Exception {
        final Activity a = profileOf(me = signUp("mia"), me.getUserId());
        // The second child of the empty view holds its message; the topic list starts empty for a
        // new user.
        TextView empty = (TextView) ((ViewGroup) a.findViewById(R.id.ll_empty_view)).getChildAt(1);
        waitUntil("empty topic list", () -> "暂无帖子列表".equals(empty.getText().toString()));
        // The mark field is hidden on one's own profile.
        assertEquals(View.GONE, header(a).findViewById(R.id.mark_tv).getVisibility());

        pick(a, "更改签名");
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty sign is refused with a toast, and the dialog stays open for another try.
        confirm(d, "");
        assertEquals("签名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        confirm(d, "随手一拍");
        waitUntil("new sign", () -> "随手一拍".equals(text(a, R.id.tv_domain)));
        // A valid sign closes the dialog once the header shows it.
        assertFalse(d.isShowing());

        pick(a, "更改性别");
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.rb_girl).performClick();
        d.findViewById(R.id.tv_comfirm).performClick();
        waitUntil("new sex", () -> "性别：女".equals(text(a, R.id.sex_tv)));

        pick(a, "更改年龄");
        d = ShadowDialog.getLatestDialog();
        // 0 and 101 fall just outside 1 to 100, and empty input gives the same toast.
        for (String bad : new String[] {"0", "101", ""}) {
            // Toasts are cleared before each attempt, so every assert sees the toast of that
            // attempt and not the one before.
            ShadowToast.reset();
            confirm(d, bad);
            assertEquals("年龄必须在1-100之间", ShadowToast.getTextOfLatestToast());
        }
        // 100 is the upper bound and is accepted.
        confirm(d, "100");
        waitUntil("new age", () -> "年龄：100".equals(text(a, R.id.age_tv)));

        // The server must hold all three changes, not only the header.
        JSONObject info = info(me, me.getUserId());
        assertEquals("随手一拍", info.getString("Sign"));
        assertEquals("女", info.getString("Sex"));
        assertEquals(100, info.getInt("Age"));
    }

    @Test
    public void ownPhotosUploadAndDeleteAndAvatarThroughCrop() throws Exception {
        final Activity a = profileOf(me = signUp("mia"), me.getUserId());
        final GridView grid = (GridView) header(a).findViewById(R.id.img_gv);
        // A count of 1 means only the add tile is present.
        waitUntil("the add tile", () -> grid.getAdapter().getCount() == 1);

        // album photo: the add tile, the photo dialog, the gallery, then the crop
        grid.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_choose_tv).performClick();
        answerGalleryAndCrop(a);
        // The add tile stays last: with one photo, index 0 is the photo and index 1 is the add
        // tile.
        waitUntil("the uploaded photo", () -> grid.getAdapter().getCount() == 2);
        JSONObject photo = info(me, me.getUserId()).getJSONArray("PhotoList").getJSONObject(0);
        // The stored URL serves a non-empty picture.
        assertTrue(bytes(photo.getString("Url")) > 0);

        // Position 1 is the add tile again, since the grid holds one photo.
        grid.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_choose_tv).performClick();
        answerGalleryAndCrop(a);
        waitUntil("the second photo", () -> grid.getAdapter().getCount() == 3);

        // both deleted before the app handles the first reply, which shifts the grid
        View close = grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_close);
        View close2 = grid.getAdapter().getView(1, null, grid).findViewById(R.id.iv_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // The short pause lets the first delete request go out before the second click.
        Thread.sleep(300);
        close2.performClick();
        // Both photos must be gone on the server first, then only the add tile may remain in the
        // grid.
        waitUntil("the photos deleted", () -> info(me, me.getUserId()).getJSONArray("PhotoList").length() == 0);
        waitUntil("the grid emptied", () -> grid.getAdapter().getCount() == 1);
        // The remaining tile is the add tile, whose URL is "add_tag".
        assertEquals("add_tag", ((UserPhotoModel) grid.getAdapter().getItem(0)).getUrl());
        assertEquals("照片已删除", ShadowToast.getTextOfLatestToast());

        // avatar: the menu, the same dialog, the gallery, then the crop
        pick(a, "上传头像");
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_choose_tv).performClick();
        answerGalleryAndCrop(a);
        waitUntil("avatar uploaded", () -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
        String avatar = info(me, me.getUserId()).getString("Avatar");
        assertTrue(bytes(avatar) > 0);
        // The app's cached user model picks up the server's new avatar URL.
        assertEquals(avatar, ((IApplication) a.getApplication()).getUserModel().getAvatar());
    }

    @Test
    public void otherUserShowsTopicsAndIsFollowedReportedAndBlocked() throws Exception {
        UserModel bob = signUp("bob");
        // tagid 2 is passed on every topic added in these tests.
        api("ApiTopic.add", "uid", bob.getUserId(), "sign", bob.getSign(), "tagid", 2, "title", "t",
                "content", "bob's street");
        final Activity a = profileOf(me = signUp("mia"), bob.getUserId());
        // The list's adapter wraps the topic adapter behind its header, so counts are read from
        // the wrapped one.
        final ListAdapter topics = ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
        waitUntil("bob's topic", () -> topics.getCount() == 1);
        assertEquals("bob's street", ((TopicModel) topics.getItem(0)).getContent());
        // Ten more topics make eleven: a first page of ten and a last page of one.
        for (int i = 0; i < 10; i++) {
            api("ApiTopic.add", "uid", bob.getUserId(), "sign", bob.getSign(), "tagid", 2, "title", "t", "content", "more" + i);
        }
        // a refresh, then the end shown twice before the app handles the next page's reply
        PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.lv_pull);
        pull(pull, false);
        // After the refresh the ListView's row count matches its adapter.
        assertEquals("rows the list knows of", list(a).getAdapter().getCount(), list(a).getCount());
        waitUntil("the first page", () -> topics.getCount() == 10);
        restAtEnd(pull);
        // Reaching the end twice must still load the last page only once: a duplicate would make
        // the count 12.
        restAtEnd(pull);
        Thread.sleep(300);
        waitUntil("the last page, once", () -> topics.getCount() == 11);
        // The earliest topic is the one on the last page, at index 10.
        assertEquals("bob's street", ((TopicModel) topics.getItem(10)).getContent());
        assertEquals("备注：未设置", text(a, R.id.mark_tv));
        // The action block shows on another user's profile.
        assertEquals(View.VISIBLE, header(a).findViewById(R.id.ll_action).getVisibility());
        List<String> items = menu(a);
        // Friend-only items are absent for a non-friend.
        assertFalse(items.contains("备注名"));
        assertFalse(items.contains("删除好友"));

        pick(a, "关注");
        waitUntil("request sent", () -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(me.getUserId(), api("ApiUser.getFriendRequestList", "uid", bob.getUserId(), "sign",
                bob.getSign()).getJSONArray("list").getJSONObject(0).getInt("FromUid"));

        pick(a, "举报该用户");
        waitUntil("report kept", () -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps a report as the reporter id, ">", then the reported id.
        assertEquals(me.getUserId() + ">" + bob.getUserId(), server.reports().get(0));

        pick(a, "拉黑");
        waitUntil("blocked", () -> "已加入黑名单".equals(ShadowToast.getTextOfLatestToast()));
        // The block list's first entry must be the reported user.
        assertEquals(bob.getUserId(), api("ApiUser.getBlockUserList", "uid", me.getUserId(), "sign",
                me.getSign()).getJSONArray("list").getJSONObject(0).getInt("Uid"));
    }

    @Test
    public void recycledTopicRowShowsOnlyItsOwnParts() throws Exception {
        me = signUp("mia");
        api("ApiTopic.add", "uid", me.getUserId(), "sign", me.getSign(), "tagid", 2, "title", "t", "content", "mine");
        final Activity a = profileOf(me, me.getUserId());
        final ListAdapter topics = ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
        waitUntil("my topic", () -> topics.getCount() == 1);
        // rows as the list recycles them: an empty-list placeholder, the topic, then a placeholder
        // whose message is empty
        List<TopicModel> rows = new ArrayList<>();
        // An empty-list placeholder row: no name is shown for it.
        rows.add(placeholder("暂无帖子列表"));
        // A fresh adapter over a list that the test swaps row by row, so one view is reused across
        // kinds of rows.
        CategoryAdapter adapter = new CategoryAdapter((SuperActivity) a, rows, true);
        View row = adapter.getView(0, null, list(a));
        assertEquals(View.GONE, row.findViewById(R.id.tv_name).getVisibility());
        rows.set(0, (TopicModel) topics.getItem(0));
        // Reusing the placeholder's view for a real topic must show the name and like parts again.
        adapter.getView(0, row, list(a));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_name).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_like).getVisibility());
        rows.set(0, placeholder(""));
        // An empty placeholder message reusing the topic's view must hide all six topic parts.
        adapter.getView(0, row, list(a));
        for (int id : new int[] {R.id.tv_name, R.id.tv_content, R.id.wiv_pics, R.id.tv_delete, R.id.ll_like, R.id.ll_comment}) {
            assertEquals(View.GONE, row.findViewById(id).getVisibility());
        }
    }

    private static TopicModel placeholder(String message) {
        TopicModel data = new TopicModel();
        // Id -1 marks a placeholder row, and the user name carries its message.
        data.setId(-1);
        data.setUserName(message);
        return data;
    }

    @Test
    public void friendGetsMarkNameAndIsUnfriended() throws Exception {
        UserModel bob = signUp("bob");
        me = signUp("mia");
        befriend(me, bob);
        final Activity a = profileOf(me, bob.getUserId());
        // A friend's menu has no follow item.
        assertFalse(menu(a).contains("关注"));

        pick(a, "备注名");
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty mark name is refused with a toast.
        confirm(d, "");
        assertEquals("备注名不能为空", ShadowToast.getTextOfLatestToast());
        confirm(d, "老鲍");
        waitUntil("mark name shown", () -> "备注：老鲍".equals(text(a, R.id.mark_tv)));
        assertEquals("老鲍", info(me, bob.getUserId()).getString("MarkName"));

        pick(a, "删除好友");
        d = ShadowDialog.getLatestDialog();
        // The confirm text includes the friend's user name.
        assertEquals("确定删除好友bob？", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
        d.findViewById(R.id.tv_comfirm).performClick();
        // Confirming the delete closes the profile.
        waitUntil("profile closed", a::isFinishing);
        // Status -1 with offset 0 and limit 20 counts every friend, and none may remain.
        assertEquals(0, api("ApiUser.getFriendList", "uid", me.getUserId(), "sign", me.getSign(), "userid",
                me.getUserId(), "status", -1, "offset", 0, "limit", 20).getInt("count"));
    }

    @Test
    public void editProfilePrefillsAndSubmits() throws Exception {
        me = signUp("mia");
        // The five fields are set through the API before the screen opens, so the editor has
        // something to prefill.
        api("ApiAccount.updateUserInfo", "uid", me.getUserId(), "sign", me.getSign(), "address", "北京",
                "profession", "教师", "interest", "摄影", "school", "一中", "other", "无");
        loggedIn(me);
        Bundle extras = new Bundle();
        extras.putInt("userId", me.getUserId());
        // A controller is kept, unlike profileOf, so the profile can be paused and resumed later.
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtras(extras)).setup();
        final Activity a = profile.get();
        waitUntil("profile shown", () -> "北京".equals(text(a, R.id.tv_address)));

        pick(a, "资料修改");
        Intent next = started(a);
        assertEquals(UserInfoEditActivity.class.getName(), next.getComponent().getClassName());
        final Activity edit = Robolectric.buildActivity(UserInfoEditActivity.class, next).setup().get();
        // ids, was, now and the keys further down share one order, field by field.
        int[] ids = {R.id.et_address, R.id.et_jobs, R.id.et_intrest, R.id.et_scholl, R.id.et_other};
        String[] was = {"北京", "教师", "摄影", "一中", "无"};
        String[] now = {"上海", "画家", "登山", "二中", "有"};
        for (int i = 0; i < ids.length; i++) {
            TextView field = (TextView) edit.findViewById(ids[i]);
            assertEquals(was[i], field.getText().toString());
            field.setText(now[i]);
        }
        edit.findViewById(R.id.btn_submit).performClick();
        waitUntil("editor closed", edit::isFinishing);
        assertEquals(edit.getString(R.string.edit_success), ShadowToast.getTextOfLatestToast());
        JSONObject info = info(me, me.getUserId());
        String[] keys = {"Address", "Profession", "Interests", "School", "Other"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(now[i], info.getString(keys[i]));
        }
        // back on the own profile, resuming fetches it again
        profile.pause().resume();
        waitUntil("edits shown", () -> "上海".equals(text(a, R.id.tv_address)));
    }

    private Activity profileOf(UserModel viewer, int userId) throws Exception {
        // The viewer is logged in before the profile opens, so the screen loads as that user.
        loggedIn(viewer);
        Bundle extras = new Bundle();
        extras.putInt("userId", userId);
        final Activity a = open(UserInfoActivity.class, extras);
        // A non-empty user name means the profile reply has arrived.
        waitUntil("the profile", () -> text(a, R.id.username_tv).length() > 0);
        return a;
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.lv_pull)).getRefreshableView();
    }

    /** The profile block, which the screen puts in its list as a header. */
    private static View header(Activity a) {
        ListView lv = list(a);
        // Positions are scanned from 0 without a bound, so the loop depends on a header with
        // username_tv being present.
        for (int i = 0;; i++) {
            // Each position's view is built with no view to reuse.
            View v = lv.getAdapter().getView(i, null, lv);
            if (v.findViewById(R.id.username_tv) != null) {
                return v;
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) header(a).findViewById(id)).getText().toString();
    }

    /** Opens the "more" menu and gives the titles of its items. */
    private static List<String> menu(Activity a) {
        // btn_right opens the menu; its rows are then read from the menu helper.
        a.findViewById(R.id.btn_right).performClick();
        ViewGroup items = menu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i).findViewById(R.id.item)).getText().toString());
        }
        return titles;
    }

    private static void pick(Activity a, String title) {
        // The menu is opened first, because items can only be clicked while it is showing.
        menu(a);
        menuItem(title).performClick();
    }

    private static void confirm(Dialog d, String input) {
        ((TextView) d.findViewById(R.id.et_desc)).setText(input);
        d.findViewById(R.id.tv_comfirm).performClick();
    }

    /** Answers the gallery with a small real picture, then the crop it starts by writing its output. */
    private static void answerGalleryAndCrop(Activity a) throws Exception {
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        // The gallery request must be ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File pic = new File(a.getFilesDir(), "pick.jpg");
        // A 40x30 RGB JPEG is enough for the app to decode and crop.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", pic);
        // The gallery answers RESULT_OK with the file's Uri as the data.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // Picking must lead to a crop request on the picked file.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(pic), crop.intent.getData());
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picked picture is written where the crop was asked to put its output, as a crop app
        // would do.
        FileUtil.copy(pic, new File(out.getPath()));
        // The crop answers RESULT_OK with an empty intent; the app reads the output file itself.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    private JSONObject info(UserModel viewer, int userId) throws Exception {
        // The server's view of userId as seen by viewer, unwrapped from its "info" object.
        return api("ApiUser.getUserInfo", "uid", viewer.getUserId(), "sign", viewer.getSign(), "userid", userId)
                .getJSONObject("info");
    }

    /** Size of a picture the server serves. */
    private static int bytes(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // Counts every byte the URL serves; a URL that serves nothing gives 0.
            return in.readAllBytes().length;
        }
    }
}
