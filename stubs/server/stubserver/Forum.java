/*
 * Stand-in for the forum server that this machine cannot reach: the forum's state, held in memory.
 * Seeded from stubs/data/forum.json at start (and again on POST /stubserver/reset), changed only by
 * requests. Posts are kept as BBCode, as the forum keeps them, and rendered to the HTML that the
 * app's TextRenderer reads. Counts (threads, replies, posts, today's posts, credits, rating quotas)
 * are worked out from the posts and ratings each time they are asked for.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.*;
import org.json.*;

final class Forum {
    final Path seed;
    String siteHost, cookieName = "tsdm_auth";
    int postsPerPage, threadsPerPage, floodctrl, strikeLimit, strikeSeconds, maxpostsize;
    boolean captchaRequired, dupkarmarate; // dupkarmarate: a post may be rated again by the same user
    final Map<Integer, String> extcredits = new LinkedHashMap<>();
    JSONArray policies;
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final Map<Integer, Board> boards = new LinkedHashMap<>();
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Pm> pms = new ArrayList<>();
    final List<Announcement> announcements = new ArrayList<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> captchas = new LinkedHashMap<>(); // session id -> expected text
    final Map<String, long[]> failures = new HashMap<>(); // login key -> {count, last failure}

    static final class Group {
        int gid, radminid, readaccess;
        String title, color;
        boolean disablePostCtrl;
        final Map<Integer, int[]> raterange = new TreeMap<>(); // extcredit -> {min, max, per day}
    }

    static final class User {
        int uid, gid, questionId, cpuid;
        String username, password, email, answer, nickname, customstatus;
        long regdate, signed;
        final Map<Integer, Integer> ext = new TreeMap<>();
        final Set<Integer> friends = new LinkedHashSet<>();
    }

    static final class Category {
        int gid;
        String name;
    }

    static final class Board {
        int fid, gid, parent;
        String name, description;
        boolean categoryRequired;
        final List<Integer> moderators = new ArrayList<>(), recommend = new ArrayList<>();
        final Map<Integer, String> types = new LinkedHashMap<>();
    }

    static final class Topic {
        int tid, fid, authorid, displayorder, closed, readperm, price, typeid, views;
        String subject, color = "";
        boolean bold;
        final List<Post> posts = new ArrayList<>();
        final Set<Integer> buyers = new HashSet<>();
    }

    static final class Post {
        int pid, tid, authorid, platform;
        long dateline;
        String message, editedBy;
        long editedAt;
        final List<Rate> rates = new ArrayList<>();
    }

    static final class Rate {
        int uid;
        String reason;
        long dateline;
        final Map<Integer, Integer> scores = new TreeMap<>();
    }

    static final class Notice {
        int id, uid, authorid;
        String author, note;
        long dateline;
        boolean isnew = true, pushed;
    }

    static final class Pm {
        int id, from, to;
        String message;
        long dateline;
        boolean read, pushed;
    }

    static final class Announcement {
        int id;
        String title, message, author;
        long dateline;
        final Set<Integer> readBy = new HashSet<>();
    }

    static final class Session {
        String token, formhash;
        int uid;
    }

    Forum(Path seed) throws Exception {
        this.seed = seed;
        load();
    }

    /** (Re)reads the seed file and forgets every change, session and captcha. */
    void load() throws Exception {
        for (Map<?, ?> m : List.of(extcredits, groups, users, categories, boards, topics, posts, sessions, captchas, failures))
            m.clear();
        notices.clear();
        pms.clear();
        announcements.clear();
        JSONObject s = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        JSONObject set = s.getJSONObject("settings");
        siteHost = set.getString("siteHost");
        postsPerPage = set.getInt("postsPerPage");
        threadsPerPage = set.getInt("threadsPerPage");
        floodctrl = set.getInt("floodctrl");
        maxpostsize = set.getInt("maxpostsize");
        strikeLimit = set.getInt("strikeLimit");
        strikeSeconds = set.getInt("strikeSeconds");
        captchaRequired = set.getBoolean("captchaRequired");
        dupkarmarate = set.optBoolean("dupkarmarate");
        JSONObject ext = set.getJSONObject("extcredits");
        for (String k : keys(ext)) extcredits.put(Integer.parseInt(k), ext.getString(k));
        policies = s.getJSONArray("policies");
        for (JSONObject o : objs(s, "groups")) {
            Group g = new Group();
            g.gid = o.getInt("gid");
            g.title = o.getString("title");
            g.color = o.getString("color");
            g.radminid = o.optInt("radminid");
            g.readaccess = o.getInt("readaccess");
            g.disablePostCtrl = o.optBoolean("disablepostctrl");
            JSONObject rr = o.optJSONObject("raterange");
            if (rr != null) for (String k : keys(rr)) {
                JSONArray a = rr.getJSONArray(k);
                g.raterange.put(Integer.parseInt(k), new int[] {a.getInt(0), a.getInt(1), a.getInt(2)});
            }
            groups.put(g.gid, g);
        }
        for (JSONObject o : objs(s, "users")) {
            User u = new User();
            u.uid = o.getInt("uid");
            u.username = o.getString("username");
            u.password = o.getString("password");
            u.email = o.getString("email");
            u.gid = o.getInt("gid");
            u.questionId = o.optInt("questionid");
            u.answer = o.optString("answer");
            u.nickname = o.optString("nickname");
            u.customstatus = o.optString("customstatus");
            u.regdate = o.getLong("regdate");
            u.cpuid = o.optInt("cpuid");
            JSONObject e = o.optJSONObject("extcredits");
            if (e != null) for (String k : keys(e)) u.ext.put(Integer.parseInt(k), e.getInt(k));
            JSONArray f = o.optJSONArray("friends");
            for (int i = 0; f != null && i < f.length(); i++) u.friends.add(f.getInt(i));
            users.put(u.uid, u);
        }
        for (User u : users.values()) for (int f : u.friends) if (users.containsKey(f)) users.get(f).friends.add(u.uid);
        for (JSONObject o : objs(s, "categories")) {
            Category c = new Category();
            c.gid = o.getInt("gid");
            c.name = o.getString("name");
            categories.put(c.gid, c);
            for (JSONObject fo : objs(o, "forums")) loadBoard(fo, c.gid, 0);
        }
        for (JSONObject o : objs(s, "threads")) {
            Topic t = new Topic();
            t.tid = o.getInt("tid");
            t.fid = o.getInt("fid");
            t.subject = o.getString("subject");
            t.displayorder = o.optInt("displayorder");
            t.closed = o.optInt("closed");
            t.readperm = o.optInt("readperm");
            t.price = o.optInt("price");
            t.typeid = o.optInt("typeid");
            t.views = o.optInt("views");
            t.bold = o.optBoolean("bold");
            t.color = o.optString("color");
            for (JSONObject po : objs(o, "posts")) {
                Post p = new Post();
                p.pid = po.getInt("pid");
                p.tid = t.tid;
                p.authorid = po.getInt("authorid");
                p.dateline = po.getLong("dateline");
                p.platform = po.optInt("platform");
                p.message = po.getString("message");
                for (JSONObject ro : objs(po, "rates")) {
                    Rate r = new Rate();
                    r.uid = ro.getInt("uid");
                    r.reason = ro.optString("reason");
                    r.dateline = ro.getLong("dateline");
                    JSONObject sc = ro.getJSONObject("scores");
                    for (String k : keys(sc)) r.scores.put(Integer.parseInt(k), sc.getInt(k));
                    p.rates.add(r);
                }
                t.posts.add(p);
                posts.put(p.pid, p);
            }
            t.authorid = t.posts.get(0).authorid;
            topics.put(t.tid, t);
        }
        for (JSONObject o : objs(s, "notices")) {
            Notice n = new Notice();
            n.id = o.getInt("id");
            n.uid = o.getInt("uid");
            n.authorid = o.getInt("authorid");
            n.author = users.containsKey(n.authorid) ? users.get(n.authorid).username : "";
            n.note = o.getString("note");
            n.dateline = o.getLong("dateline");
            n.isnew = o.optBoolean("new", true);
            notices.add(n);
        }
        for (JSONObject o : objs(s, "pms")) {
            Pm m = new Pm();
            m.id = o.getInt("id");
            m.from = o.getInt("from");
            m.to = o.getInt("to");
            m.message = o.getString("message");
            m.dateline = o.getLong("dateline");
            m.read = o.optBoolean("read");
            pms.add(m);
        }
        for (JSONObject o : objs(s, "announcements")) {
            Announcement a = new Announcement();
            a.id = o.getInt("id");
            a.title = o.getString("title");
            a.message = o.getString("message");
            a.author = o.getString("author");
            a.dateline = o.getLong("dateline");
            announcements.add(a);
        }
    }

    void loadBoard(JSONObject o, int gid, int parent) throws JSONException {
        Board b = new Board();
        b.fid = o.getInt("fid");
        b.gid = gid;
        b.parent = parent;
        b.name = o.getString("name");
        b.description = o.optString("description");
        b.categoryRequired = o.optBoolean("categoryRequired");
        JSONArray a = o.optJSONArray("moderators");
        for (int i = 0; a != null && i < a.length(); i++) b.moderators.add(a.getInt(i));
        a = o.optJSONArray("recommend");
        for (int i = 0; a != null && i < a.length(); i++) b.recommend.add(a.getInt(i));
        JSONObject t = o.optJSONObject("threadtypes");
        if (t != null) for (String k : keys(t)) b.types.put(Integer.parseInt(k), t.getString(k));
        boards.put(b.fid, b);
        for (JSONObject so : objs(o, "subforums")) loadBoard(so, gid, b.fid);
    }

    static List<JSONObject> objs(JSONObject o, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    // ---- worked-out values ----

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long todayStart() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t * 1000));
    }

    String url(String path) {
        return "http://" + siteHost + "/" + path;
    }

    String avatar(int uid) {
        return url("uc_server/avatar.php?uid=" + uid + "&size=middle");
    }

    Group group(User u) {
        return u == null ? groups.get(7) : groups.get(u.gid);
    }

    String name(int uid) {
        User u = users.get(uid);
        return u == null ? "" : u.username;
    }

    User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name.trim())) return u;
        return null;
    }

    List<Topic> topicsOf(int fid) {
        List<Topic> l = new ArrayList<>();
        for (Topic t : topics.values()) if (t.fid == fid) l.add(t);
        l.sort(Comparator.comparingInt((Topic t) -> -t.displayorder).thenComparingLong(t -> -last(t).dateline));
        return l;
    }

    static Post last(Topic t) {
        return t.posts.get(t.posts.size() - 1);
    }

    List<Board> children(int fid) {
        List<Board> l = new ArrayList<>();
        for (Board b : boards.values()) if (b.parent == fid) l.add(b);
        return l;
    }

    /** Posts in the forum and its sub-forums: {threads, posts, posts today}. */
    int[] counts(Board b) {
        int[] c = new int[3];
        long today = todayStart();
        for (Topic t : topics.values()) {
            if (t.fid != b.fid) continue;
            c[0]++;
            c[1] += t.posts.size();
            for (Post p : t.posts) if (p.dateline >= today) c[2]++;
        }
        for (Board sub : children(b.fid)) {
            int[] s = counts(sub);
            for (int i = 0; i < 3; i++) c[i] += s[i];
        }
        return c;
    }

    int threadsBy(int uid) {
        int n = 0;
        for (Topic t : topics.values()) if (t.authorid == uid) n++;
        return n;
    }

    int postsBy(int uid) {
        int n = 0;
        for (Post p : posts.values()) if (p.authorid == uid) n++;
        return n;
    }

    long lastPostTime(int uid) {
        long l = 0;
        for (Post p : posts.values()) if (p.authorid == uid) l = Math.max(l, p.dateline);
        return l;
    }

    /** Credits as the stand-in's formula has them: threads*2 + posts + extcredits1*10 + extcredits2. */
    int credits(User u) {
        return threadsBy(u.uid) * 2 + postsBy(u.uid) + u.ext.getOrDefault(1, 0) * 10 + u.ext.getOrDefault(2, 0);
    }

    boolean isModerator(User u, Board b) {
        if (u == null) return false;
        int admin = groups.get(u.gid).radminid;
        return admin == 1 || admin == 2 || (b != null && b.moderators.contains(u.uid));
    }

    boolean hasPaid(User u, Topic t) {
        return t.price <= 0 || (u != null && (u.uid == t.authorid || t.buyers.contains(u.uid) || groups.get(u.gid).radminid == 1));
    }

    /** What the rater has left today of each extcredit their group may give. */
    int remaining(User u, int ext) {
        int[] range = group(u).raterange.get(ext);
        if (range == null) return 0;
        int used = 0;
        long today = todayStart();
        for (Post p : posts.values())
            for (Rate r : p.rates)
                if (r.uid == u.uid && r.dateline >= today) used += Math.abs(r.scores.getOrDefault(ext, 0));
        return Math.max(0, range[2] - used);
    }

    void notify(int uid, User from, String note) {
        if (from != null && uid == from.uid || !users.containsKey(uid)) return;
        Notice n = new Notice();
        n.id = notices.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        n.uid = uid;
        n.authorid = from == null ? 0 : from.uid;
        n.author = from == null ? "" : from.username;
        n.note = note;
        n.dateline = now();
        notices.add(n);
    }

    String userLink(User u) {
        return "<a href=\"home.php?mod=space&amp;uid=" + u.uid + "\">" + esc(u.username) + "</a>";
    }

    String postLink(Post p, String text) {
        return "<a href=\"forum.php?mod=redirect&amp;goto=findpost&amp;pid=" + p.pid + "&amp;ptid=" + p.tid + "\">" + esc(text) + "</a>";
    }

    // ---- BBCode to the HTML the forum sends ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static final Pattern HIDE = Pattern.compile("(?is)\\[hide\\](.*?)\\[/hide\\]");
    static final Pattern FREE = Pattern.compile("(?is)\\[free\\](.*?)\\[/free\\]");
    static final Pattern QUOTE = Pattern.compile("(?is)\\[quote\\]((?:(?!\\[quote\\]).)*?)\\[/quote\\]");
    static final String[][] TAGS = {
        {"\\[b\\]", "<strong>"}, {"\\[/b\\]", "</strong>"}, {"\\[u\\]", "<u>"}, {"\\[/u\\]", "</u>"},
        {"\\[s\\]", "<strike>"}, {"\\[/s\\]", "</strike>"}, {"\\[i\\]", "<i>"}, {"\\[/i\\]", "</i>"},
        {"\\[color=([#\\w]+)\\]", "<font color=\"$1\">"}, {"\\[/color\\]", "</font>"},
        {"\\[backcolor=([#\\w]+)\\]", "<font style=\"background-color:$1\">"}, {"\\[/backcolor\\]", "</font>"},
        {"\\[size=(\\d+)\\]", "<font size=\"$1\">"}, {"\\[/size\\]", "</font>"},
        {"\\[align=(left|center|right)\\]", "<p align=\"$1\">"}, {"\\[/align\\]", "</p>"},
        {"\\[url\\]([^\\[\"\\s]+)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$1</a>"},
        {"\\[url=([^\\]\"\\s]+)\\]", "<a href=\"$1\" target=\"_blank\">"}, {"\\[/url\\]", "</a>"},
        {"\\[img(?:=\\d+,\\d+)?\\]([^\\[\"\\s]+)\\[/img\\]", "<img src=\"$1\" border=\"0\" alt=\"\" />"},
        {"\\[hr\\]", "<hr class=\"l\" />"},
        {"\\[@\\]([^\\[]+?)\\[/@\\]", "<a href=\"home.php?mod=space&amp;username=$1\">@$1</a>"},
        {"\n", "<br />"},
    };

    /** The HTML of a post as the viewer may see it: hidden parts, paid content and the edit note applied. */
    String render(Post p, User viewer) {
        Topic t = topics.get(p.tid);
        boolean first = t.posts.get(0) == p;
        String src = p.message.replace("\r", "");
        if (first && !hasPaid(viewer, t)) {
            StringBuilder free = new StringBuilder();
            for (Matcher m = FREE.matcher(src); m.find(); ) free.append(m.group()).append('\n');
            src = free.toString();
        }
        boolean seesHidden = viewer != null && (viewer.uid == p.authorid || isModerator(viewer, boards.get(t.fid))
                || t.posts.stream().anyMatch(x -> x != t.posts.get(0) && x.authorid == viewer.uid));
        src = HIDE.matcher(src).replaceAll(m -> seesHidden ? Matcher.quoteReplacement(m.group(1)) : "\u0001");
        String s = esc(src).replace("\u0001", "<content-info code=\"message_ishidden_hiddenreplies\"></content-info>");
        s = FREE.matcher(s).replaceAll("<div class=\"quote free-content\"><blockquote>$1</blockquote></div>");
        for (String prev = null; !s.equals(prev); ) {
            prev = s;
            s = QUOTE.matcher(s).replaceAll("<div class=\"quote\"><blockquote>$1</blockquote></div>");
        }
        for (String[] tag : TAGS) s = Pattern.compile("(?i)" + tag[0]).matcher(s).replaceAll(tag[1]);
        if (p.editedBy != null)
            s = "<i class=\"pstatus\"> 本帖最后由 " + esc(p.editedBy) + " 于 " + date(p.editedAt) + " 编辑 </i><br /><br />" + s;
        return s;
    }

    /** Plain text of a post for quotes and previews: quotes and tags removed, cut to 100 characters. */
    static String plain(String bbcode) {
        String s = bbcode;
        for (String prev = null; !s.equals(prev); ) {
            prev = s;
            s = QUOTE.matcher(s).replaceAll("");
        }
        s = HIDE.matcher(s).replaceAll("").replaceAll("(?is)\\[img[^\\]]*\\].*?\\[/img\\]", "").replaceAll("\\[/?[^\\]]*\\]", "").trim();
        return s.length() > 100 ? s.substring(0, 100) + " ..." : s;
    }
}
