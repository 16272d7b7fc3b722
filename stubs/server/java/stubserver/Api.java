package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub API server's methods and in-memory state (users, topics, likes, comments, friends,
 * blocks, chats, uploaded files), seeded with the tags, ads and splash of seed.json. Part of
 * {@link StubApiServer}, not of the app. Every reply is a JSONObject with errorcode (0 = success) and
 * a Chinese errormsg.
 */
final class Api {

	/** A user counts as online when seen within this many milliseconds. */
	private static final long ONLINE_MS = 5 * 60 * 1000L;

	/** Request fields (query and body) and uploaded files by field name. */
	static final class Req {
		final Map<String, String> fields = new HashMap<>();
		final Map<String, List<Upload>> files = new HashMap<>();

		String str(String key) {
			String v = fields.get(key);
			return v == null ? "" : v.trim();
		}

		int num(String key, int def) {
			String v = str(key);
			try {
				return v.isEmpty() ? def : Integer.parseInt(v);
			} catch (NumberFormatException e) {
				throw new Fail(1, "参数错误：" + key);
			}
		}

		List<Upload> files(String key) {
			return files.getOrDefault(key, Collections.emptyList());
		}
	}

	record Upload(String fileName, byte[] data) {
	}

	/** A refused call: its code and message become the reply. */
	static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private interface Row<T> {
		JSONObject of(T item) throws JSONException;
	}

	private static final class User {
		int id, sex, age;
		String name, email, pwd, sign = "", desc = "", avatar = "";
		String address = "", profession = "", interests = "", school = "", other = "";
		long seen;
		boolean newMsg;
		final List<Photo> photos = new ArrayList<>();
		final Set<Integer> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
		final Map<Integer, String> marks = new HashMap<>();
		/** Pending friend requests to this user: requester id -> time. */
		final Map<Integer, Long> requests = new LinkedHashMap<>();
	}

	private record Photo(int id, String url) {
	}

	private record Comment(int uid, String content, long time) {
	}

	private record Msg(int from, int to, String text, long time) {
	}

	private static final class Topic {
		int id, uid, tag;
		String title, content;
		long time;
		final List<String> pics = new ArrayList<>();
		final Set<Integer> diggs = new LinkedHashSet<>();
		final List<Comment> comments = new ArrayList<>();
	}

	private static final class Chat {
		int id, a, b;
		final List<Msg> msgs = new ArrayList<>();
		final Set<Integer> unread = new LinkedHashSet<>();

		long last() {
			return msgs.get(msgs.size() - 1).time;
		}

		int other(int uid) {
			return uid == a ? b : a;
		}
	}

	private final String mBase;
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final JSONArray mTags = new JSONArray();
	/** Tag id -> its parent's id (a top tag maps to itself). */
	private final Map<Integer, Integer> mParent = new HashMap<>();
	private final JSONArray mAds = new JSONArray();
	private final String mSplash;
	private final long mSplashStart, mSplashEnd;
	private final Map<Integer, User> mUsers = new LinkedHashMap<>();
	/** Oldest first; listings reverse it. */
	private final List<Topic> mTopics = new ArrayList<>();
	private final Map<Integer, Chat> mChats = new LinkedHashMap<>();
	final List<String> feedback = new ArrayList<>(), reports = new ArrayList<>();
	private int mNextUser = 1, mNextTopic = 1, mNextPhoto = 1, mNextChat = 1, mNextFile = 1;

	Api(String base) throws IOException {
		mBase = base;
		try {
			JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
			JSONArray tags = seed.getJSONArray("tags");
			for (int i = 0; i < tags.length(); i++) {
				JSONObject tag = tags.getJSONObject(i);
				if (!tag.has("Sub")) {
					tag.put("Sub", new JSONArray());
				}
				mParent.put(tag.getInt("Id"), tag.getInt("Id"));
				JSONArray sub = tag.getJSONArray("Sub");
				for (int j = 0; j < sub.length(); j++) {
					mParent.put(sub.getJSONObject(j).getInt("Id"), tag.getInt("Id"));
				}
				mTags.put(tag);
			}
			JSONArray ads = seed.getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				mAds.put(obj("p", seedFile(ad.getString("p")), "l", ad.getString("l")));
			}
			JSONObject splash = seed.getJSONObject("splash");
			mSplash = seedFile(splash.getString("Image"));
			long now = System.currentTimeMillis() / 1000;
			mSplashStart = now + splash.getLong("StartDays") * 86400;
			mSplashEnd = now + splash.getLong("EndDays") * 86400;
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = Api.class.getResourceAsStream("/stubserver/" + name)) {
			if (in == null) {
				throw new IOException("missing resource /stubserver/" + name);
			}
			return in.readAllBytes();
		}
	}

	/** Loads a seed picture into the file store and gives its absolute URL. */
	private String seedFile(String name) throws IOException {
		mFiles.put(name, resource(name));
		return mBase + "files/" + name;
	}

	/** Keeps an upload and gives its absolute URL. */
	private String store(Upload up) {
		String ext = up.fileName().replaceAll("^.*\\.", "").toLowerCase();
		String name = "up" + (mNextFile++) + "." + (ext.matches("jpe?g|png|gif|webp|bmp") ? ext : "jpg");
		mFiles.put(name, up.data());
		return mBase + "files/" + name;
	}

	synchronized byte[] file(String name) {
		return mFiles.get(name);
	}

	synchronized List<String> kept(List<String> list) {
		return new ArrayList<>(list);
	}

	synchronized JSONObject call(String method, Req r) {
		try {
			try {
				return dispatch(method, r);
			} catch (Fail f) {
				return obj("errorcode", f.code, "errormsg", f.getMessage());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject dispatch(String method, Req r) throws JSONException {
		switch (method) {
		case "ApiIndex.screen":
			return ok("获取成功").put("Image", mSplash).put("Start", mSplashStart).put("End", mSplashEnd);
		case "ApiIndex.Index": {
			JSONArray list = new JSONArray();
			for (int i = mTopics.size() - 1; i >= 0 && list.length() < 10; i--) {
				list.put(topic(mTopics.get(i), 0, false));
			}
			return ok("获取成功").put("ad", mAds).put("topic", list);
		}
		case "ApiTopic.getTag":
			return ok("获取成功").put("list", mTags);
		case "ApiTopic.getList": {
			User me = me(r);
			int sex = r.num("sex", 0), tag = r.num("tagid", 0);
			boolean friend = r.num("friend", 0) == 1;
			return page(r, topics(t -> (sex == 0 || user(t.uid).sex == sex) && (!friend || me.friends.contains(t.uid))
					&& (tag <= 0 || t.tag == tag || mParent.get(t.tag) == tag)), t -> topic(t, me.id, false));
		}
		case "ApiTopic.add":
			return addTopic(me(r), r);
		case "ApiTopic.digg": {
			User me = me(r);
			Topic t = topic(r);
			if (!t.diggs.add(me.id)) {
				throw new Fail(1, "您已经赞过了");
			}
			return ok("点赞成功").put("count", t.diggs.size());
		}
		case "ApiTopic.delTopic": {
			User me = me(r);
			Topic t = topic(r);
			if (t.uid != me.id) {
				throw new Fail(1, "只能删除自己的帖子");
			}
			mTopics.remove(t);
			return ok("删除成功");
		}
		case "ApiTopic.addComment": {
			User me = me(r);
			Topic t = topic(r);
			t.comments.add(new Comment(me.id, need(r, "content", "评论内容不能为空"), System.currentTimeMillis()));
			return ok("评论成功");
		}
		case "ApiComment.getListByTopicId":
			return page(r, topic(r).comments, c -> obj("UserId", c.uid(), "Avatar", user(c.uid()).avatar,
					"UserName", user(c.uid()).name, "Content", c.content(), "CreateTime", time(c.time())));
		case "ApiAccount.login":
			return login(r);
		case "ApiAccount.reg":
			return reg(r);
		case "ApiAccount.uploadAvatar": {
			User me = me(r);
			me.avatar = store(picture(r));
			return ok("头像上传成功").put("avatar", me.avatar);
		}
		case "ApiAccount.uploadPhoto": {
			User me = me(r);
			Photo p = new Photo(mNextPhoto++, store(picture(r)));
			me.photos.add(0, p);
			return ok("照片上传成功").put("avatar", p.url()).put("id", p.id());
		}
		case "ApiAccount.delPhoto":
			return delPhoto(me(r), r.num("pid", 0));
		case "ApiAccount.changDesc":
			me(r).desc = r.str("desc");
			return ok("签名修改成功");
		case "ApiAccount.changeSex": {
			User me = me(r);
			int sex = r.num("sex", 0);
			if (sex != 1 && sex != 2) {
				throw new Fail(1, "性别参数错误");
			}
			me.sex = sex;
			return ok("性别修改成功");
		}
		case "ApiAccount.changeAge": {
			User me = me(r);
			int age = r.num("age", -1);
			if (age < 0) {
				throw new Fail(1, "年龄参数错误");
			}
			me.age = age;
			return ok("年龄修改成功");
		}
		case "ApiAccount.updateUserInfo": {
			User me = me(r);
			me.address = r.str("address");
			me.profession = r.str("profession");
			me.interests = r.str("interest");
			me.school = r.str("school");
			me.other = r.str("other");
			return ok("资料修改成功");
		}
		case "ApiUser.getUserInfo":
			return userInfo(me(r), other(r, "userid"));
		case "ApiUser.getTopicList": {
			User me = me(r);
			User u = other(r, "userid");
			return page(r, topics(t -> t.uid == u.id), t -> topic(t, me.id, true));
		}
		case "ApiUser.getFriendList":
			me(r);
			return page(r, users(other(r, "userid").friends), u -> obj("Uid", u.id, "UserName", u.name,
					"Avatar", u.avatar, "Sex", u.sex, "PfxChar", pfx(u.name), "Online", online(u)));
		case "ApiUser.searchUserByName": {
			String name = r.str("name").toLowerCase();
			List<User> found = new ArrayList<>();
			for (User u : mUsers.values()) {
				if (u.name.toLowerCase().contains(name)) {
					found.add(u);
				}
			}
			return page(r, found, u -> obj("Uid", u.id, "UserName", u.name, "Avatar", u.avatar, "Sex", u.sex,
					"Online", online(u), "PfxChar", pfx(u.name)));
		}
		case "ApiUser.getUserList": {
			User me = me(r);
			int sex = r.num("sex", 0);
			List<User> list = new ArrayList<>();
			for (User u : mUsers.values()) {
				if (u != me && (sex == 0 || u.sex == sex)) {
					list.add(0, u);
				}
			}
			return page(r, list, u -> obj("Uid", u.id, "UserName", u.name, "Avatar", u.avatar, "Sex", u.sex,
					"Age", u.age, "Online", online(u), "PfxChar", pfx(u.name)));
		}
		case "ApiUser.addFriendRequest":
			return addFriendRequest(me(r), other(r, "userid"));
		case "ApiUser.passFriendRequest": {
			User me = me(r);
			User from = other(r, "userid");
			if (me.requests.remove(from.id) == null) {
				throw new Fail(1, "没有该好友请求");
			}
			from.requests.remove(me.id);
			me.friends.add(from.id);
			from.friends.add(me.id);
			return ok("已添加为好友");
		}
		case "ApiUser.getFriendRequestList": {
			User me = me(r);
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, Long> e : me.requests.entrySet()) {
				User u = user(e.getKey());
				list.put(obj("FromUid", u.id, "UserName", u.name, "Avatar", u.avatar,
						"Message", "请求添加你为好友", "Time", time(e.getValue())));
			}
			return ok("获取成功").put("list", reversed(list));
		}
		case "ApiUser.updateFriendMarkName": {
			User me = me(r);
			me.marks.put(other(r, "userid").id, need(r, "name", "备注名不能为空"));
			return ok("备注修改成功");
		}
		case "ApiUser.delFriend": {
			User me = me(r);
			User u = other(r, "userid");
			if (!me.friends.remove(u.id)) {
				throw new Fail(1, "对方不是你的好友");
			}
			u.friends.remove(me.id);
			me.marks.remove(u.id);
			return ok("已删除好友");
		}
		case "ApiUser.reportUser": {
			User me = me(r);
			reports.add(me.id + ">" + other(r, "userid").id);
			return ok("举报成功，我们会尽快处理");
		}
		case "ApiUser.blockUser": {
			User me = me(r);
			User u = other(r, "userid");
			if (u == me) {
				throw new Fail(1, "不能把自己加入黑名单");
			}
			me.blocked.add(u.id);
			me.requests.remove(u.id);
			return ok("已加入黑名单");
		}
		case "ApiUser.getBlockUserList":
			return page(r, users(me(r).blocked), u -> obj("Uid", u.id, "UserName", u.name, "Avatar", u.avatar));
		case "ApiUser.delBlockUser":
			if (!me(r).blocked.remove(r.num("buid", 0))) {
				throw new Fail(1, "该用户不在黑名单中");
			}
			return ok("已移出黑名单");
		case "ApiChat.getChatList": {
			User me = me(r);
			List<Chat> list = new ArrayList<>();
			for (Chat c : mChats.values()) {
				if (c.a == me.id || c.b == me.id) {
					list.add(c);
				}
			}
			list.sort((x, y) -> Long.compare(y.last(), x.last()));
			return page(r, list, c -> {
				User u = user(c.other(me.id));
				Msg last = c.msgs.get(c.msgs.size() - 1);
				return obj("UserId", u.id, "UserName", u.name, "Avatar", u.avatar, "Flag", c.unread.contains(me.id),
						"ChatId", c.id, "Message", last.text(), "LastTime", time(last.time()));
			});
		}
		case "ApiChat.getChatMessageList":
			return page(r, chat(me(r), r).msgs, m -> obj("FromUserId", m.from(), "ToUserId", m.to(),
					"FromUserName", user(m.from()).name, "ToUserName", user(m.to()).name,
					"FromAvatar", user(m.from()).avatar, "ToAvatar", user(m.to()).avatar,
					"Message", m.text(), "CreateTime", time(m.time())));
		case "ApiChat.setChatStatus": {
			User me = me(r);
			chat(me, r).unread.remove(me.id);
			return ok("已读");
		}
		case "ApiChat.sendMsg":
			return sendMsg(me(r), other(r, "userid"), need(r, "msg", "消息不能为空"));
		case "ApiChat.delChat":
			mChats.remove(chat(me(r), r).id);
			return ok("聊天记录已删除");
		case "ApiChat.hasNewMessage": {
			User me = me(r);
			boolean flag = me.newMsg;
			me.newMsg = false;
			return ok(flag ? "您有新消息" : "没有新消息").put("MessageFlag", flag);
		}
		case "ApiCommon.feedback": {
			User me = me(r);
			feedback.add(me.id + ": " + need(r, "content", "反馈内容不能为空"));
			return ok("感谢您的反馈");
		}
		default:
			throw new Fail(404, "接口不存在：" + method);
		}
	}

	private JSONObject login(Req r) throws JSONException {
		String name = r.str("name");
		for (User u : mUsers.values()) {
			if (u.name.equals(name) || u.email.equalsIgnoreCase(name)) {
				if (!u.pwd.equals(r.str("pwd"))) {
					throw new Fail(1, "密码错误");
				}
				session(u);
				return ok("登录成功").put("info", obj("Uid", u.id, "Name", u.name, "Avatar", u.avatar, "Sign", u.sign));
			}
		}
		throw new Fail(1, "用户不存在");
	}

	private JSONObject reg(Req r) throws JSONException {
		String email = need(r, "email", "请输入邮箱");
		String name = need(r, "name", "请输入用户名");
		String pwd = need(r, "pwd", "请输入密码");
		if (!pwd.equals(r.str("vpwd"))) {
			throw new Fail(1, "两次输入的密码不一致");
		}
		for (User u : mUsers.values()) {
			if (u.name.equals(name)) {
				throw new Fail(1, "用户名已被注册");
			}
			if (u.email.equalsIgnoreCase(email)) {
				throw new Fail(1, "邮箱已被注册");
			}
		}
		User u = new User();
		u.id = mNextUser++;
		u.name = name;
		u.email = email;
		u.pwd = pwd;
		mUsers.put(u.id, u);
		session(u);
		return ok("注册成功").put("info", obj("Uid", u.id, "Name", u.name, "Avatar", u.avatar, "Sign", u.sign));
	}

	private JSONObject addTopic(User me, Req r) throws JSONException {
		int tag = r.num("tagid", 0);
		if (!mParent.containsKey(tag)) {
			throw new Fail(1, "标签不存在");
		}
		Topic t = new Topic();
		t.id = mNextTopic++;
		t.uid = me.id;
		t.tag = tag;
		t.title = r.str("title");
		t.content = need(r, "content", "帖子内容不能为空");
		t.time = System.currentTimeMillis();
		for (Upload up : r.files("pic[]")) {
			t.pics.add(store(up));
		}
		mTopics.add(t);
		return ok("发布成功");
	}

	private JSONObject delPhoto(User me, int pid) throws JSONException {
		for (User u : mUsers.values()) {
			for (Photo p : u.photos) {
				if (p.id() == pid) {
					if (u != me) {
						throw new Fail(1, "只能删除自己的照片");
					}
					u.photos.remove(p);
					return ok("照片已删除");
				}
			}
		}
		throw new Fail(1, "照片不存在");
	}

	private JSONObject userInfo(User me, User u) throws JSONException {
		JSONArray photos = new JSONArray();
		for (Photo p : u.photos) {
			photos.put(obj("Id", p.id(), "Url", p.url()));
		}
		Chat chat = findChat(me.id, u.id);
		return ok("获取成功").put("info", obj("Uid", u.id, "UserName", u.name,
				"Sex", u.sex == 1 ? "男" : u.sex == 2 ? "女" : "", "Age", u.age, "Sign", u.desc,
				"Profession", u.profession, "Interests", u.interests, "Address", u.address,
				"School", u.school, "Other", u.other, "ChatId", chat == null ? 0 : chat.id,
				"PfxChar", pfx(u.name), "Avatar", u.avatar, "PhotoList", photos,
				"IsFriend", me.friends.contains(u.id) ? 1 : 0, "MarkName", me.marks.getOrDefault(u.id, "")));
	}

	private JSONObject addFriendRequest(User me, User u) throws JSONException {
		if (u == me) {
			throw new Fail(1, "不能添加自己为好友");
		}
		if (me.friends.contains(u.id)) {
			throw new Fail(1, "你们已经是好友了");
		}
		if (u.blocked.contains(me.id)) {
			throw new Fail(1, "对方拒绝接收你的好友请求");
		}
		u.requests.remove(me.id);
		u.requests.put(me.id, System.currentTimeMillis());
		return ok("好友请求已发送");
	}

	private JSONObject sendMsg(User me, User u, String text) throws JSONException {
		if (u == me) {
			throw new Fail(1, "不能给自己发消息");
		}
		if (u.blocked.contains(me.id)) {
			throw new Fail(1, "对方拒绝接收你的消息");
		}
		Chat c = findChat(me.id, u.id);
		if (c == null) {
			c = new Chat();
			c.id = mNextChat++;
			c.a = me.id;
			c.b = u.id;
			mChats.put(c.id, c);
		}
		c.msgs.add(new Msg(me.id, u.id, text, System.currentTimeMillis()));
		c.unread.remove(me.id);
		c.unread.add(u.id);
		u.newMsg = true;
		return ok("发送成功").put("chatid", c.id);
	}

	/** The caller, checked by uid and sign; marks them seen. */
	private User me(Req r) {
		User u = mUsers.get(r.num("uid", 0));
		if (u == null || u.sign.isEmpty() || !u.sign.equals(r.str("sign"))) {
			throw new Fail(100, "登录已失效，请重新登录");
		}
		u.seen = System.currentTimeMillis();
		return u;
	}

	private void session(User u) {
		u.sign = UUID.randomUUID().toString().replace("-", "");
		u.seen = System.currentTimeMillis();
	}

	private User other(Req r, String key) {
		User u = mUsers.get(r.num(key, 0));
		if (u == null) {
			throw new Fail(1, "用户不存在");
		}
		return u;
	}

	private User user(int id) {
		return mUsers.get(id);
	}

	private List<User> users(Set<Integer> ids) {
		List<User> list = new ArrayList<>();
		for (int id : ids) {
			list.add(mUsers.get(id));
		}
		return list;
	}

	private Topic topic(Req r) {
		int tid = r.num("tid", 0);
		for (Topic t : mTopics) {
			if (t.id == tid) {
				return t;
			}
		}
		throw new Fail(1, "帖子不存在");
	}

	/** Matching topics, newest first. */
	private List<Topic> topics(Predicate<Topic> filter) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : mTopics) {
			if (filter.test(t)) {
				list.add(0, t);
			}
		}
		return list;
	}

	private Chat chat(User me, Req r) {
		Chat c = mChats.get(r.num("chatid", 0));
		if (c == null || (c.a != me.id && c.b != me.id)) {
			throw new Fail(1, "聊天不存在");
		}
		return c;
	}

	private Chat findChat(int x, int y) {
		for (Chat c : mChats.values()) {
			if ((c.a == x && c.b == y) || (c.a == y && c.b == x)) {
				return c;
			}
		}
		return null;
	}

	private static Upload picture(Req r) {
		List<Upload> files = r.files("pic");
		if (files.isEmpty()) {
			throw new Fail(1, "请选择图片");
		}
		return files.get(0);
	}

	private static String need(Req r, String key, String msg) {
		String v = r.str(key);
		if (v.isEmpty()) {
			throw new Fail(1, msg);
		}
		return v;
	}

	/** The topic row; ApiUser.getTopicList reads Online as a boolean, the other lists as 0/1. */
	private JSONObject topic(Topic t, int viewer, boolean onlineFlag) throws JSONException {
		User u = user(t.uid);
		JSONArray digged = new JSONArray();
		for (int id : t.diggs) {
			digged.put(obj("UserId", id, "UserName", user(id).name));
		}
		JSONArray comments = new JSONArray();
		for (Comment c : t.comments) {
			User cu = user(c.uid());
			comments.put(obj("Avatar", cu.avatar, "Content", c.content(), "UserId", cu.id, "UserName", cu.name));
		}
		return obj("Id", t.id, "CreateTime", time(t.time), "Online", onlineFlag ? online(u) : online(u) ? 1 : 0,
				"Pics", new JSONArray(t.pics), "Avatar", u.avatar, "UserName", u.name, "Content", t.content,
				"Title", t.title, "Uid", u.id, "DiggCnt", t.diggs.size(), "IsDigged", t.diggs.contains(viewer),
				"DiggedUser", digged, "CommentList", comments);
	}

	/** count = all matching; list = the offset/limit slice. */
	private <T> JSONObject page(Req r, List<T> all, Row<T> row) throws JSONException {
		int offset = Math.max(0, r.num("offset", 0));
		int limit = r.num("limit", 20);
		JSONArray list = new JSONArray();
		for (int i = offset; i < all.size() && i < offset + limit; i++) {
			list.put(row.of(all.get(i)));
		}
		return ok("获取成功").put("count", all.size()).put("list", list);
	}

	private static boolean online(User u) {
		return System.currentTimeMillis() - u.seen < ONLINE_MS;
	}

	/** Upper-case first letter of the name's pinyin (or of a Latin name), "" when there is none. */
	private static String pfx(String name) {
		if (name.isEmpty()) {
			return "";
		}
		char c = name.charAt(0);
		if (c < 128) {
			return Character.isLetter(c) ? String.valueOf(Character.toUpperCase(c)) : "";
		}
		String[] py = PinyinHelper.toHanyuPinyinStringArray(c);
		return py == null || py.length == 0 ? "" : py[0].substring(0, 1).toUpperCase();
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static JSONArray reversed(JSONArray a) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = a.length() - 1; i >= 0; i--) {
			out.put(a.get(i));
		}
		return out;
	}

	private static JSONObject ok(String msg) throws JSONException {
		return obj("errorcode", 0, "errormsg", msg);
	}

	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}
}
