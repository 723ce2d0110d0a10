// Part of the stand-in for the club's server: the fans' wall (posts, replies, likes, edits, reports, hashtags).
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.find;
import static backend.Store.i;
import static backend.Store.row;
import static backend.Store.s;

final class WallApi {
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");
    private static final String[] BODY_KEYS = {"type", "img", "url", "urlt", "urltype", "pa", "mentions", "isalert", "pstxt", "bp"};

    private WallApi() {
    }

    static void register(Map<String, Function<Req, Req.Reply>> pages, Store st) {
        pages.put("mobile_json_wall_posts.aspx", r -> Req.Reply.json(Map.of("posts", posts(st, r))));
        pages.put("mobile_json_wall_posts_single.aspx", r -> {
            Map<String, Object> p = postOf(st, r.get("postid"));
            return Req.Reply.json(Map.of("posts", p == null ? List.of() : List.of(post(st, r, p))));
        });
        pages.put("mobile_json_wall_post_edit.aspx", r -> {
            Map<String, Object> p = entry(st, r.get("postid"));
            if (p == null) return Req.Reply.status("notfound");
            if (!editable(st, r, p)) return Req.Reply.status("notallowed");
            return Req.Reply.json(row("status", "ok", "id", r.get("postid"), "t", s(p, "t"), "mentions", s(p, "mentions")));
        });
        pages.put("mobile_json_wall_post_edit_update.aspx", r -> update(st, r));
        pages.put("mobile_json_wall_newpost.aspx", r -> newPost(st, r));
        pages.put("mobile_json_wall_likesnolikes.aspx", r -> Req.Reply.json(like(st, r, "w", entry(st, r.get("postid")))));
        pages.put("mobile_json_wall_viewlikesnolikes.aspx", r -> Req.Reply.json(Map.of("likes", likers(st, "w" + r.get("postid")))));
        pages.put("mobile_json_wall_report.aspx", r -> {
            for (Map<String, Object> rep : st.table("wall", "reports")) {
                if (s(rep, "postid").equals(r.get("postid")) && s(rep, "by").equals(st.voter(r))) return Req.Reply.status("exists");
            }
            st.table("wall", "reports").add(row("postid", r.get("postid"), "reason", r.get("reason"), "by", st.voter(r), "date", Store.now()));
            return Req.Reply.status("ok");
        });
        pages.put("mobile_json_wall_hashtags.aspx", r -> Req.Reply.json(Map.of("hashtags", hashtags(st, r.get("squery")))));
    }

    static List<Map<String, Object>> all(Store st) {
        return st.table("wall", "posts");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> replies(Map<String, Object> p) {
        return (List<Map<String, Object>>) p.computeIfAbsent("subposts", k -> new ArrayList<>());
    }

    /** The post with this id, or the post holding the reply with this id. */
    private static Map<String, Object> postOf(Store st, String id) {
        for (Map<String, Object> p : all(st)) {
            if (s(p, "id").equals(id) || (s(p, "vt").equals("1") && find(replies(p), "subid", id) != null)) return p;
        }
        return null;
    }

    /** A post or a reply by its id. */
    private static Map<String, Object> entry(Store st, String id) {
        Map<String, Object> p = postOf(st, id);
        if (p == null || s(p, "id").equals(id)) return p;
        return find(replies(p), "subid", id);
    }

    private static String tagParam(Req r) {
        for (String k : new String[]{"hashtag", "htag", "tag"}) {
            if (!r.get(k).isEmpty()) return r.get(k);
        }
        return "";
    }

    /** The wall, newest first: filtered by a hashtag, after post lp, at most limit posts. */
    private static List<Object> posts(Store st, Req r) {
        String tag = tagParam(r).trim().toLowerCase(Locale.ROOT);
        if (!tag.isEmpty() && !tag.startsWith("#")) tag = "#" + tag;
        List<Object> out = new ArrayList<>();
        boolean after = r.get("lp").isEmpty();
        int limit = r.get("limit").isEmpty() ? 50 : Integer.parseInt(r.get("limit"));
        for (Map<String, Object> p : all(st)) {
            if (!after) {
                after = s(p, "id").equals(r.get("lp"));
                continue;
            }
            if (!tag.isEmpty() && !(s(p, "vt").equals("1") && hasTag(p, tag))) continue;
            if (out.size() >= limit) break;
            out.add(post(st, r, p));
        }
        return out;
    }

    private static boolean hasTag(Map<String, Object> p, String tag) {
        if (tags(s(p, "t")).contains(tag)) return true;
        for (Map<String, Object> sp : replies(p)) {
            if (tags(s(sp, "t")).contains(tag)) return true;
        }
        return false;
    }

    private static List<String> tags(String text) {
        List<String> l = new ArrayList<>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) l.add(m.group().toLowerCase(Locale.ROOT));
        return l;
    }

    /** One post as the app reads it; its replies in "subposts". */
    private static Map<String, Object> post(Store st, Req r, Map<String, Object> p) {
        String vt = s(p, "vt");
        Map<String, Object> o = row("vtype", vt, "pid", s(p, "id"));
        if (vt.equals("1")) {
            entryKeys(st, r, p, o, "w" + s(p, "id"));
            o.put("popular", s(p, "pop"));
            List<Object> subs = new ArrayList<>();
            for (Map<String, Object> sp : replies(p)) {
                Map<String, Object> so = row("subid", s(sp, "subid"));
                entryKeys(st, r, sp, so, "w" + s(sp, "subid"));
                subs.add(so);
            }
            o.put("subposts", subs);
            o.put("ad", row());
        } else {
            // alerts (vt 4) carry their own title, colours and texts; house ads (vt 2, 3) their "ad" object
            for (String k : new String[]{"c", "uid", "uname", "date", "t", "edited", "np", "popular", "isver", "vericlr", "myrep",
                    "mystar", "mystarclr", "type", "img", "url", "urlt", "urltype", "pa", "mentions", "isalert", "pstxt", "bp",
                    "allowe", "allowetime", "likes", "nolikes", "mylike"}) {
                o.put(k, p.containsKey(k) ? s(p, k) : k.equals("myrep") ? "-1" : k.equals("allowetime") ? "0"
                        : k.matches("edited|popular|isver|mystar|isalert|allowe|likes|nolikes|mylike") ? "0" : "");
            }
            o.put("subposts", new ArrayList<>());
            o.put("ad", p.containsKey("ad") ? p.get("ad") : row());
        }
        return o;
    }

    /** The keys a post and a reply share: author, text, body, edit window and likes. */
    private static void entryKeys(Store st, Req r, Map<String, Object> e, Map<String, Object> o, String target) {
        Map<String, Object> a = st.account(s(e, "uid"));
        boolean verified = s(a, "status").equals("verified");
        o.put("c", s(a, "nickname"));
        o.put("uid", s(e, "uid"));
        o.put("uname", a == null ? "" : "@" + s(a, "uname"));
        o.put("date", s(e, "date"));
        o.put("t", s(e, "t"));
        o.put("edited", s(e, "edited"));
        o.put("np", s(e, "np"));
        o.put("isver", verified ? "1" : "0");
        o.put("vericlr", s(a, "vericlr"));
        o.put("myrep", a == null ? "-1" : s(a, "rep"));
        o.put("mystar", a == null ? "0" : s(a, "stars"));
        o.put("mystarclr", s(a, "starclr"));
        for (String k : BODY_KEYS) o.put(k, s(e, k));
        boolean own = editable(st, r, e);
        o.put("allowe", own ? "1" : "0");
        o.put("allowetime", own ? String.valueOf(editMillisLeft(st, e) / 1000) : "0");
        o.putAll(likeCounts(st, target, e, st.voter(r)));
    }

    private static long editMillisLeft(Store st, Map<String, Object> e) {
        return Long.parseLong(st.setting("edit_window_secs")) * 1000 - (System.currentTimeMillis() - lng(s(e, "created")));
    }

    /** The asker's own post or reply, still inside the edit window. */
    private static boolean editable(Store st, Req r, Map<String, Object> e) {
        Map<String, Object> me = st.me(r);
        return me != null && s(me, "uid").equals(s(e, "uid")) && editMillisLeft(st, e) > 0;
    }

    private static long lng(String v) {
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static Req.Reply update(Store st, Req r) {
        Map<String, Object> e = entry(st, r.get("postid"));
        if (e == null) return Req.Reply.status("notfound");
        if (!editable(st, r, e)) return Req.Reply.status("notallowed");
        e.put("t", text(r));
        if (r.params.containsKey("mentions")) e.put("mentions", r.get("mentions"));
        e.put("edited", "1");
        return Req.Reply.status("ok");
    }

    private static String text(Req r) {
        return r.get("t").isEmpty() ? r.get("text") : r.get("t");
    }

    private static Req.Reply newPost(Store st, Req r) {
        Map<String, Object> me = st.me(r);
        if (st.settingList("banned_devices").contains(r.get("deviceid"))) return Req.Reply.status("banned_device");
        if (me == null || s(me, "nickname").isEmpty()) return Req.Reply.status("nonickname");
        if (st.settingList("banned_nicknames").contains(s(me, "nickname").toLowerCase(Locale.ROOT))) {
            return Req.Reply.status("banned_nickname");
        }
        String text = text(r);
        if (text.trim().isEmpty() && r.get("img").isEmpty()) return Req.Reply.status("error");
        String pid = r.get("pid").isEmpty() ? r.get("postid") : r.get("pid");
        Map<String, Object> parent = pid.isEmpty() || pid.equals("0") ? null : find(all(st), "id", pid);
        if (!pid.isEmpty() && !pid.equals("0") && parent == null) return Req.Reply.status("notfound");
        String id = st.newId();
        Map<String, Object> e = new LinkedHashMap<>();
        e.put(parent == null ? "id" : "subid", id);
        if (parent == null) e.put("vt", "1");
        e.putAll(row("uid", s(me, "uid"), "t", text, "date", Store.now(), "created", String.valueOf(System.currentTimeMillis()),
                "edited", "0", "np", "new", "pop", "0", "type", r.get("img").isEmpty() ? "0" : "1", "img", r.get("img"),
                "url", r.get("url"), "urlt", r.get("urlt"), "urltype", r.get("urltype"), "pa", "", "mentions", r.get("mentions"),
                "isalert", "0", "pstxt", "", "bp", "0", "likes", "0", "nolikes", "0"));
        if (parent == null) {
            e.put("subposts", new ArrayList<>());
            all(st).add(0, e);
        } else {
            replies(parent).add(e);
        }
        return Req.Reply.json(row("status", "ok", "postid", id));
    }

    // ---- likes, shared with the players' stats ----

    private static List<Map<String, Object>> likes(Store st) {
        return st.table("wall", "likes");
    }

    /** Counts of TARGET (e.g. "w210", "p9"): the data file's base counts plus the stored likes; mylike of VOTER. */
    static Map<String, Object> likeCounts(Store st, String target, Map<String, Object> base, String voter) {
        int likes = i(base, "likes"), nolikes = i(base, "nolikes");
        String mine = "0";
        for (Map<String, Object> l : likes(st)) {
            if (!s(l, "target").equals(target)) continue;
            if (s(l, "like").equals("1")) likes++;
            else nolikes++;
            if (s(l, "voter").equals(voter)) mine = s(l, "like");
        }
        return row("likes", String.valueOf(likes), "nolikes", String.valueOf(nolikes), "mylike", mine);
    }

    /** Sets, changes or (the same mark again) takes back the asker's like ("1") or dislike ("2"). */
    static Map<String, Object> like(Store st, Req r, String prefix, Map<String, Object> base) {
        if (base == null) return row("status", "notfound");
        String id = r.get("postid").isEmpty() ? r.get("pid") : r.get("postid");
        String target = prefix + id, voter = st.voter(r), mark = r.get("like");
        Map<String, Object> old = null;
        for (Map<String, Object> l : likes(st)) {
            if (s(l, "target").equals(target) && s(l, "voter").equals(voter)) old = l;
        }
        if (old != null) likes(st).remove(old);
        if ((mark.equals("1") || mark.equals("2")) && (old == null || !s(old, "like").equals(mark))) {
            likes(st).add(row("target", target, "voter", voter, "like", mark));
        }
        Map<String, Object> o = row("status", "ok");
        o.putAll(likeCounts(st, target, base, voter));
        return o;
    }

    private static List<Object> likers(Store st, String target) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> l : likes(st)) {
            Map<String, Object> a = st.account(s(l, "voter"));
            if (!s(l, "target").equals(target) || a == null) continue;
            out.add(row("uid", s(a, "uid"), "nname", s(a, "nickname"), "uname", "@" + s(a, "uname"), "like", s(l, "like")));
        }
        return out;
    }

    private static List<Object> hashtags(Store st, String query) {
        Map<String, Integer> count = new LinkedHashMap<>();
        for (Map<String, Object> p : all(st)) {
            if (!s(p, "vt").equals("1")) continue;
            List<String> found = tags(s(p, "t"));
            for (Map<String, Object> sp : replies(p)) found.addAll(tags(s(sp, "t")));
            for (String t : found) count.merge(t, 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(count.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()).thenComparing(Map.Entry.comparingByKey()));
        List<Object> out = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT).replace("#", "");
        for (Map.Entry<String, Integer> e : sorted) {
            if (e.getKey().contains(q)) out.add(row("tag", e.getKey(), "count", String.valueOf(e.getValue())));
        }
        return out;
    }
}
