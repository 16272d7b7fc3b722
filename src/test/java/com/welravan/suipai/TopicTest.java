/*
 * Exercises the topic rows, the send-topic screen and the comments screen against the test API
 * server. Users, topics and comments are created through api() and addTopic(), and a screen is
 * opened as a logged-in user. Views are clicked, and the Intents, toasts, dialogs and popups that
 * follow are read through Robolectric shadows and compared with what the server returns
 * afterwards. png() writes small picture files into the app's files directory, and these are
 * handed to the screens as file Uris. MediaScanner is registered under MediaStore's authority, so
 * starting the camera gets a file Uri back.
 */
package com.welravan.suipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welravan.suipai.model.UserModel;
import com.welravan.suipai.ui.common.ShowOriginalImageActivity;
import com.welravan.suipai.ui.home.CategoryRequestActivity;
import com.welravan.suipai.ui.home.SendTopicActivity;
import com.welravan.suipai.ui.social.CommentActivity;
import com.welravan.suipai.ui.social.UserInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Topic row actions, posting a topic with pictures, and the comments screen. */
public class TopicTest extends AppTestBase {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @Test
    public void topicRowActions() throws Exception {
        UserModel me = signUp("alice");
        UserModel bob = signUp("bob");
        // The other user's topic has two pictures; the test's own topic has none.
        int bobTid = addTopic(bob, "bob says", png("a.png"), png("b.png"));
        addTopic(me, "mine");
        loggedIn(me);
        Bundle extras = new Bundle();
        // With TOP 1 the listing holds both topics; the test's own topic is row 0, as the one
        // added last.
        extras.putInt(CategoryRequestActivity.TOP, 1);
        final CategoryRequestActivity a = open(CategoryRequestActivity.class, extras);
        final Adapter rows = rows(a);
        waitUntil("two topics", () -> rows.getCount() == 2);
        View mine = row(a, 0);
        final View bobs = row(a, 1);
        // Only the row of one's own topic shows the delete button.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.tv_delete).getVisibility());
        assertEquals(View.GONE, bobs.findViewById(R.id.tv_delete).getVisibility());

        // like: count and icon change, the server counts it
        assertEquals(R.drawable.icon_like, iconOf(bobs));
        bobs.findViewById(R.id.ll_like).performClick();
        // The label is the count followed by 赞, so one like gives 1赞.
        waitUntil("the like", () -> "1赞".equals(text(bobs, R.id.tv_like)));
        assertEquals(R.drawable.icon_liked, iconOf(bobs));
        // Index 1 of the server's list is the same topic as row 1.
        JSONObject liked = topics(me).getJSONObject(1);
        assertEquals(1, liked.getInt("DiggCnt"));
        assertTrue(liked.getBoolean("IsDigged"));

        // comments, author, thumbnail
        bobs.findViewById(R.id.ll_comment).performClick();
        Intent next = started(a);
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        // The comments screen receives the topic id as "tid".
        assertEquals(bobTid, next.getIntExtra("tid", -1));
        bobs.findViewById(R.id.iv_img).performClick();
        next = started(a);
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(bob.getUserId(), next.getIntExtra("userId", -1));
        ViewGroup thumbs = bobs.findViewById(R.id.wiv_pics);
        // The second thumbnail passes every picture URL of the topic plus position 1, so the
        // viewer opens at that picture.
        thumbs.getChildAt(1).performClick();
        next = started(a);
        assertEquals(ShowOriginalImageActivity.class.getName(), next.getComponent().getClassName());
        JSONArray pics = liked.getJSONArray("Pics");
        assertEquals(Arrays.asList(pics.getString(0), pics.getString(1)), next.getStringArrayListExtra("urls"));
        assertEquals(1, next.getIntExtra("position", -1));

        // share: text only without a picture, the cached first picture when there is one
        mine.findViewById(R.id.ll_forward).performClick();
        Intent send = shared(a);
        assertEquals("text/plain", send.getType());
        assertEquals("mine", send.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing a topic with a picture uses the file the big-image loader caches for its first
        // URL. The test waits for that file before it shares that row.
        final File cached = new File(a.mBigImageLoader.getCacheImagePath(pics.getString(0)));
        waitUntil("the picture in the cache", cached::exists);
        bobs.findViewById(R.id.ll_forward).performClick();
        send = shared(a);
        assertEquals("image/*", send.getType());
        // The stream is the file Uri of that cached picture.
        assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete own topic after the confirm dialog
        mine.findViewById(R.id.tv_delete).performClick();
        // Deleting needs the confirm dialog. After its confirm button, one row remains, and the
        // server keeps only the other topic.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_comfirm).performClick();
        waitUntil("the topic gone", () -> rows.getCount() == 1);
        assertEquals("bob says", text(row(a, 0), R.id.tv_content));
        JSONArray left = topics(me);
        assertEquals(1, left.length());
        assertEquals(bobTid, left.getJSONObject(0).getInt("Id"));
    }

    @Test
    public void postTopicWithTagAndTwoPictures() throws Exception {
        UserModel me = signUp("alice");
        loggedIn(me);
        final SendTopicActivity a = open(SendTopicActivity.class, null);
        TextView send = a.findViewById(R.id.btn_right);

        // the tag menu fills from ApiTopic.getTag
        a.findViewById(R.id.tag_tv).performClick();
        // The tag popup is a QuickAction, and the wait expects 4 top-level tags.
        final ViewGroup tags = items(latestPopup());
        waitUntil("the tags", () -> tags.getChildCount() == 4);

        // input checks, in order: content, tag, picture; nothing is sent
        send.performClick();
        assertEquals("贴子内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.context_ev)).setText("hello town");
        // With the content filled, the next refusal is about the tag.
        send.performClick();
        assertEquals("请选择帖子标签", ShadowToast.getTextOfLatestToast());
        // 城市 has sub-tags: it opens its sub menu, where 街景 is picked
        assertEquals("城市", text(tags.getChildAt(0), R.id.item));
        // Clicking a tag that has sub tags opens a second popup instead of choosing the tag.
        tags.getChildAt(0).performClick();
        PopupWindow sub = latestPopup();
        assertTrue(sub.isShowing());
        assertEquals("街景", text(items(sub).getChildAt(0), R.id.item));
        items(sub).getChildAt(0).performClick();
        // The chosen tag's name shows in tag_selected_tv.
        assertEquals("街景", text(a.getWindow().getDecorView(), R.id.tag_selected_tv));
        send.performClick();
        assertEquals("至少选择一张图片", ShadowToast.getTextOfLatestToast());
        // After the three refused sends, the server still has no topic from this user.
        assertEquals(0, api("ApiUser.getTopicList", "uid", me.getUserId(), "sign", me.getSign(),
                "userid", me.getUserId(), "offset", 0, "limit", 10).getInt("count"));

        // two pictures from the gallery: the grid's last item opens the photo dialog
        GridView grid = a.findViewById(R.id.img_gv);
        for (String name : new String[] {"one.png", "two.png"}) {
            // The last index moves as pictures are added: 0 in the first round, 1 in the second.
            int last = grid.getAdapter().getCount() - 1;
            grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
            Dialog photo = ShadowDialog.getLatestDialog();
            assertTrue(photo.isShowing());
            photo.findViewById(R.id.gallery_choose_tv).performClick();
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            // receiveResult delivers the picked file as the result of the gallery request.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(png(name))));
        }
        // Two pictures plus the trailing add cell make 3 items.
        assertEquals(3, grid.getAdapter().getCount());

        send.performClick();
        // After a successful post the screen finishes and opens the author's own user page.
        waitUntil("the post sent", a::isFinishing);
        Intent next = started(a);
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(me.getUserId(), next.getIntExtra("userId", -1));
        JSONArray list = api("ApiUser.getTopicList", "uid", me.getUserId(), "sign", me.getSign(),
                "userid", me.getUserId(), "offset", 0, "limit", 10).getJSONArray("list");
        assertEquals(1, list.length());
        JSONObject topic = list.getJSONObject(0);
        assertEquals("hello town", topic.getString("Content"));
        // The topic's title is the chosen tag's name.
        assertEquals("街景", topic.getString("Title"));
        // Tag 21 is 街景, so the new topic appears in that tag's listing.
        assertEquals(1, api("ApiTopic.getList", "uid", me.getUserId(), "sign", me.getSign(), "tagid", 21,
                "offset", 0, "limit", 10).getInt("count"));
        JSONArray pics = topic.getJSONArray("Pics");
        assertEquals(2, pics.length());
        for (int i = 0; i < 2; i++) {
            // Each picture URL the server returns must answer 200 with a non-empty body.
            HttpURLConnection conn = (HttpURLConnection) new URL(pics.getString(i)).openConnection();
            assertEquals(200, conn.getResponseCode());
            assertTrue(conn.getInputStream().readAllBytes().length > 0);
        }
    }

    @Test
    public void cameraPhotoAndChosenPictureOutliveTheScreenBeingRecreated() throws Exception {
        loggedIn(signUp("alice"));
        // Registers MediaScanner under MediaStore's authority, so the camera's request for an
        // output Uri reaches it.
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        ActivityController<SendTopicActivity> ctl = Robolectric.buildActivity(SendTopicActivity.class).setup();
        SendTopicActivity a = ctl.get();
        GridView grid = a.findViewById(R.id.img_gv);
        // A null view is passed; with no pictures yet, position 0 is the add cell.
        grid.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_choose_tv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("one.png"))));
        // After one picture, position 1 is the add cell.
        grid.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_take_tv).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo to the EXTRA_OUTPUT path itself, before the result is
        // delivered.
        Files.copy(png("two.png").toPath(), new File(photo.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);

        // the system recreates the screen while the camera is in front
        a = ctl.recreate().get();
        // The camera result goes to the recreated instance. The count of 3 shows that both the
        // earlier picture and the camera photo reach it.
        shadowOf(a).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(3, ((GridView) a.findViewById(R.id.img_gv)).getAdapter().getCount());
    }

    /** The media scanner that starting the camera asks for the output file's Uri; it gives the file's own. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The other operations do nothing and return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void commentsListAddAndRefusals() throws Exception {
        UserModel me = signUp("alice");
        UserModel bob = signUp("bob");
        int tid = addTopic(bob, "with comments");
        int emptyTid = addTopic(bob, "no comments");
        // Two comments on the first topic, one from each user, in this order.
        api("ApiTopic.addComment", "uid", bob.getUserId(), "sign", bob.getSign(), "tid", tid, "content", "first");
        api("ApiTopic.addComment", "uid", me.getUserId(), "sign", me.getSign(), "tid", tid, "content", "second");
        loggedIn(me);

        // no comments: the empty view says so
        final CommentActivity empty = open(CommentActivity.class, tid(emptyTid));
        final LinearLayout ev = empty.findViewById(R.id.ll_empty_view);
        // The empty view's second child holds the message; its first child stays hidden.
        waitUntil("the empty message", () -> "暂无评论".equals(((TextView) ev.getChildAt(1)).getText().toString()));
        assertEquals(View.GONE, ev.getChildAt(0).getVisibility());

        // the list, oldest first
        final CommentActivity a = open(CommentActivity.class, tid(tid));
        final Adapter rows = rows(a);
        waitUntil("two comments", () -> rows.getCount() == 2);
        // Comments are listed oldest first, each with its author's name.
        assertEquals("first", text(row(a, 0), R.id.msg_tv));
        assertEquals("bob", text(row(a, 0), R.id.username_tv));
        assertEquals("second", text(row(a, 1), R.id.msg_tv));

        // an empty comment is refused before sending
        EditText input = a.findViewById(R.id.et_comment);
        // An empty comment is refused before sending, so the server still holds 2.
        a.findViewById(R.id.tv_send).performClick();
        assertEquals(a.getString(R.string.empty_chat_content), ShadowToast.getTextOfLatestToast());
        assertEquals(2, comments(tid).length());

        // add: shown at the end and kept by the server
        input.setText("third");
        a.findViewById(R.id.tv_send).performClick();
        waitUntil("the new comment", () -> rows.getCount() == 3);
        assertEquals("third", text(row(a, 2), R.id.msg_tv));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
        JSONObject added = comments(tid).getJSONObject(2);
        assertEquals("third", added.getString("Content"));
        assertEquals(me.getUserId(), added.getInt("UserId"));

        // a stale sign (logged in again elsewhere) is refused and the refusal shown
        api("ApiAccount.login", "name", "alice", "pwd", "secret");
        input.setText("fourth");
        a.findViewById(R.id.tv_send).performClick();
        waitUntil("the refusal", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // The refused comment is neither added to the rows nor kept by the server, and the field
        // keeps its text.
        assertEquals(3, rows.getCount());
        assertEquals(3, comments(tid).length());
        assertEquals("fourth", input.getText().toString());
    }

    private JSONArray comments(int tid) throws Exception {
        // Reads the topic's comments straight from the server, first 20, oldest first.
        return api("ApiComment.getListByTopicId", "tid", tid, "offset", 0, "limit", 20).getJSONArray("list");
    }

    private static File png(String name) throws Exception {
        // Writes the PNG bytes to the app's files directory under the given name, replacing any
        // file already there, and returns that file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        return file;
    }

    private static Bundle tid(int tid) {
        Bundle extras = new Bundle();
        extras.putInt("tid", tid);
        return extras;
    }

    /** The screen's own adapter behind the pull-to-refresh list's header rows. */
    private static Adapter rows(Activity a) {
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.lv_pull)).getRefreshableView();
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity a, int i) {
        // Asks the adapter for a new view with nothing to reuse, not the view on screen. The tests
        // click these views and read their labels after the replies arrive.
        return rows(a).getView(i, null, ((PullToRefreshListView) a.findViewById(R.id.lv_pull)).getRefreshableView());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row) {
        // Gives the resource id the like icon's drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_like)).getDrawable()).getCreatedFromResId();
    }

    /** The ACTION_SEND intent inside the chooser the activity started. */
    private static Intent shared(Activity a) {
        Intent chooser = started(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share Intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static PopupWindow latestPopup() {
        // The popup most recently shown anywhere in the application, read from the application's
        // shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A QuickAction's items: its window holds a ScrollView around the item column. */
    private static ViewGroup items(PopupWindow window) {
        return (ViewGroup) ((ScrollView) window.getContentView()).getChildAt(0);
    }
}
