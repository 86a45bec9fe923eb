/*
 * Stand-in backend (part of comicbackend): the in-memory state and one method per action of
 * app_management_api.php. Seeded from stubs/data/seed.json; every answer is computed from this
 * state. Answers use the envelope the client parses: {"code":1|0,"msg":...} plus the payload under
 * "list" (and "data" where the client reads it there). Not the real service.
 */
package comicbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

final class Store {
    /** An uploaded file, served back under /uploads/<name>. */
    static final class Upload {
        final String contentType;
        final byte[] data;

        Upload(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final List<JsonObject> categories = new ArrayList<>();
    private final List<JsonObject> tags = new ArrayList<>();
    private final List<JsonObject> comics = new ArrayList<>();
    private final List<JsonObject> chapters = new ArrayList<>();
    private final List<JsonObject> images = new ArrayList<>();
    private final List<JsonObject> banners = new ArrayList<>();
    private final List<JsonObject> gifts = new ArrayList<>();
    private final List<JsonObject> announcements = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> authApplications = new ArrayList<>();
    private final List<JsonObject> appComments = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> favorites = new ArrayList<>();
    private final List<JsonObject> readRecords = new ArrayList<>();
    private final List<JsonObject> giftsSent = new ArrayList<>();
    private final List<JsonObject> checkins = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private JsonObject appUpdate = new JsonObject();
    private JsonObject settings = new JsonObject();
    private int seq = 1000;

    static Store load(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        Store s = new Store();
        s.fill(seed, "categories", s.categories);
        s.fill(seed, "tags", s.tags);
        s.fill(seed, "comics", s.comics);
        s.fill(seed, "chapters", s.chapters);
        s.fill(seed, "banners", s.banners);
        s.fill(seed, "gifts", s.gifts);
        s.fill(seed, "announcements", s.announcements);
        s.fill(seed, "users", s.users);
        s.fill(seed, "author_auth", s.authApplications);
        s.fill(seed, "app_comments", s.appComments);
        s.fill(seed, "comments", s.comments);
        s.fill(seed, "favorites", s.favorites);
        if (seed.has("app_update")) {
            s.appUpdate = seed.getAsJsonObject("app_update");
        }
        if (seed.has("settings")) {
            s.settings = seed.getAsJsonObject("settings");
        }
        // chapter pages are generated pictures: "pages": n gives n images of the chapter
        for (JsonObject ch : s.chapters) {
            for (int i = 1; i <= n(ch, "pages"); i++) {
                s.addImage(ch, "/img/" + str(ch, "mid") + "/" + str(ch, "id") + "/" + i + ".png",
                        String.valueOf(ComicBackend.IMG_W), String.valueOf(ComicBackend.IMG_H), i, i);
            }
        }
        return s;
    }

    private void fill(JsonObject seed, String key, List<JsonObject> into) {
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                into.add(e.getAsJsonObject());
            }
        }
    }

    synchronized Upload upload(String name) {
        return uploads.get(name);
    }

    synchronized JsonObject handle(String action, Map<String, String> p, Map<String, Multipart.Part> files, String base) {
        switch (action) {
            // ---- comic lists (ComicResponse: {code,msg,list:[Comic]}) ----
            case "comic_search": {
                String kw = p.getOrDefault("keyword", "").trim().toLowerCase();
                return comicList(filter(comics, c -> (str(c, "name") + " " + str(c, "yname") + " " + str(c, "author"))
                        .toLowerCase().contains(kw)), p, base);
            }
            case "comic_hot":
            case "comic_daily": // the "total" ranking
                return comicList(sortedBy(comics, "hits"), p, base);
            case "comic_list": {
                String category = p.getOrDefault("category", "");
                String tag = p.getOrDefault("tag", "");
                return comicList(filter(comics, c -> (category.isEmpty() || category.equals(str(c, "cid")))
                        && (tag.isEmpty() || hasTag(c, tag))), p, base);
            }
            case "comic_recent": {
                List<JsonObject> list = new ArrayList<>(comics);
                list.sort(Comparator.comparing((JsonObject c) -> str(c, "uptime")).reversed());
                return comicList(list, p, base);
            }
            case "comic_daily_ranking":
                return comicList(sortedBy(comics, "dayhits"), p, base);
            case "comic_weekly_ranking":
                return comicList(sortedBy(comics, "weekhits"), p, base);
            case "comic_completed_ranking":
                return comicList(sortedBy(filter(comics, c -> "完结".equals(str(c, "serialize"))), "hits"), p, base);
            case "comic_serial_ranking":
                return comicList(sortedBy(filter(comics, c -> "连载".equals(str(c, "serialize"))), "hits"), p, base);
            case "comic_monthly_ticket_ranking":
                return comicList(sortedBy(comics, "monthticket"), p, base);
            case "comic_favorites_ranking": {
                List<JsonObject> list = new ArrayList<>(comics);
                list.sort(Comparator.comparingInt((JsonObject c) -> favoriteCount(str(c, "id"))).reversed());
                return comicList(list, p, base);
            }
            case "comic_by_tag":
                return comicList(filter(comics, c -> hasTag(c, p.getOrDefault("id", ""))), p, base);

            // ---- one comic ----
            case "comic_cover": {
                JsonObject c = comic(p.get("id"));
                if (c == null) {
                    return fail("漫画不存在");
                }
                JsonObject list = new JsonObject();
                list.addProperty("cover_url", url(base, str(c, "pic")));
                return ok("ok", list, null);
            }
            case "comic_tags_by_id": {
                JsonObject c = comic(p.get("id"));
                if (c == null) {
                    return fail("漫画不存在");
                }
                return ok("ok", array(filter(tags, t -> hasTag(c, str(t, "id"))), t -> t), null);
            }
            case "comic_intro": {
                JsonObject c = comic(p.get("id"));
                if (c == null) {
                    return fail("漫画不存在");
                }
                JsonObject d = detailOut(c, base);
                return ok("ok", d, d);
            }
            case "comic_chapters": {
                JsonObject c = comic(p.get("id"));
                if (c == null) {
                    return fail("漫画不存在");
                }
                List<JsonObject> list = chaptersOf(str(c, "id"));
                if ("desc".equalsIgnoreCase(p.getOrDefault("sort", ""))) {
                    java.util.Collections.reverse(list);
                }
                JsonObject data = new JsonObject();
                data.add("chapters", array(list, this::chapterOut));
                return ok("ok", array(list, this::chapterOut), data);
            }
            case "chapter_images": {
                JsonObject ch = find(chapters, p.get("cid"));
                if (ch == null) {
                    return fail("章节不存在");
                }
                JsonObject c = comic(str(ch, "mid"));
                if (c != null) { // reading a chapter counts for the hit rankings
                    for (String counter : new String[] {"hits", "dayhits", "weekhits"}) {
                        c.addProperty(counter, n(c, counter) + 1);
                    }
                }
                List<JsonObject> list = filter(images, i -> str(ch, "id").equals(str(i, "cid")));
                list.sort(Comparator.comparingInt(i -> n(i, "xid")));
                return ok("ok", array(list, i -> {
                    JsonObject o = i.deepCopy();
                    o.addProperty("xid", str(i, "xid"));
                    o.addProperty("img", url(base, str(i, "img")));
                    o.remove("ts");
                    o.remove("arrival");
                    return o;
                }), null);
            }
            case "comic_categories":
                return ok("ok", array(categories, c -> c), null);
            case "comic_tags":
                return ok("ok", array(tags, t -> t), null);
            case "comic_recommend_status":
                return ok("ok", array(banners, b -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", str(b, "id"));
                    o.addProperty("title", str(b, "title"));
                    o.addProperty("image", url(base, str(b, "image")));
                    o.addProperty("url", str(b, "comic")); // the app opens this comic id
                    return o;
                }), null);

            // ---- users ----
            case "user_register":
                return register(p);
            case "user_login":
                return login(p, base);
            case "user_info": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("token无效，请重新登录");
                }
                JsonObject data = new JsonObject();
                data.add("user", userOut(u, base));
                JsonArray list = new JsonArray();
                list.add(userOut(u, base));
                return ok("ok", list, data);
            }
            case "add_user_ticket": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("请先登录");
                }
                int ticket = Math.max(1, toInt(p.get("ticket"), 1));
                u.addProperty("ticket", n(u, "ticket") + ticket);
                JsonObject row = new JsonObject();
                row.addProperty("uid", str(u, "id"));
                row.addProperty("ticket", ticket);
                row.addProperty("addtime", now());
                checkins.add(row);
                return ok("签到成功");
            }
            case "get_user_title": {
                // asked for any user's id with the viewer's token, so the token is not checked
                JsonObject u = find(users, p.get("user_id"));
                String title = u == null ? "" : str(u, "title");
                JsonObject data = new JsonObject();
                data.addProperty("user_title", title);
                JsonArray list = new JsonArray();
                list.add(data.deepCopy());
                return ok("ok", list, data);
            }

            // ---- settings ----
            case "get_share_config": {
                JsonObject data = new JsonObject();
                data.addProperty("share_url", url(base, str(settings, "share_url")));
                JsonArray list = new JsonArray();
                list.add(data.deepCopy());
                return ok("ok", list, data);
            }
            case "get_announcement":
                return ok("ok", array(filter(announcements, a -> "1".equals(str(a, "status"))), a -> a), null);
            case "get_rewarded_ad_config": {
                JsonObject ad = settings.has("rewarded_ad") ? settings.getAsJsonObject("rewarded_ad") : new JsonObject();
                JsonObject data = new JsonObject();
                data.addProperty("rewarded_ad_frequency", str(ad, "max_views_per_day"));
                data.addProperty("rewarded_ad_delay", str(ad, "rewarded_ad_delay"));
                JsonObject list = new JsonObject();
                list.addProperty("max_views_per_day", n(ad, "max_views_per_day"));
                list.addProperty("cooldown_time", n(ad, "cooldown_time"));
                list.addProperty("ad_unit_id", str(ad, "ad_unit_id"));
                list.addProperty("rewarded_ad_delay", n(ad, "rewarded_ad_delay"));
                return ok("ok", list, data);
            }
            case "app_update_info": {
                JsonObject u = appUpdate.has(p.getOrDefault("device", "android"))
                        ? appUpdate.getAsJsonObject(p.getOrDefault("device", "android")) : null;
                if (u == null) {
                    return fail("暂无版本信息");
                }
                JsonObject o = u.deepCopy();
                o.addProperty("download_url", url(base, str(u, "download_url")));
                return ok("ok", o, o);
            }
            case "update_app_update_config": {
                JsonObject u = auth(p);
                if (u == null || !(u.has("admin") && u.get("admin").getAsBoolean())) {
                    return fail("无权限");
                }
                JsonObject o = new JsonObject();
                o.addProperty("version", p.getOrDefault("version", ""));
                o.addProperty("download_url", p.getOrDefault("download_url", ""));
                o.addProperty("force_update", "true".equals(p.get("force_update")));
                o.addProperty("update_content", p.getOrDefault("update_content", ""));
                appUpdate.add(p.getOrDefault("device", "android"), o);
                return ok("更新配置已保存");
            }

            // ---- circle (app comments) ----
            case "add_app_comment":
                return addAppComment(p);
            case "app_comments": {
                String topic = p.get("topic_id");
                List<JsonObject> list = filter(appComments, r -> topic == null || topic.equals(str(r, "topic_id")));
                list.sort(Comparator.comparingInt((JsonObject r) -> toInt(str(r, "id"), 0)).reversed());
                JsonObject answer = ok("ok");
                answer.add("data", array(page(list, p), r -> appCommentOut(r, base)));
                return answer;
            }

            // ---- comic comments ----
            case "add_comment": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("请先登录");
                }
                if (comic(p.get("mid")) == null || p.getOrDefault("text", "").trim().isEmpty()) {
                    return fail("评论内容不能为空");
                }
                JsonObject row = new JsonObject();
                row.addProperty("id", nextId());
                row.addProperty("mid", p.get("mid"));
                row.addProperty("uid", str(u, "id"));
                row.addProperty("text", p.get("text"));
                row.addProperty("addtime", now());
                row.addProperty("zan", 0);
                comments.add(row);
                return ok("评论成功");
            }
            case "get_comments": {
                List<JsonObject> list = filter(comments, r -> str(r, "mid").equals(p.getOrDefault("mid", "")));
                list.sort(Comparator.comparingInt((JsonObject r) -> toInt(str(r, "id"), 0)).reversed());
                JsonObject wrapped = new JsonObject();
                wrapped.add("comments", array(page(list, p), r -> commentOut(r, base)));
                JsonObject answer = ok("ok", wrapped, wrapped.deepCopy());
                answer.addProperty("total", list.size());
                answer.addProperty("page", pageNo(p));
                answer.addProperty("size", pageSize(p));
                return answer;
            }

            // ---- reading records ----
            case "add_read_record":
                return addReadRecord(p);
            case "get_read_history": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("token无效，请重新登录");
                }
                String type = p.getOrDefault("type", "comic");
                List<JsonObject> list = filter(readRecords, r -> str(r, "uid").equals(str(u, "id")) && type.equals(str(r, "type")));
                list.sort(Comparator.comparing((JsonObject r) -> str(r, "addtime")).thenComparingInt(r -> n(r, "seq")).reversed());
                if (p.containsKey("page") || p.containsKey("size")) {
                    list = page(list, p);
                }
                JsonObject wrapped = new JsonObject();
                wrapped.add("read_history", array(list, r -> historyOut(r, base)));
                return ok("ok", wrapped, wrapped.deepCopy());
            }

            // ---- favourites ----
            case "user_favorites": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("token无效，请重新登录");
                }
                List<JsonObject> list = new ArrayList<>();
                for (int i = favorites.size() - 1; i >= 0; i--) { // newest first
                    JsonObject c = comic(str(favorites.get(i), "mid"));
                    if (c != null && str(favorites.get(i), "uid").equals(str(u, "id"))) {
                        list.add(c);
                    }
                }
                JsonObject wrapped = new JsonObject();
                wrapped.add("favorites", array(page(list, p), c -> comicOut(c, base)));
                return ok("ok", wrapped, null);
            }
            case "add_favorite":
            case "remove_favorite": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("请先登录");
                }
                String mid = p.getOrDefault("comic_id", "");
                if (comic(mid) == null) {
                    return fail("漫画不存在");
                }
                favorites.removeIf(f -> str(f, "uid").equals(str(u, "id")) && str(f, "mid").equals(mid));
                if (action.equals("remove_favorite")) {
                    return ok("已取消收藏");
                }
                JsonObject row = new JsonObject();
                row.addProperty("uid", str(u, "id"));
                row.addProperty("mid", mid);
                row.addProperty("addtime", now());
                favorites.add(row);
                return ok("收藏成功");
            }

            // ---- author certification ----
            case "submit_author_verification":
                return submitAuthorVerification(p);
            case "check_author_verification_status":
                return checkAuthorVerification(p);

            // ---- gifts ----
            case "gift_list": {
                JsonObject wrapped = new JsonObject();
                wrapped.add("gifts", array(gifts, g -> {
                    JsonObject o = g.deepCopy();
                    o.addProperty("pic", url(base, str(g, "pic")));
                    return o;
                }));
                wrapped.addProperty("total", gifts.size());
                wrapped.addProperty("page", 1);
                wrapped.addProperty("size", gifts.size());
                wrapped.addProperty("total_pages", 1);
                return ok("ok", wrapped, wrapped.deepCopy());
            }
            case "send_gift":
                return sendGift(p);

            // ---- author's works ----
            case "get_my_works": {
                JsonObject u = auth(p);
                if (u == null) {
                    return fail("请先登录");
                }
                JsonObject works = new JsonObject();
                works.add("comics", array(filter(comics, c -> str(c, "uid").equals(str(u, "id"))), c -> comicOut(c, base)));
                JsonObject list = new JsonObject();
                list.add("works", works);
                return ok("ok", list, null);
            }
            case "add_comic":
                return addComic(p, files);
            case "add_comic_chapter":
                return addChapter(p);
            case "upload_chapter_image":
                return uploadChapterImage(p, files);
            default:
                return fail("未知的action: " + action);
        }
    }

    // ------------------------------------------------------------------ actions with more steps

    private JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("username", "").trim();
        String password = p.getOrDefault("password", "");
        String tel = p.getOrDefault("tel", "").trim();
        if (name.isEmpty() || password.isEmpty()) {
            return fail("用户名和密码不能为空");
        }
        for (JsonObject u : users) {
            if (name.equals(str(u, "name")) || (!tel.isEmpty() && tel.equals(str(u, "tel")))) {
                return fail(name.equals(str(u, "name")) ? "用户名已存在" : "手机号已注册");
            }
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId());
        u.addProperty("name", name);
        u.addProperty("password", password);
        u.addProperty("nichen", p.getOrDefault("nichen", "").isEmpty() ? name : p.get("nichen"));
        u.addProperty("tel", tel);
        u.addProperty("email", p.getOrDefault("email", ""));
        u.addProperty("vip", "0");
        u.addProperty("viptime", "");
        u.addProperty("cion", 0);
        u.addProperty("ticket", 0);
        u.addProperty("addtime", now());
        users.add(u);
        return ok("注册成功");
    }

    private JsonObject login(Map<String, String> p, String base) {
        String name = p.getOrDefault("username", "");
        for (JsonObject u : users) {
            if ((name.equals(str(u, "name")) || name.equals(str(u, "tel"))) && !name.isEmpty()
                    && p.getOrDefault("password", "").equals(str(u, "password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, str(u, "id"));
                JsonObject data = new JsonObject();
                data.add("user", userOut(u, base));
                data.addProperty("token", token);
                data.addProperty("message", "登录成功");
                JsonArray list = new JsonArray();
                list.add(userOut(u, base));
                return ok("登录成功", list, data);
            }
        }
        return fail("用户名或密码错误");
    }

    private JsonObject addAppComment(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        String content = p.getOrDefault("content", "").trim();
        if (content.isEmpty()) {
            return fail("内容不能为空");
        }
        String topic = p.getOrDefault("topic_id", "");
        if (!topic.isEmpty() && !topic.equals("0") && find(appComments, topic) == null) {
            return fail("帖子不存在");
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId());
        row.addProperty("type", p.getOrDefault("type", "comic"));
        row.addProperty("content", content);
        row.addProperty("resource_id", p.getOrDefault("resource_id", ""));
        row.addProperty("user_id", str(u, "id"));
        row.addProperty("topic_id", topic.isEmpty() ? "0" : topic);
        row.addProperty("created_at", now());
        appComments.add(row);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(row, "id"));
        return ok("评论成功", null, data);
    }

    private JsonObject addReadRecord(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject c = comic(p.get("did"));
        JsonObject ch = find(chapters, p.get("cid"));
        if (c == null || ch == null) {
            return fail("漫画或章节不存在");
        }
        String type = p.getOrDefault("type", "comic");
        // one record per user and comic: the chapter and page last read
        readRecords.removeIf(r -> str(r, "uid").equals(str(u, "id")) && str(r, "mid").equals(str(c, "id")) && type.equals(str(r, "type")));
        JsonObject row = new JsonObject();
        row.addProperty("uid", str(u, "id"));
        row.addProperty("mid", str(c, "id"));
        row.addProperty("cid", str(ch, "id"));
        row.addProperty("type", type);
        row.addProperty("page", toInt(p.get("page"), 0));
        row.addProperty("total_pages", toInt(p.get("total_pages"), 0));
        row.addProperty("addtime", now());
        row.addProperty("seq", ++seq);
        readRecords.add(row);
        return ok("ok");
    }

    private JsonObject submitAuthorVerification(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        if (p.getOrDefault("realname", "").trim().isEmpty() || p.getOrDefault("idcard", "").trim().isEmpty()) {
            return fail("请填写真实姓名和身份证号");
        }
        JsonObject old = authApplication(str(u, "id"));
        if (old != null && "1".equals(str(old, "status"))) {
            return fail("已通过认证");
        }
        authApplications.remove(old);
        JsonObject row = new JsonObject();
        row.addProperty("uid", str(u, "id"));
        for (String key : new String[] {"realname", "idcard", "rz_type", "bank", "card", "bankcity"}) {
            row.addProperty(key, p.getOrDefault(key, ""));
        }
        row.addProperty("status", "0"); // 0 pending, 1 approved, 2 rejected
        row.addProperty("addtime", now());
        authApplications.add(row);
        return ok("提交成功，请等待审核");
    }

    private JsonObject checkAuthorVerification(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject a = authApplication(str(u, "id"));
        String status = a == null ? "" : str(a, "status");
        JsonObject answer;
        if ("1".equals(status)) {
            JsonObject list = new JsonObject();
            list.addProperty("status", "1");
            list.addProperty("rz_type", str(a, "rz_type"));
            list.addProperty("status_text", "1".equals(str(a, "rz_type")) ? "个人认证" : "机构认证");
            answer = ok("ok", list, list.deepCopy());
        } else {
            answer = fail(a == null ? "未认证" : "0".equals(status) ? "认证审核中" : "认证未通过");
        }
        answer.addProperty("status", "success");
        if (a != null) {
            JsonObject info = new JsonObject();
            info.addProperty("status", status);
            answer.add("user_auth_info", info);
        }
        return answer;
    }

    private JsonObject sendGift(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject g = find(gifts, p.get("gift_id"));
        int num = toInt(p.get("num"), 0);
        if (g == null || num < 1 || comic(p.get("mid")) == null) {
            return fail("礼物或漫画不存在");
        }
        int cost = n(g, "cion") * num;
        if (n(u, "cion") < cost) {
            return fail("金币不足");
        }
        u.addProperty("cion", n(u, "cion") - cost);
        JsonObject row = new JsonObject();
        row.addProperty("uid", str(u, "id"));
        row.addProperty("gift_id", str(g, "id"));
        row.addProperty("num", num);
        row.addProperty("mid", p.get("mid"));
        row.addProperty("text", p.getOrDefault("text", ""));
        row.addProperty("addtime", now());
        giftsSent.add(row);
        return ok("赠送成功");
    }

    private JsonObject addComic(Map<String, String> p, Map<String, Multipart.Part> files) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        String name = p.getOrDefault("name", "").trim();
        if (name.isEmpty() || find(categories, p.get("cid")) == null) {
            return fail("请填写漫画名称并选择分类");
        }
        JsonObject c = new JsonObject();
        String id = nextId();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("yname", "");
        c.addProperty("cid", p.get("cid"));
        JsonArray tagIds = new JsonArray();
        if (!p.getOrDefault("tags", "").isEmpty()) {
            tagIds.add(p.get("tags"));
        }
        c.add("tags", tagIds);
        c.addProperty("author", str(u, "nichen"));
        c.addProperty("content", p.getOrDefault("text", ""));
        c.addProperty("text", p.getOrDefault("text", ""));
        c.addProperty("notice", "");
        c.addProperty("serialize", "连载");
        c.addProperty("addtime", now());
        c.addProperty("uptime", now());
        c.addProperty("uid", str(u, "id"));
        Multipart.Part cover = files.get("pic_file");
        c.addProperty("pic", cover != null ? "/uploads/" + store(cover) : "/img/cover/" + id + ".png");
        comics.add(c);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        return ok("发布成功", null, data);
    }

    private JsonObject addChapter(Map<String, String> p) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject c = comic(p.get("mid"));
        if (c == null || !str(c, "uid").equals(str(u, "id"))) {
            return fail("只能为自己的作品添加章节");
        }
        String name = p.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            return fail("章节名称不能为空");
        }
        int order = chaptersOf(str(c, "id")).stream().mapToInt(ch -> n(ch, "chapter_order")).max().orElse(0) + 1;
        JsonObject ch = new JsonObject();
        ch.addProperty("id", nextId());
        ch.addProperty("mid", str(c, "id"));
        ch.addProperty("name", name);
        ch.addProperty("addtime", now());
        ch.addProperty("chapter_order", order);
        chapters.add(ch);
        c.addProperty("uptime", now());
        JsonObject answer = ok("章节添加成功");
        answer.addProperty("chapter_id", str(ch, "id"));
        JsonObject data = new JsonObject();
        data.addProperty("chapter_id", str(ch, "id"));
        answer.add("data", data);
        return answer;
    }

    private static final Pattern DIGITS = Pattern.compile("(\\d+)");

    private JsonObject uploadChapterImage(Map<String, String> p, Map<String, Multipart.Part> files) {
        JsonObject u = auth(p);
        if (u == null) {
            return fail("请先登录");
        }
        JsonObject ch = find(chapters, p.get("chapter_id"));
        JsonObject c = ch == null ? null : comic(str(ch, "mid"));
        if (c == null || !str(c, "uid").equals(str(u, "id"))) {
            return fail("只能为自己的作品上传图片");
        }
        Multipart.Part file = files.get("image");
        if (file == null) {
            return fail("没有收到图片");
        }
        String width = "0";
        String height = "0";
        try {
            java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(file.data));
            if (img != null) {
                width = String.valueOf(img.getWidth());
                height = String.valueOf(img.getHeight());
            }
        } catch (IOException ignored) {
            // not a picture ImageIO reads: sizes stay 0
        }
        // uploads run in parallel: pages follow the time in the file name (temp_image_<ms>.jpg),
        // then arrival
        Matcher m = DIGITS.matcher(file.filename == null ? "" : file.filename);
        long ts = m.find() ? Long.parseLong(m.group(1)) : Long.MAX_VALUE;
        JsonObject image = addImage(ch, "/uploads/" + store(file), width, height, ts, ++seq);
        List<JsonObject> pages = filter(images, i -> str(i, "cid").equals(str(ch, "id")));
        pages.sort(Comparator.comparingLong((JsonObject i) -> i.get("ts").getAsLong()).thenComparingInt(i -> n(i, "arrival")));
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).addProperty("xid", i + 1);
        }
        c.addProperty("uptime", now());
        JsonObject data = new JsonObject();
        data.addProperty("id", str(image, "id"));
        return ok("上传成功", null, data);
    }

    private JsonObject addImage(JsonObject ch, String img, String width, String height, long ts, int arrival) {
        JsonObject i = new JsonObject();
        i.addProperty("id", nextId());
        i.addProperty("cid", str(ch, "id"));
        i.addProperty("mid", str(ch, "mid"));
        i.addProperty("xid", arrival);
        i.addProperty("img", img);
        i.addProperty("width", width);
        i.addProperty("height", height);
        i.addProperty("ts", ts);
        i.addProperty("arrival", arrival);
        images.add(i);
        return i;
    }

    private String store(Multipart.Part file) {
        String name = file.filename == null ? "" : file.filename;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        String stored = "u" + nextId() + ext;
        uploads.put(stored, new Upload(file.contentType != null ? file.contentType : "application/octet-stream", file.data));
        return stored;
    }

    // ------------------------------------------------------------------ output shapes

    private JsonObject comicOut(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "name", "yname", "cid", "addtime", "uptime", "author", "content"}) {
            o.addProperty(key, str(c, key));
        }
        o.addProperty("pic", url(base, str(c, "pic")));
        o.addProperty("hits", String.valueOf(n(c, "hits")));
        List<JsonObject> list = chaptersOf(str(c, "id"));
        o.addProperty("nums", String.valueOf(list.size()));
        if (!list.isEmpty()) {
            o.add("latest_chapter", chapterOut(list.get(list.size() - 1)));
        }
        return o;
    }

    private JsonObject detailOut(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "name", "yname", "content", "notice", "text", "author", "serialize", "cid", "addtime", "uptime"}) {
            o.addProperty(key, str(c, key));
        }
        o.addProperty("hits", String.valueOf(n(c, "hits")));
        o.addProperty("pic", url(base, str(c, "pic")));
        o.addProperty("cover_url", url(base, str(c, "pic")));
        return o;
    }

    private JsonObject chapterOut(JsonObject ch) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(ch, "id"));
        o.addProperty("mid", str(ch, "mid"));
        o.addProperty("name", str(ch, "name"));
        o.addProperty("addtime", str(ch, "addtime"));
        o.addProperty("chapter_order", str(ch, "chapter_order"));
        o.addProperty("xid", str(ch, "chapter_order"));
        return o;
    }

    private JsonObject userOut(JsonObject u, String base) {
        JsonObject o = new JsonObject();
        for (String key : new String[] {"id", "name", "nichen", "tel", "email", "vip", "viptime", "cion", "ticket", "addtime"}) {
            o.addProperty(key, str(u, key));
        }
        o.addProperty("pic", str(u, "pic").isEmpty() ? "" : url(base, str(u, "pic")));
        return o;
    }

    private JsonObject appCommentOut(JsonObject r, String base) {
        JsonObject o = r.deepCopy();
        JsonObject u = find(users, str(r, "user_id"));
        o.addProperty("users_name", u == null ? "" : displayName(u));
        o.addProperty("avatar", u == null || str(u, "pic").isEmpty() ? "" : url(base, str(u, "pic")));
        JsonObject topic = find(appComments, str(r, "topic_id"));
        JsonObject topicUser = topic == null ? null : find(users, str(topic, "user_id"));
        o.addProperty("topic_users_name", topicUser == null ? "" : displayName(topicUser));
        o.addProperty("reply_num", filter(appComments, x -> str(x, "topic_id").equals(str(r, "id"))).size());
        return o;
    }

    private JsonObject commentOut(JsonObject r, String base) {
        JsonObject u = find(users, str(r, "uid"));
        JsonObject o = new JsonObject();
        o.addProperty("id", str(r, "id"));
        o.addProperty("uid", str(r, "uid"));
        o.addProperty("user_name", u == null ? "" : displayName(u));
        o.addProperty("user_pic", u == null || str(u, "pic").isEmpty() ? "" : url(base, str(u, "pic")));
        o.addProperty("text", str(r, "text"));
        o.addProperty("addtime", str(r, "addtime"));
        o.addProperty("zan", n(r, "zan"));
        o.addProperty("reply_num", n(r, "reply_num"));
        return o;
    }

    private JsonObject historyOut(JsonObject r, String base) {
        JsonObject c = comic(str(r, "mid"));
        JsonObject ch = find(chapters, str(r, "cid"));
        int page = n(r, "page");
        int total = n(r, "total_pages");
        JsonObject o = new JsonObject();
        o.addProperty("id", str(r, "mid"));
        o.addProperty("name", c == null ? "" : str(c, "name"));
        o.addProperty("pic", c == null ? "" : url(base, str(c, "pic")));
        o.addProperty("chapter_id", str(r, "cid"));
        o.addProperty("chapter_name", ch == null ? "" : str(ch, "name"));
        o.addProperty("addtime", str(r, "addtime"));
        o.addProperty("read_progress", total > 0 ? Math.round(page * 100f / total) : 0);
        o.addProperty("read_page", page);
        o.addProperty("total_pages", total);
        return o;
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject comicList(List<JsonObject> all, Map<String, String> p, String base) {
        return ok("ok", array(page(all, p), c -> comicOut(c, base)), null);
    }

    private static List<JsonObject> sortedBy(List<JsonObject> list, String counter) {
        List<JsonObject> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparingInt((JsonObject c) -> n(c, counter)).reversed());
        return sorted;
    }

    private int favoriteCount(String mid) {
        return filter(favorites, f -> str(f, "mid").equals(mid)).size();
    }

    private static boolean hasTag(JsonObject c, String tagId) {
        if (c.has("tags")) {
            for (JsonElement t : c.getAsJsonArray("tags")) {
                if (t.getAsString().equals(tagId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<JsonObject> chaptersOf(String mid) {
        List<JsonObject> list = filter(chapters, ch -> str(ch, "mid").equals(mid));
        list.sort(Comparator.comparingInt(ch -> n(ch, "chapter_order")));
        return list;
    }

    private JsonObject comic(String id) {
        return find(comics, id);
    }

    private JsonObject authApplication(String uid) {
        List<JsonObject> list = filter(authApplications, a -> str(a, "uid").equals(uid));
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The user whose login token is user_token and whose id is user_id, or null. */
    private JsonObject auth(Map<String, String> p) {
        String uid = tokens.get(p.getOrDefault("user_token", ""));
        return uid != null && uid.equals(p.get("user_id")) ? find(users, uid) : null;
    }

    private static String displayName(JsonObject u) {
        return str(u, "nichen").isEmpty() ? str(u, "name") : str(u, "nichen");
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static List<JsonObject> filter(List<JsonObject> list, Predicate<JsonObject> keep) {
        return list.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
    }

    private static JsonArray array(List<JsonObject> list, java.util.function.Function<JsonObject, JsonObject> out) {
        JsonArray a = new JsonArray();
        list.forEach(o -> a.add(out.apply(o)));
        return a;
    }

    private static int pageNo(Map<String, String> p) {
        return Math.max(1, toInt(p.get("page"), 1));
    }

    private static int pageSize(Map<String, String> p) {
        int size = toInt(p.get("size"), 20);
        return size < 1 ? 20 : size;
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int from = (pageNo(p) - 1) * pageSize(p);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + pageSize(p))));
    }

    private static String url(String base, String path) {
        return path.startsWith("/") ? base + path : path;
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int n(JsonObject o, String key) {
        return toInt(str(o, key), 0);
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok(String msg, JsonElement list, JsonElement data) {
        JsonObject o = ok(msg);
        if (list != null) {
            o.add("list", list);
        }
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", msg);
        return o;
    }
}
