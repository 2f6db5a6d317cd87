/*
 * Stand-in for the forum server that this machine cannot reach: its endpoints. Every request is
 * answered from, and may change, the in-memory Forum. JSON answers use the forum's envelope
 * (status 0 on success; status -1 and the forum's error code in message otherwise); the policy, push
 * and meta answers have their own shapes. Requests without tsdmapp=1 get small HTML pages, as the
 * app's WebView would. One lock covers the whole forum, so requests are handled one at a time.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import org.json.*;
import stubserver.Forum.*;
import stubserver.ForumServer.Req;
import stubserver.ForumServer.Res;

final class Api {
    final Forum f;
    final SecureRandom random = new SecureRandom();

    Api(Forum f) {
        this.f = f;
    }

    Res serve(Req r) throws Exception {
        synchronized (f) {
            Session s = f.sessions.get(r.cookies.get(f.cookieName));
            if (s != null && f.users.containsKey(s.uid)) {
                r.session = s;
                r.user = f.users.get(s.uid);
            }
            return route(r);
        }
    }

    Res route(Req r) throws Exception {
        String path = r.path, mod = r.q("mod"), action = r.q("action");
        switch (path) {
            case "net.belsalin.tut/v2/policies": return json(f.policies);
            case "net.belsalin.tut/v2/push": return push();
            case "net.belsalin.tut/meta": return oldMeta();
            case "stubserver/reset": f.load(); return json(ok());
            case "uc_server/avatar.php": return image(48, 48, "avatar" + r.q("uid"));
            case "connect.php": case "xwb.php":
                return page("第三方登录", "<p>The stand-in forum cannot sign in through other sites.</p>");
            case "member.php":
                if (!"logging".equals(mod)) break;
                if ("logout".equals(action)) return logout(r);
                return "yes".equals(r.q("loginsubmit")) ? login(r) : loginCheck(r);
            case "plugin.php":
                switch (r.q("id")) {
                    case "oracle:verify": return captcha();
                    case "minerva:meta": return meta();
                    case "minerva:friend": return friends(r);
                    case "Kahrpba:usernotify": return timeline(r);
                    case "Kahrpba:search": return search(r);
                    case "dsu_paulsign:sign": return checkIn(r);
                }
                return err("plugin_nonexistence");
            case "forum.php":
                switch (mod) {
                    case "": case "index": return r.p.containsKey("gid") ? forumEntries(r) : groups(r);
                    case "forumdisplay": return forumDisplay(r);
                    case "viewthread": return viewThread(r);
                    case "post": return post(r, action);
                    case "redirect": return redirect(r);
                    case "misc":
                        if ("rate".equals(action)) return r.p.containsKey("ratesubmit") ? rate(r) : rateForm(r);
                        if ("pay".equals(action)) return pay(r);
                        break;
                    case "app": return page("我的收藏", "<p>No favourites.</p>");
                }
                break;
            case "home.php":
                if ("spacecp".equals(mod) && "pm".equals(r.q("ac"))) return sendPm(r);
                if ("spacecp".equals(mod) && "friend".equals(r.q("ac"))) return addFriend(r);
                if (!"space".equals(mod)) break;
                switch (r.q("do")) {
                    case "pm":
                        if ("view".equals(r.q("subop"))) return viewPm(r);
                        if ("viewg".equals(r.q("subop"))) return viewAnnouncement(r);
                        return pmList(r);
                    case "notice": return "check".equals(r.q("op")) ? poll(r) : noticeList(r);
                    default: return profile(r);
                }
            default:
                if (path.matches("(?i).+\\.(png|jpe?g|gif)"))
                    return path.contains("attachment/forum/") ? image(160, 90, path) : image(32, 32, path);
        }
        if (r.app()) return err("undefined_action");
        Res res = page("404", "<p>Not on the stand-in forum: " + Forum.esc(r.target) + "</p>");
        res.code = 404;
        return res;
    }

    // ---- answers ----

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 0);
    }

    static Res json(Object o) {
        return Res.text(200, "application/json; charset=utf-8", o.toString());
    }

    static Res err(String code) throws JSONException {
        return json(new JSONObject().put("status", -1).put("message", code));
    }

    /** The answer to a form: JSON for the app, a page for the browser. */
    static Res done(Req r, JSONObject o) throws JSONException {
        return r.app() ? json(o) : page("提示", "<p>" + Forum.esc(o.optString("message", "OK")) + "</p>");
    }

    static Res fail(Req r, String code) throws JSONException {
        return done(r, new JSONObject().put("status", -1).put("message", code));
    }

    static Res page(String title, String body) {
        return Res.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + Forum.esc(title) + " - stand-in forum</title></head><body><h1>" + Forum.esc(title) + "</h1>" + body + "</body></html>");
    }

    static Res image(int w, int h, String key) {
        Res r = new Res();
        r.type = "image/png";
        r.body = ForumServer.png(w, h, key);
        return r;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String token(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    /** The formhash of the session, and the clienthash md5("TSDM_APP_"+formhash) when one is sent. */
    String checkHash(Req r) throws Exception {
        if (!r.session.formhash.equals(r.q("formhash"))) return "submit_invalid";
        if (r.p.containsKey("clienthash") && !r.q("clienthash").equalsIgnoreCase(md5("TSDM_APP_" + r.session.formhash)))
            return "submit_invalid";
        return null;
    }

    JSONObject values(Topic t, Post p) throws JSONException {
        return new JSONObject().put("fid", t.fid).put("tid", t.tid).put("pid", p.pid);
    }

    // ---- sign-in ----

    Res captcha() {
        String sid = token(8), alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", text = "";
        for (int i = 0; i < 4; i++) text += alphabet.charAt(random.nextInt(alphabet.length()));
        f.captchas.put(sid, text);
        if (f.captchas.size() > 200) f.captchas.remove(f.captchas.keySet().iterator().next());
        // The captcha answer is logged and published as the stubserver.captcha system properties,
        // so code in the same JVM can read it; a real forum never reveals the answer.
        ForumServer.log("captcha X-Discuz-Session-Id=" + sid + " text=" + text);
        System.setProperty("stubserver.captcha", text);
        System.setProperty("stubserver.captcha.session", sid);
        return image(100, 40, "captcha" + sid).header("X-Discuz-Session-Id", sid);
    }

    Res login(Req r) throws Exception {
        // The captcha named by tsdm_verify_prikey (old flow) or any one issued (LoginActivity sends no session
        // id); it is checked whenever a captcha is sent, and used up by the sign-in that succeeds.
        String sid = r.q("tsdm_verify_prikey"), code = r.q("tsdm_verify").trim(), hit = null;
        if (!sid.isEmpty() || !code.isEmpty() || f.captchaRequired) {
            for (Map.Entry<String, String> c : f.captchas.entrySet())
                if ((sid.isEmpty() || sid.equals(c.getKey())) && c.getValue().equalsIgnoreCase(code)) hit = c.getKey();
            if (hit == null) return err("err_login_captcha_invalid");
        }
        String cred = r.q("username").trim();
        User u = null;
        for (User x : f.users.values()) {
            switch (r.q("fastloginfield")) {
                case "uid": if (String.valueOf(x.uid).equals(cred)) u = x; break;
                case "email": if (x.email.equalsIgnoreCase(cred)) u = x; break;
                default: if (x.username.equalsIgnoreCase(cred)) u = x;
            }
        }
        String key = u != null ? "uid:" + u.uid : "name:" + cred.toLowerCase(Locale.ROOT);
        long[] fl = f.failures.get(key);
        long now = Forum.now();
        if (fl != null && now - fl[1] >= f.strikeSeconds) f.failures.remove(key);
        else if (fl != null && fl[0] >= f.strikeLimit) return err("login_strike");
        int qid = r.i("questionid", 0);
        String answer = r.q("answer").trim();
        if (u != null && u.password.equals(r.q("password")) && u.questionId > 0 && qid == 0) return err("login_question_empty");
        if (u == null || !u.password.equals(r.q("password"))
                || (u.questionId > 0 ? qid != u.questionId || !answer.equals(u.answer) : qid > 0 && !answer.isEmpty())) {
            f.failures.merge(key, new long[] {1, now}, (a, b) -> new long[] {a[0] + 1, now});
            return err("login_invalid");
        }
        f.failures.remove(key);
        if (hit != null) f.captchas.remove(hit);
        Session s = new Session();
        s.token = token(32);
        s.formhash = token(8);
        s.uid = u.uid;
        f.sessions.put(s.token, s);
        return json(ok().put("message", "location_login_succeed_mobile").put("values", new JSONObject().put("uid", u.uid)
                .put("username", u.username).put("usergroup", f.group(u).title).put("groupid", u.gid).put("formhash", s.formhash)))
                .header("Set-Cookie", f.cookieName + "=" + s.token + "; path=/; Max-Age=2592000; HttpOnly");
    }

    Res loginCheck(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        return json(ok().put("message", "login_succeed").put("values", new JSONObject().put("uid", r.user.uid)
                .put("username", r.user.username).put("usergroup", f.group(r.user).title).put("groupid", r.user.gid)));
    }

    Res logout(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        if (!r.session.formhash.equals(r.q("formhash"))) return fail(r, "submit_invalid");
        f.sessions.remove(r.session.token);
        return done(r, ok().put("message", "logout_succeed"))
                .header("Set-Cookie", f.cookieName + "=deleted; path=/; Max-Age=0");
    }

    // ---- forums and threads ----

    Res groups(Req r) throws Exception {
        JSONArray a = new JSONArray();
        StringBuilder html = new StringBuilder();
        for (Category c : f.categories.values()) {
            a.put(new JSONObject().put("gid", c.gid).put("title", c.name));
            html.append("<h2>").append(Forum.esc(c.name)).append("</h2><ul>");
            for (Board b : f.boards.values())
                if (b.gid == c.gid && b.parent == 0)
                    html.append("<li><a href=\"forum.php?mod=forumdisplay&amp;fid=").append(b.fid).append("\">")
                            .append(Forum.esc(b.name)).append("</a></li>");
            html.append("</ul>");
        }
        return r.app() ? json(ok().put("group", a)) : page("论坛", html.toString());
    }

    String icon(Board b) {
        return f.url("data/attachment/common/forum_" + b.fid + ".png");
    }

    Res forumEntries(Req r) throws Exception {
        Category c = f.categories.get(r.i("gid", 0));
        if (c == null) return err("forum_nonexistence");
        JSONArray a = new JSONArray();
        for (Board b : f.boards.values()) {
            if (b.gid != c.gid || b.parent != 0) continue;
            int[] n = f.counts(b);
            a.put(new JSONObject().put("fid", b.fid).put("title", b.name).put("todaypost", n[2]).put("threads", n[0])
                    .put("posts", n[1]).put("description", b.description).put("icon", icon(b)));
        }
        return json(ok().put("gid", c.gid).put("groupname", c.name).put("forum", a));
    }

    static String showstyle(Topic t) {
        return (t.bold ? "font-weight: bold;" : "") + (t.color.isEmpty() ? "" : (t.bold ? " " : "") + "color: " + t.color.toUpperCase(Locale.ROOT) + ";");
    }

    Res forumDisplay(Req r) throws Exception {
        Board b = f.boards.get(r.i("fid", 0));
        if (b == null) return r.app() ? err("forum_nonexistence") : page("提示", "forum_nonexistence");
        List<Topic> all = f.topicsOf(b.fid);
        int per = f.threadsPerPage, pages = Math.max(1, (all.size() + per - 1) / per);
        int page = Math.min(Math.max(1, r.i("page", 1)), pages);
        List<Topic> shown = all.subList((page - 1) * per, Math.min(all.size(), page * per));
        if (!r.app()) {
            StringBuilder html = new StringBuilder("<ul>");
            for (Topic t : shown)
                html.append("<li><a href=\"forum.php?mod=viewthread&amp;tid=").append(t.tid).append("\">")
                        .append(Forum.esc(t.subject)).append("</a> ").append(Forum.esc(f.name(t.authorid))).append("</li>");
            return page(b.name, html + "</ul><p>" + page + "/" + pages + "</p>");
        }
        JSONArray threads = new JSONArray(), subs = new JSONArray(), mods = new JSONArray(), rec = new JSONArray(), types = new JSONArray();
        for (Topic t : shown) {
            Post last = Forum.last(t);
            threads.put(new JSONObject().put("tid", t.tid).put("title", Forum.esc(t.subject)).put("authorid", t.authorid)
                    .put("author", f.name(t.authorid)).put("displayorder", t.displayorder).put("showstyle", showstyle(t))
                    .put("lastposter", f.name(last.authorid)).put("lastpost", last.dateline).put("dateline", t.posts.get(0).dateline)
                    .put("closed", t.closed).put("readperm", t.readperm).put("price", t.price).put("views", t.views)
                    .put("replies", t.posts.size() - 1).put("typeid", t.typeid));
        }
        for (Board s : f.children(b.fid)) {
            int[] n = f.counts(s);
            subs.put(new JSONObject().put("fid", s.fid).put("name", Forum.esc(s.name)).put("todaypost", n[2])
                    .put("threads", n[0]).put("posts", n[1]).put("icon", icon(s)));
        }
        for (int uid : b.moderators) mods.put(new JSONObject().put("uid", uid).put("username", f.name(uid)));
        for (int tid : b.recommend)
            if (f.topics.containsKey(tid)) rec.put(new JSONObject().put("tid", tid).put("title", f.topics.get(tid).subject));
        for (Map.Entry<Integer, String> e : b.types.entrySet()) types.put(new JSONObject().put("typeid", e.getKey()).put("name", e.getValue()));
        JSONObject o = ok().put("fid", b.fid).put("forumname", b.name).put("threadcnt", per).put("total", all.size())
                .put("page", page).put("thread", threads).put("subforum", subs).put("moderator", mods).put("recommend", rec)
                .put("threadtype", types).put("ismoderator", f.isModerator(r.user, b) ? 1 : 0);
        if (r.session != null) o.put("formhash", r.session.formhash);
        return json(o);
    }

    JSONObject postJson(Post p, int floor, User viewer) throws JSONException {
        User a = f.users.get(p.authorid);
        Group g = f.group(a);
        Map<Integer, Integer> sums = new TreeMap<>();
        JSONArray log = new JSONArray(), sumArr = new JSONArray();
        for (Rate rt : p.rates) {
            JSONArray sc = new JSONArray();
            for (Map.Entry<Integer, Integer> e : rt.scores.entrySet()) {
                sc.put(e.getKey() + ":" + e.getValue());
                sums.merge(e.getKey(), e.getValue(), Integer::sum);
            }
            log.put(new JSONObject().put("uid", rt.uid).put("username", f.name(rt.uid)).put("reason", Forum.esc(rt.reason))
                    .put("dateline", rt.dateline).put("score", sc));
        }
        for (Map.Entry<Integer, Integer> e : sums.entrySet()) sumArr.put(e.getKey() + ":" + e.getValue());
        return new JSONObject().put("pid", p.pid).put("tid", p.tid).put("authorid", p.authorid).put("author", a.username)
                .put("avatar", f.avatar(a.uid)).put("authortitle", "<font color=\"" + g.color + "\">" + Forum.esc(g.title) + "</font>")
                .put("author_nickname", Forum.esc(a.nickname)).put("authorgid", a.gid).put("timestamp", p.dateline)
                .put("message", f.render(p, viewer)).put("floor", floor).put("platform", p.platform)
                .put("ratelogextcredits", sumArr).put("ratelog", log);
    }

    Res viewThread(Req r) throws Exception {
        Topic t = f.topics.get(r.i("tid", 0));
        if (t == null) return r.app() ? err("thread_nonexistence") : page("提示", "thread_nonexistence");
        Board b = f.boards.get(t.fid);
        User u = r.user;
        if (t.readperm > f.group(u).readaccess && !(u != null && (u.uid == t.authorid || f.isModerator(u, b))))
            return r.app() ? err("thread_nopermission") : page("提示", "thread_nopermission");
        t.views++;
        int per = f.postsPerPage, pages = Math.max(1, (t.posts.size() + per - 1) / per);
        int page = Math.min(Math.max(1, r.i("page", 1)), pages);
        JSONArray list = new JSONArray();
        StringBuilder html = new StringBuilder();
        for (int i = (page - 1) * per; i < Math.min(t.posts.size(), page * per); i++) {
            Post p = t.posts.get(i);
            list.put(postJson(p, i + 1, u));
            html.append("<div id=\"pid").append(p.pid).append("\"><p><b>#").append(i + 1).append(' ')
                    .append(Forum.esc(f.name(p.authorid))).append("</b></p>").append(f.render(p, u)).append("</div><hr>");
        }
        if (!r.app()) return page(t.subject, html + "<p>" + page + "/" + pages + "</p>");
        JSONObject names = new JSONObject();
        for (Map.Entry<Integer, String> e : f.extcredits.entrySet()) names.put(String.valueOf(e.getKey()), e.getValue());
        JSONObject o = ok().put("fid", t.fid).put("tid", t.tid).put("subject", Forum.esc(t.subject))
                .put("thread_authorid", t.authorid).put("thread_author", f.name(t.authorid)).put("totalpost", t.posts.size() - 1)
                .put("tpp", per).put("page", page).put("views", t.views).put("closed", t.closed)
                .put("thread_paid", f.hasPaid(u, t) ? 1 : 0).put("thread_price", t.price)
                .put("ismoderator", f.isModerator(u, b) ? 1 : 0).put("postlist", list).put("extcreditsname", names);
        if (r.session != null) o.put("formhash", r.session.formhash);
        return json(o);
    }

    Res redirect(Req r) throws Exception {
        Post p;
        if ("lastpost".equals(r.q("goto"))) {
            Topic t = f.topics.get(r.i("tid", 0));
            p = t == null ? null : Forum.last(t);
        } else {
            p = f.posts.get(r.i("pid", 0));
        }
        if (p == null) return fail(r, "thread_nonexistence");
        Topic t = f.topics.get(p.tid);
        int page = t.posts.indexOf(p) / f.postsPerPage + 1;
        String loc = "http://" + r.host + "/forum.php?mod=viewthread&tid=" + t.tid + "&page=" + page
                + (r.app() ? "&mobile=yes&tsdmapp=1" : "") + "#pid" + p.pid;
        Res res = Res.text(302, "text/html; charset=utf-8", "<a href=\"" + Forum.esc(loc) + "\">" + Forum.esc(loc) + "</a>");
        return res.header("Location", loc);
    }

    // ---- posting ----

    Res post(Req r, String action) throws Exception {
        if (r.user == null) return err("postperm_login_nopermission");
        boolean submit = "yes".equals(r.q("topicsubmit")) || "yes".equals(r.q("replysubmit")) || "yes".equals(r.q("editsubmit"));
        switch (action) {
            case "newthread": return submit ? newThread(r) : newThreadForm(r);
            case "reply": return submit ? reply(r) : replyForm(r);
            case "edit": return submit ? edit(r) : editForm(r);
        }
        return err("undefined_action");
    }

    String flood(User u) {
        boolean tooSoon = f.floodctrl > 0 && !f.group(u).disablePostCtrl && Forum.now() - f.lastPostTime(u.uid) < f.floodctrl;
        return tooSoon ? "post_flood_ctrl" : null;
    }

    Post addPost(Topic t, Req r, String message) {
        Post p = new Post();
        p.pid = f.posts.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        p.tid = t.tid;
        p.authorid = r.user.uid;
        p.dateline = Forum.now();
        p.message = message;
        p.platform = r.ua.contains("Android") ? 1 : r.ua.contains("iPhone") ? 2 : "yes".equals(r.q("mobile")) ? -1 : 0;
        t.posts.add(p);
        f.posts.put(p.pid, p);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[@\\]([^\\[]+?)\\[/@\\]").matcher(message);
        while (m.find()) {
            User to = f.byName(m.group(1));
            if (to != null) f.notify(to.uid, r.user, f.userLink(r.user) + " 在主题 " + f.postLink(p, t.subject) + " 中提到了您");
        }
        return p;
    }

    Res newThreadForm(Req r) throws Exception {
        Board b = f.boards.get(r.i("fid", 0));
        if (b == null) return err("forum_nonexistence");
        JSONArray types = new JSONArray();
        for (Map.Entry<Integer, String> e : b.types.entrySet()) types.put(new JSONObject().put("typeid", e.getKey()).put("name", e.getValue()));
        return json(ok().put("formhash", r.session.formhash).put("fid", b.fid).put("forumname", b.name).put("typeids", types)
                .put("category_required", b.categoryRequired ? 1 : 0));
    }

    Res newThread(Req r) throws Exception {
        Board b = f.boards.get(r.i("fid", 0));
        if (b == null) return err("forum_nonexistence");
        String bad = checkHash(r), subject = r.q("subject").trim(), message = r.q("message");
        int typeid = r.i("typeid", 0);
        if (bad == null && (subject.isEmpty() || message.trim().isEmpty())) bad = "post_sm_isnull";
        if (bad == null && subject.length() > 80) bad = "post_subject_toolong";
        if (bad == null && message.length() > f.maxpostsize) bad = "post_message_toolong";
        if (bad == null && b.categoryRequired && !b.types.containsKey(typeid)) bad = "post_type_isnull";
        if (bad == null) bad = flood(r.user);
        if (bad != null) return err(bad);
        Topic t = new Topic();
        t.tid = f.topics.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        t.fid = b.fid;
        t.subject = subject;
        t.authorid = r.user.uid;
        t.typeid = b.types.containsKey(typeid) ? typeid : 0;
        t.readperm = Math.min(255, Math.max(0, r.i("readperm", 0)));
        t.price = Math.min(65535, Math.max(0, r.i("price", 0)));
        f.topics.put(t.tid, t);
        Post p = addPost(t, r, message);
        return json(ok().put("message", "post_newthread_succeed").put("values", values(t, p)));
    }

    String quoteHead(Post q) {
        return "[quote][size=2][url=forum.php?mod=redirect&goto=findpost&pid=" + q.pid + "&ptid=" + q.tid + "][color=#999999]"
                + f.name(q.authorid) + " 发表于 " + Forum.date(q.dateline) + "[/color][/url][/size]\n";
    }

    Res replyForm(Req r) throws Exception {
        Topic t = f.topics.get(r.i("tid", 0));
        if (t == null) return err("thread_nonexistence");
        if (t.closed != 0 && !f.isModerator(r.user, f.boards.get(t.fid))) return err("post_thread_closed");
        Post q = f.posts.get(r.i("repquote", 0));
        if (q != null && q.tid != t.tid) q = null;
        String text = q == null ? "" : Forum.plain(q.message);
        return json(ok().put("formhash", r.session.formhash).put("fid", t.fid).put("tid", t.tid).put("subject", Forum.esc(t.subject))
                .put("noticeauthor", q == null ? "" : "q|" + q.authorid + "|" + f.name(q.authorid))
                .put("noticeauthormsg", text).put("noticetrimstr", q == null ? "" : quoteHead(q) + text + "[/quote]"));
    }

    Res reply(Req r) throws Exception {
        Topic t = f.topics.get(r.i("tid", 0));
        if (t == null) return err("thread_nonexistence");
        String bad = checkHash(r), message = r.q("message");
        if (bad == null && t.closed != 0 && !f.isModerator(r.user, f.boards.get(t.fid))) bad = "post_thread_closed";
        if (bad == null && message.trim().isEmpty()) bad = "post_sm_isnull";
        if (bad == null) bad = flood(r.user);
        if (bad != null) return err(bad);
        if (!r.q("noticetrimstr").isEmpty()) message = r.q("noticetrimstr") + "\n\n" + message;
        Post p = addPost(t, r, message);
        int to = t.authorid;
        String verb = "回复了您的帖子", na = r.q("noticeauthor");
        Post target = f.posts.get(r.i("reppid", 0));
        if (na.matches("[qr]\\|\\d+\\|.*")) {
            to = Integer.parseInt(na.split("\\|")[1]);
            if (na.startsWith("q")) verb = "引用了您的帖子";
        } else if (target != null && target.tid == t.tid) {
            to = target.authorid;
        }
        f.notify(to, r.user, f.userLink(r.user) + " " + verb + " " + f.postLink(p, t.subject));
        return json(ok().put("message", "post_reply_succeed").put("values", values(t, p)));
    }

    Res editForm(Req r) throws Exception {
        Post p = f.posts.get(r.i("pid", 0));
        if (p == null) return err("post_nonexistence");
        Topic t = f.topics.get(p.tid);
        Board b = f.boards.get(t.fid);
        if (p.authorid != r.user.uid && !f.isModerator(r.user, b)) return err("post_edit_nopermission");
        boolean first = t.posts.get(0) == p;
        JSONArray jar = new JSONArray();
        for (Map.Entry<Integer, String> e : b.types.entrySet()) jar.put(new JSONObject().put(String.valueOf(e.getKey()), e.getValue()));
        return json(ok().put("formhash", r.session.formhash).put("fid", t.fid).put("tid", t.tid).put("pid", p.pid)
                .put("isfirst", first ? 1 : 0).put("readperm", t.readperm).put("price", t.price)
                .put("subject", first ? t.subject : "").put("message", p.message).put("typeid", t.typeid).put("typeidjar", jar));
    }

    Res edit(Req r) throws Exception {
        Post p = f.posts.get(r.i("pid", 0));
        if (p == null) return err("post_nonexistence");
        Topic t = f.topics.get(p.tid);
        Board b = f.boards.get(t.fid);
        boolean first = t.posts.get(0) == p;
        String bad = checkHash(r), subject = r.q("subject").trim(), message = r.q("message");
        int typeid = r.i("typeid", 0);
        if (bad == null && p.authorid != r.user.uid && !f.isModerator(r.user, b)) bad = "post_edit_nopermission";
        if (bad == null && (message.trim().isEmpty() || first && subject.isEmpty())) bad = "post_sm_isnull";
        if (bad == null && subject.length() > 80) bad = "post_subject_toolong";
        if (bad == null && first && r.p.containsKey("typeid") && b.categoryRequired && !b.types.containsKey(typeid))
            bad = "post_type_isnull";
        if (bad != null) return err(bad);
        p.message = message;
        p.editedBy = r.user.username;
        p.editedAt = Forum.now();
        if (first) {
            t.subject = subject;
            if (r.p.containsKey("typeid")) t.typeid = b.types.containsKey(typeid) ? typeid : 0;
            if (r.p.containsKey("readperm")) t.readperm = Math.min(255, Math.max(0, r.i("readperm", 0)));
            if (r.p.containsKey("price")) t.price = Math.min(65535, Math.max(0, r.i("price", 0)));
        }
        return json(ok().put("message", "post_edit_succeed").put("values", values(t, p)));
    }

    // ---- rating and paying ----

    String rateRefusal(User u, Post p) {
        if (p.authorid == u.uid) return "thread_rate_member_invalid";
        if (f.group(u).raterange.isEmpty()) return "thread_rate_nopermission";
        if (!f.dupkarmarate) for (Rate rt : p.rates) if (rt.uid == u.uid) return "thread_rate_duplicate";
        return null;
    }

    Res rateForm(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        Post p = f.posts.get(r.i("pid", 0));
        if (p == null) return err("rate_post_error");
        String bad = rateRefusal(r.user, p);
        if (bad != null) return err(bad);
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, int[]> e : f.group(r.user).raterange.entrySet()) {
            int[] range = e.getValue();
            items.put(new JSONObject().put("id", e.getKey() - 1).put("name", f.extcredits.get(e.getKey()))
                    .put("available", f.remaining(r.user, e.getKey())).put("floor", range[0]).put("ceil", range[1]).put("perday", range[2]));
        }
        return json(ok().put("formhash", r.session.formhash).put("tid", p.tid).put("pid", p.pid).put("multiplier", 1).put("items", items));
    }

    Res rate(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        Post p = f.posts.get(r.i("pid", 0));
        String bad = checkHash(r);
        if (bad == null && p == null) bad = "rate_post_error";
        if (bad == null) bad = rateRefusal(r.user, p);
        Rate rt = new Rate();
        for (String k : r.p.keySet()) {
            if (bad != null || !k.matches("score\\d+") || r.i(k, 0) == 0) continue;
            int ext = Integer.parseInt(k.substring(5)), v = r.i(k, 0);
            int[] range = f.group(r.user).raterange.get(ext);
            if (range == null || v < range[0] || v > range[1]) bad = "thread_rate_range_invalid";
            else if (Math.abs(v) > f.remaining(r.user, ext)) bad = "thread_rate_ctrl";
            else rt.scores.put(ext, v);
        }
        if (bad == null && rt.scores.isEmpty()) bad = "thread_rate_range_invalid";
        if (bad != null) return err(bad);
        rt.uid = r.user.uid;
        rt.reason = r.q("reason");
        rt.dateline = Forum.now();
        p.rates.add(rt);
        User author = f.users.get(p.authorid);
        StringBuilder what = new StringBuilder();
        for (Map.Entry<Integer, Integer> e : rt.scores.entrySet()) {
            author.ext.merge(e.getKey(), e.getValue(), Integer::sum);
            what.append(' ').append(f.extcredits.get(e.getKey())).append(' ').append(e.getValue() > 0 ? "+" : "").append(e.getValue());
        }
        if ("on".equals(r.q("sendreasonpm")))
            f.notify(author.uid, r.user, f.userLink(r.user) + " 评分了您的帖子 " + f.postLink(p, f.topics.get(p.tid).subject)
                    + Forum.esc(what.toString()) + (rt.reason.isEmpty() ? "" : " 理由: " + Forum.esc(rt.reason)));
        return json(ok().put("message", "thread_rate_succeed"));
    }

    /** Buying a priced thread with extcredits2, from the browser page the app opens. */
    Res pay(Req r) throws Exception {
        Topic t = f.topics.get(r.i("tid", 0));
        if (t == null) return fail(r, "thread_nonexistence");
        if (r.user == null) return fail(r, "to_login");
        if (!"yes".equals(r.q("paysubmit")))
            return page("购买主题", "<p>" + Forum.esc(t.subject) + ": " + t.price + " " + f.extcredits.get(2) + "</p>"
                    + "<form method=\"post\" action=\"forum.php?mod=misc&amp;action=pay&amp;paysubmit=yes&amp;tid=" + t.tid + "\">"
                    + "<input type=\"hidden\" name=\"formhash\" value=\"" + r.session.formhash + "\"><button>购买</button></form>");
        String bad = checkHash(r);
        if (bad != null) return fail(r, bad);
        if (f.hasPaid(r.user, t)) return fail(r, "thread_pay_succeed");
        if (r.user.ext.getOrDefault(2, 0) < t.price) return fail(r, "credits_balance_insufficient");
        r.user.ext.merge(2, -t.price, Integer::sum);
        f.users.get(t.authorid).ext.merge(2, t.price, Integer::sum);
        t.buyers.add(r.user.uid);
        return done(r, ok().put("message", "thread_pay_succeed"));
    }

    // ---- users ----

    Res profile(Req r) throws Exception {
        User u = r.p.containsKey("uid") ? f.users.get(r.i("uid", 0))
                : r.p.containsKey("username") ? f.byName(r.q("username")) : r.user;
        if (u == null && !r.p.containsKey("uid") && !r.p.containsKey("username")) return fail(r, "login_before_enter_home");
        if (u == null) return fail(r, "space_does_not_exist");
        Group g = f.group(u);
        User cp = f.users.get(u.cpuid);
        JSONObject o = ok().put("uid", u.uid).put("username", u.username).put("nickname", Forum.esc(u.nickname))
                .put("gid", u.gid).put("aid", g.radminid).put("groupname", g.title).put("credits", f.credits(u));
        for (Map.Entry<Integer, String> e : f.extcredits.entrySet())
            o.put("extcredits" + e.getKey(), e.getValue() + ":" + u.ext.getOrDefault(e.getKey(), 0));
        o.put("avatar", f.avatar(u.uid)).put("threads", f.threadsBy(u.uid)).put("posts", f.postsBy(u.uid))
                .put("readaccess", g.readaccess).put("regdate", Forum.date(u.regdate)).put("cpuid", cp == null ? 0 : cp.uid)
                .put("cpusername", cp == null ? "" : cp.username).put("customstatus", Forum.esc(u.customstatus));
        if (r.app()) return json(o);
        return page(u.username, "<p><img src=\"" + Forum.esc(f.avatar(u.uid)) + "\"> UID " + u.uid + ", " + Forum.esc(g.title) + ", "
                + f.credits(u) + " credits, " + f.postsBy(u.uid) + " posts</p>");
    }

    Res friends(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        JSONArray a = new JSONArray();
        for (int uid : r.user.friends) a.put(new JSONObject().put("uid", uid).put("username", f.name(uid)));
        return json(ok().put("friend_list", a));
    }

    Res addFriend(Req r) throws Exception {
        User to = f.users.get(r.i("uid", 0));
        if (r.user == null) return fail(r, "to_login");
        if (to == null) return fail(r, "space_does_not_exist");
        if (!"yes".equals(r.q("addsubmit")))
            return page("加为好友", "<form method=\"post\" action=\"home.php?mod=spacecp&amp;ac=friend&amp;op=add&amp;addsubmit=yes&amp;uid="
                    + to.uid + "\"><input type=\"hidden\" name=\"formhash\" value=\"" + r.session.formhash + "\">"
                    + Forum.esc(to.username) + " <button>加为好友</button></form>");
        String bad = checkHash(r);
        if (bad == null && to == r.user) bad = "friend_self_error";
        if (bad == null && r.user.friends.contains(to.uid)) bad = "friend_repeatedly_add";
        if (bad != null) return fail(r, bad);
        r.user.friends.add(to.uid);
        to.friends.add(r.user.uid);
        f.notify(to.uid, r.user, f.userLink(r.user) + " 加您为好友");
        return done(r, ok().put("message", "friends_add_succeed"));
    }

    /** The daily check-in: a form, then once a day 2 of extcredits2. */
    Res checkIn(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        if (r.user.signed >= Forum.todayStart()) return fail(r, "sign_already_today");
        if (!"qiandao".equals(r.q("operation")))
            return page("每日签到", "<form method=\"post\" action=\"plugin.php?id=dsu_paulsign:sign&amp;operation=qiandao\">"
                    + "<input type=\"hidden\" name=\"formhash\" value=\"" + r.session.formhash + "\"><button>签到</button></form>");
        String bad = checkHash(r);
        if (bad != null) return fail(r, bad);
        r.user.signed = Forum.now();
        r.user.ext.merge(2, 2, Integer::sum);
        return done(r, ok().put("message", "sign_succeed"));
    }

    // ---- messages, notices, timeline ----

    List<Pm> pmsOf(User u) {
        List<Pm> l = new ArrayList<>();
        for (Pm m : f.pms) if (m.from == u.uid || m.to == u.uid) l.add(m);
        l.sort(Comparator.comparingLong(m -> m.dateline));
        return l;
    }

    Res pmList(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        Map<Integer, Pm> last = new LinkedHashMap<>();
        Set<Integer> unread = new HashSet<>();
        for (Pm m : pmsOf(r.user)) {
            int peer = m.from == r.user.uid ? m.to : m.from;
            last.remove(peer);
            last.put(peer, m);
            if (m.to == r.user.uid && !m.read) unread.add(peer);
        }
        List<Integer> peers = new ArrayList<>(last.keySet());
        Collections.reverse(peers);
        JSONArray a = new JSONArray();
        for (int peer : peers) {
            Pm m = last.get(peer);
            a.put(new JSONObject().put("uid", peer).put("tousername", f.name(peer)).put("nodeauthor", f.name(m.from))
                    .put("authorid", m.from).put("timestamp", m.dateline).put("message", Forum.esc(m.message))
                    .put("subject", "").put("new", unread.contains(peer) ? 1 : 0));
        }
        return json(ok().put("list", a).put("count", a.length()));
    }

    Res viewPm(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        User peer = f.users.get(r.i("touid", 0));
        if (peer == null) return fail(r, "space_does_not_exist");
        StringBuilder html = new StringBuilder("<ul>");
        for (Pm m : pmsOf(r.user)) {
            if (m.from != peer.uid && m.to != peer.uid) continue;
            if (m.to == r.user.uid) m.read = true;
            html.append("<li>").append(Forum.esc(f.name(m.from))).append(" (").append(Forum.date(m.dateline)).append("): ")
                    .append(Forum.esc(m.message)).append("</li>");
        }
        return page("与 " + peer.username + " 的短消息", html + "</ul>" + pmForm(r, peer));
    }

    String pmForm(Req r, User to) {
        return "<form method=\"post\" action=\"home.php?mod=spacecp&amp;ac=pm&amp;op=send&amp;pmsubmit=yes&amp;touid=" + to.uid
                + "\"><input type=\"hidden\" name=\"formhash\" value=\"" + r.session.formhash + "\">"
                + "<textarea name=\"message\"></textarea><button>发送</button></form>";
    }

    Res sendPm(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        User to = r.p.containsKey("username") ? f.byName(r.q("username")) : f.users.get(r.i("touid", 0));
        if (to == null || to == r.user) return fail(r, "space_does_not_exist");
        if (!"yes".equals(r.q("pmsubmit"))) return page("发送短消息给 " + to.username, pmForm(r, to));
        String bad = checkHash(r);
        if (bad == null && r.q("message").trim().isEmpty()) bad = "unable_to_send_air_news";
        if (bad != null) return fail(r, bad);
        Pm m = new Pm();
        m.id = f.pms.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        m.from = r.user.uid;
        m.to = to.uid;
        m.message = r.q("message").trim();
        m.dateline = Forum.now();
        f.pms.add(m);
        return done(r, ok().put("message", "do_success").put("values", new JSONObject().put("pmid", m.id)));
    }

    Res viewAnnouncement(Req r) throws Exception {
        for (Announcement a : f.announcements) {
            if (a.id != r.i("pmid", 0)) continue;
            if (r.user != null) a.readBy.add(r.user.uid);
            return page(a.title, "<p>" + Forum.esc(a.message) + "</p><p>" + Forum.esc(a.author) + ", " + Forum.date(a.dateline) + "</p>");
        }
        return fail(r, "pm_nonexistence");
    }

    List<Notice> noticesOf(User u) {
        List<Notice> l = new ArrayList<>();
        for (Notice n : f.notices) if (n.uid == u.uid) l.add(n);
        l.sort(Comparator.comparingLong((Notice n) -> -n.dateline).thenComparingInt(n -> -n.id));
        return l;
    }

    /** Notices, newest first; reading them marks them read, as the forum's notice page does. */
    Res noticeList(Req r) throws Exception {
        if (r.user == null) return fail(r, "to_login");
        JSONArray a = new JSONArray();
        for (Notice n : noticesOf(r.user)) {
            a.put(new JSONObject().put("id", n.id).put("author", n.author).put("authorid", n.authorid)
                    .put("timestamp", n.dateline).put("message", n.note).put("isnew", n.isnew ? 1 : 0));
            n.isnew = false;
        }
        return json(ok().put("noticelist", a));
    }

    /** For NotificationService: the newest unread notice or message not handed out before; no dateline when none. */
    Res poll(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        String msg = "";
        long newest = -1;
        for (Notice n : noticesOf(r.user)) {
            if (!n.isnew || n.pushed) continue;
            n.pushed = true;
            if (n.dateline > newest) { newest = n.dateline; msg = n.note; }
        }
        for (Pm m : pmsOf(r.user)) {
            if (m.to != r.user.uid || m.read || m.pushed) continue;
            m.pushed = true;
            if (m.dateline > newest) { newest = m.dateline; msg = Forum.esc(f.name(m.from) + ": " + m.message); }
        }
        JSONObject o = ok().put("msg", msg);
        return json(newest < 0 ? o : o.put("dateline", newest));
    }

    /** The timeline: notices, private and public messages newer than last_updated (seconds). */
    Res timeline(Req r) throws Exception {
        if (r.user == null) return err("to_login");
        long since;
        try {
            since = Long.parseLong(r.q("last_updated").trim());
        } catch (NumberFormatException e) {
            since = 0;
        }
        JSONArray notes = new JSONArray(), priv = new JSONArray(), pub = new JSONArray();
        for (Notice n : noticesOf(r.user))
            if (n.dateline > since) notes.put(new JSONObject().put("id", n.id).put("timestamp", n.dateline).put("html", n.note));
        for (Pm m : pmsOf(r.user)) {
            if (m.dateline <= since) continue;
            boolean sent = m.from == r.user.uid;
            int peer = sent ? m.to : m.from;
            priv.put(new JSONObject().put("timestamp", m.dateline).put("message", m.message).put("peer_uid", peer)
                    .put("peer_username", f.name(peer)).put("send", sent).put("read", sent || m.read));
        }
        for (Announcement a : f.announcements)
            if (a.dateline > since) pub.put(new JSONObject().put("pmid", a.id).put("timestamp", a.dateline)
                    .put("preview", a.title + ": " + Forum.plain(a.message)).put("read", a.readBy.contains(r.user.uid)));
        return json(ok().put("notification", notes).put("private_message", priv).put("public_message", pub)
                .put("last_updated", Forum.now()));
    }

    Res search(Req r) {
        StringBuilder html = new StringBuilder("<ul>");
        for (Topic t : f.topics.values())
            if (t.authorid == r.i("authorid", 0))
                html.append("<li><a href=\"forum.php?mod=viewthread&amp;tid=").append(t.tid).append("\">")
                        .append(Forum.esc(t.subject)).append("</a></li>");
        return page("搜索", html + "</ul>");
    }

    // ---- meta, push ----

    Res meta() throws Exception {
        JSONArray groups = new JSONArray(), forums = new JSONArray();
        for (Group g : f.groups.values())
            groups.put(new JSONObject().put("group_id", g.gid).put("admin_id", g.radminid).put("name", g.title)
                    .put("color", g.color).put("icon", f.url("static/image/group/group_" + g.gid + ".png")));
        for (Board b : f.boards.values()) forums.put(new JSONObject().put("fid", b.fid).put("icon", icon(b)));
        return json(new JSONObject().put("user_group_info", groups).put("forum_info", forums));
    }

    Res oldMeta() throws Exception {
        JSONArray titles = new JSONArray(), colors = new JSONArray(), admins = new JSONArray();
        for (Group g : f.groups.values()) {
            titles.put(g.gid + ":" + g.title);
            colors.put(g.gid + ":" + g.color.replace("#", ""));
            if (g.radminid > 0) admins.put(g.gid);
        }
        return json(new JSONObject().put("group_title", titles).put("group_color", colors).put("admin_group", admins));
    }

    Res push() throws Exception {
        JSONArray a = new JSONArray();
        for (Announcement an : f.announcements)
            a.put(new JSONObject().put("id", an.id).put("title", an.title).put("author", an.author)
                    .put("last_update", an.dateline).put("type", "announcement"));
        return json(new JSONObject().put("status", "success").put("post_list", a));
    }
}
