// Part of the stand-in for the club's server: link feeds, sources, search, article pages, info tags, ads, next game.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import static backend.Store.find;
import static backend.Store.i;
import static backend.Store.row;
import static backend.Store.s;

final class LinksApi {
    /** The keys of a link row in the reply, in the order the app reads them. */
    private static final String[] LINK_KEYS = {"id", "title", "src", "surl", "slogo", "img", "date", "pdate", "type", "extra", "tapaction"};

    private LinksApi() {
    }

    static void register(Map<String, Function<Req, Req.Reply>> pages, Store st) {
        pages.put("mobile_json_app_config.aspx", r -> Req.Reply.json(st.file("app_config")));
        pages.put("mobile_json_latest.aspx", r -> Req.Reply.json(Map.of("links", feed(st, r, "latest"))));
        pages.put("mobile_json_popular.aspx", r -> Req.Reply.json(Map.of("links", feed(st, r, "popular"))));
        pages.put("mobile_json_videos.aspx", r -> Req.Reply.json(Map.of("links", feed(st, r, "videos"))));
        pages.put("mobile_json_search.aspx", r -> Req.Reply.json(Map.of("links", feed(st, r, "search"))));
        pages.put("mobile_json_sources.aspx", r -> Req.Reply.json(Map.of("sources", sources(st, false))));
        pages.put("mobile_json_user_sources.aspx", r -> Req.Reply.json(Map.of("sources", sources(st, true))));
        pages.put("viewlinkAsync.aspx", r -> Req.Reply.text(s(link(st, r.get("link")), "url")));
        pages.put("viewlink.aspx", r -> article(link(st, r.get("link"))));
        pages.put("article.aspx", r -> article(link(st, r.get("id"))));
        pages.put("mobile_json_infotags.aspx", r -> Req.Reply.json(Map.of("infotags", infotags(st, r))));
        pages.put("mobile_json_infotags_view.aspx", r -> infotagView(st, r));
        pages.put("getinfotaglinkAsync.aspx", r -> Req.Reply.text(s(infotag(st, r.get("bid")), "url")));
        pages.put("getinfotaglink.aspx", r -> infotagPage(infotag(st, r.get("bid"))));
        pages.put("adimp.aspx", r -> Req.Reply.text("ok"));
        pages.put("adclick.aspx", r -> Req.Reply.html("<html><body><h2>Official club store</h2><p>Offer " + r.get("adid") + "</p></body></html>"));
        pages.put("ads.aspx", r -> Req.Reply.html("<html><body><h2>Advertise with the club</h2></body></html>"));
        pages.put("mobile_json_nextgame.aspx", r -> Req.Reply.json(Map.of("nextgame", List.of(nextGame(st)))));
        pages.put("mobile_store_android_device.aspx", r -> {
            Map<String, Object> d = st.deviceRow(r.get("deviceid"));
            for (String k : new String[]{"registrationID", "vcode", "osver", "diaf"}) d.put(k, r.get(k));
            return Req.Reply.text("ok");
        });
        pages.put("mobile_store_android_device_nots.aspx", r -> {
            Map<String, Object> d = st.deviceRow(r.get("deviceid"));
            r.params.forEach((k, v) -> {
                if (k.startsWith("pushnots")) d.put(k, v);
            });
            return Req.Reply.status("ok");
        });
    }

    private static List<Map<String, Object>> links(Store st) {
        return st.table("links", "links");
    }

    private static Map<String, Object> link(Store st, String id) {
        return find(links(st), "id", id);
    }

    /** One page of a feed: filtered by lang, source, usources/uexsources or the search text, cut at limit. */
    private static List<Object> feed(Store st, Req r, String feed) {
        String lang = r.get("lang");
        String source = r.get("source");
        List<String> only = ids(r.get("usources"));
        List<String> except = ids(r.get("uexsources"));
        String query = r.get("squery");
        if (query.isEmpty()) query = r.get("q");
        if (query.isEmpty()) query = r.get("query");
        query = query.toLowerCase(Locale.ROOT);

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> l : links(st)) {
            String sid = s(l, "sid");
            if (feed.equals("search")) {
                if (query.isEmpty() || !s(l, "title").toLowerCase(Locale.ROOT).contains(query) || s(l, "url").isEmpty()) continue;
            } else if (!Arrays.asList(s(l, "feeds").split(" ")).contains(feed)) {
                continue;
            }
            if (!lang.isEmpty() && !s(l, "lang").isEmpty() && !s(l, "lang").equals(lang)) continue;
            if (!source.isEmpty() && !source.equals("0")) {
                if (!sid.equals(source)) continue;
            } else if (!sid.isEmpty() && (except.contains(sid) || (!only.isEmpty() && !only.contains(sid)))) {
                continue;
            }
            rows.add(l);
        }
        if (feed.equals("popular")) rows.sort((a, b) -> i(b, "views") - i(a, "views"));

        int start = 0;
        String lr = r.get("lr");
        if (lr.startsWith("more")) start = Math.min(rows.size(), Integer.parseInt(lr.substring(4)));
        int limit = r.get("limit").isEmpty() ? 40 : Math.max(1, Integer.parseInt(r.get("limit")));
        List<Object> out = new ArrayList<>();
        int end = Math.min(rows.size(), start + limit);
        for (Map<String, Object> l : rows.subList(start, end)) {
            Map<String, Object> o = row();
            for (String k : LINK_KEYS) o.put(k, s(l, k));
            if (l.containsKey("ad")) o.put("ad", l.get("ad"));
            out.add(o);
        }
        if (end < rows.size()) {
            out.add(row("id", "more" + end, "title", "", "src", lang.equals("gr") ? "Περισσότερα" : "Load more",
                    "surl", "", "slogo", "", "img", "", "date", "", "pdate", "|0", "type", "-1", "extra", "", "tapaction", ""));
        }
        return out;
    }

    private static List<String> ids(String joined) {
        List<String> l = new ArrayList<>();
        for (String x : joined.split(",")) {
            if (!x.trim().isEmpty()) l.add(x.trim());
        }
        return l;
    }

    private static List<Object> sources(Store st, boolean user) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> src : st.table("sources", "sources")) {
            if (user && s(src, "id").equals("0")) continue;
            out.add(user ? row("id", s(src, "id"), "source", s(src, "source"), "checked", s(src, "checked"))
                    : row("id", s(src, "id"), "source", s(src, "source"), "sourcelogo", s(src, "sourcelogo")));
        }
        return out;
    }

    private static Req.Reply article(Map<String, Object> l) {
        if (l == null) return new Req.Reply(404, "text/html", "<html><body>Not found</body></html>".getBytes());
        return Req.Reply.html("<html><head><meta charset=\"utf-8\"><title>" + s(l, "title") + "</title></head><body><h2>"
                + s(l, "title") + "</h2><p>" + s(l, "src") + " " + s(l, "date") + "</p><img src=\"" + s(l, "img")
                + "\"><p>The full story of \"" + s(l, "title") + "\".</p></body></html>");
    }

    private static List<Map<String, Object>> tags(Store st) {
        return st.table("infotags", "infotags");
    }

    private static Map<String, Object> infotag(Store st, String id) {
        return find(tags(st), "id", id);
    }

    private static String hashtag(String t) {
        t = t.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("#") ? t : "#" + t;
    }

    /** Info tags, all or those of one hashtag (btag), or with the search text (squery) in their title. */
    private static List<Object> infotags(Store st, Req r) {
        List<Object> out = new ArrayList<>();
        String q = r.get("squery").toLowerCase(Locale.ROOT);
        for (Map<String, Object> t : tags(st)) {
            if (!r.get("btag").isEmpty() && !hashtag(r.get("btag")).equals(hashtag(s(t, "type")))) continue;
            if (!q.isEmpty() && !s(t, "title").toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(row("id", s(t, "id"), "title", s(t, "title"), "mode", s(t, "mode"), "type", s(t, "type"), "descr", s(t, "descr")));
        }
        return out;
    }

    private static Req.Reply infotagView(Store st, Req r) {
        Map<String, Object> t = infotag(st, r.get("bid").isEmpty() ? r.get("item") : r.get("bid"));
        if (t == null) return Req.Reply.status("notfound");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> l : links(st)) {
            if (Arrays.asList(s(l, "tags").toLowerCase(Locale.ROOT).split(" ")).contains(hashtag(s(t, "type")))) {
                Map<String, Object> o = row();
                for (String k : LINK_KEYS) o.put(k, s(l, k));
                rows.add(o);
            }
        }
        Map<String, Object> tag = row("id", s(t, "id"), "title", s(t, "title"), "type", s(t, "type"), "descr", s(t, "descr"),
                "text", s(t, "text"), "img", s(t, "img"), "url", s(t, "url"));
        return Req.Reply.json(row("infotag", tag, "links", rows));
    }

    private static Req.Reply infotagPage(Map<String, Object> t) {
        if (t == null) return new Req.Reply(404, "text/html", "<html><body>Not found</body></html>".getBytes());
        return Req.Reply.html("<html><head><meta charset=\"utf-8\"><title>" + s(t, "title") + "</title></head><body><h2>"
                + s(t, "title") + "</h2><p>" + s(t, "descr") + "</p></body></html>");
    }

    /** The next game, dated days_ahead days after now. */
    private static Map<String, Object> nextGame(Store st) {
        Map<String, Object> g = st.file("nextgame");
        @SuppressWarnings("unchecked")
        Map<String, Object> n = (Map<String, Object>) g.get("nextgame");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, i(n, "days_ahead"));
        c.set(Calendar.HOUR_OF_DAY, i(n, "hour"));
        c.set(Calendar.MINUTE, i(n, "mins"));
        String date = String.format(Locale.US, "%ta %<td/%<tm %<tH:%<tM", c);
        return row("hasgame", s(n, "hasgame"), "thegame", s(n, "thegame"), "thegamedate", date,
                "year", String.valueOf(c.get(Calendar.YEAR)), "month", String.valueOf(c.get(Calendar.MONTH) + 1),
                "day", String.valueOf(c.get(Calendar.DAY_OF_MONTH)), "hour", s(n, "hour"), "mins", s(n, "mins"),
                "gtype", s(n, "gtype"), "tv", s(n, "tv"), "channel", s(n, "channel"));
    }
}
