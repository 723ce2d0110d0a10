// Part of the stand-in for the club's server: polls, the lineup rating, fixtures, player stats and standings.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import static backend.Store.find;
import static backend.Store.i;
import static backend.Store.row;
import static backend.Store.s;

final class PagesApi {
    private PagesApi() {
    }

    static void register(Map<String, Function<Req, Req.Reply>> pages, Store st) {
        pages.put("mobile_json_polls.aspx", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : st.table("polls", "polls")) out.add(poll(st, p, st.voter(r)));
            return Req.Reply.json(Map.of("polls", out));
        });
        pages.put("mobile_json_polls_answer.aspx", r -> vote(st, r));
        pages.put("mobile_json_polls_suggest.aspx", r -> {
            if (r.get("question").trim().isEmpty()) return Req.Reply.status("error");
            st.table("polls", "suggestions").add(row("question", r.get("question"), "answers", r.get("answers"),
                    "by", st.voter(r), "date", Store.now()));
            return Req.Reply.status("ok");
        });
        pages.put("mobile_json_nextgame_lineup.aspx", r -> lineup(st, st.voter(r)));
        pages.put("mobile_json_nextgame_lineup_answer.aspx", r -> rate(st, r));
        pages.put("mobile_json_fixtures.aspx", r -> Req.Reply.json(Map.of("fixtures", st.table("fixtures", "fixtures"))));
        pages.put("mobile_json_stats.aspx", r -> Req.Reply.json(Map.of("standings", st.table("standings", "standings"))));
        pages.put("mobile_json_player_stats.aspx", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : players(st)) {
                Map<String, Object> o = row();
                for (String k : new String[]{"id", "name", "number", "position", "apps", "goals", "assists", "mins", "yellow", "red", "photo"}) {
                    o.put(k, s(p, k));
                }
                o.putAll(WallApi.likeCounts(st, "p" + s(p, "id"), p, st.voter(r)));
                out.add(o);
            }
            return Req.Reply.json(Map.of("players", out));
        });
        pages.put("mobile_json_player_stats_likesnolikes.aspx", r -> {
            String id = r.get("postid").isEmpty() ? r.get("pid") : r.get("postid");
            return Req.Reply.json(WallApi.like(st, r, "p", find(players(st), "id", id)));
        });
    }

    private static List<Map<String, Object>> players(Store st) {
        return st.table("players", "players");
    }

    // ---- polls ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> options(Map<String, Object> poll) {
        return (List<Map<String, Object>>) poll.get("options");
    }

    private static List<Map<String, Object>> votes(Store st) {
        return st.table("polls", "votes");
    }

    /** A poll with each option's votes and share, and the option VOTER chose ("0" if none). */
    private static Map<String, Object> poll(Store st, Map<String, Object> p, String voter) {
        String voted = "0";
        int total = 0;
        List<int[]> counts = new ArrayList<>();
        for (Map<String, Object> opt : options(p)) {
            int n = i(opt, "votes");
            for (Map<String, Object> v : votes(st)) {
                if (s(v, "poll").equals(s(p, "id")) && s(v, "option").equals(s(opt, "id"))) n++;
            }
            counts.add(new int[]{n});
            total += n;
        }
        for (Map<String, Object> v : votes(st)) {
            if (s(v, "poll").equals(s(p, "id")) && s(v, "voter").equals(voter)) voted = s(v, "option");
        }
        List<Object> opts = new ArrayList<>();
        for (int k = 0; k < options(p).size(); k++) {
            Map<String, Object> opt = options(p).get(k);
            int n = counts.get(k)[0];
            opts.add(row("id", s(opt, "id"), "text", s(opt, "text"), "votes", String.valueOf(n),
                    "pct", String.valueOf(total == 0 ? 0 : Math.round(n * 100f / total))));
        }
        return row("id", s(p, "id"), "question", s(p, "question"), "date", s(p, "date"), "total", String.valueOf(total),
                "voted", voted, "options", opts);
    }

    private static Req.Reply vote(Store st, Req r) {
        Map<String, Object> p = find(st.table("polls", "polls"), "id", r.get("pollid"));
        String answer = r.get("answer").isEmpty() ? r.get("optionid") : r.get("answer");
        if (p == null || find(options(p), "id", answer) == null) return Req.Reply.status("notfound");
        String voter = st.voter(r);
        String status = "ok";
        if (!poll(st, p, voter).get("voted").equals("0")) {
            status = "already";
        } else {
            votes(st).add(row("poll", s(p, "id"), "option", answer, "voter", voter));
        }
        return Req.Reply.json(row("status", status, "poll", poll(st, p, voter)));
    }

    // ---- lineup rating ----

    private static List<Map<String, Object>> ratings(Store st) {
        return st.table("lineup", "ratings");
    }

    private static boolean rated(Store st, String voter) {
        return find(ratings(st), "voter", voter) != null;
    }

    private static Req.Reply lineup(Store st, String voter) {
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) st.file("lineup").get("lineup");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : st.table("lineup", "players")) {
            double sum = Double.parseDouble(s(p, "avg")) * i(p, "votes");
            int n = i(p, "votes");
            for (Map<String, Object> v : ratings(st)) {
                if (s(v, "player").equals(s(p, "id"))) {
                    sum += i(v, "value");
                    n++;
                }
            }
            out.add(row("id", s(p, "id"), "name", s(p, "name"), "info", s(p, "info"),
                    "avg", String.format(Locale.US, "%.1f", n == 0 ? 0 : sum / n), "photo", s(p, "photo"), "photoenabled", s(p, "photoenabled")));
        }
        List<String> distinct = new ArrayList<>();
        for (Map<String, Object> v : ratings(st)) {
            if (!distinct.contains(s(v, "voter"))) distinct.add(s(v, "voter"));
        }
        Map<String, Object> game = row("game", s(info, "game"), "showplayernumber", s(info, "showplayernumber"),
                "showaverage", rated(st, voter) ? "1" : "0", "votes", String.valueOf(distinct.size()));
        return Req.Reply.json(row("lineup", game, "players", out));
    }

    /** Stores ratings "playerId:value,playerId:value" (values 1..10) once per voter. */
    private static Req.Reply rate(Store st, Req r) {
        String voter = st.voter(r);
        if (rated(st, voter)) return Req.Reply.status("already");
        List<Map<String, Object>> add = new ArrayList<>();
        for (String pair : r.get("ratings").split(",")) {
            String[] pv = pair.trim().split(":");
            if (pv.length != 2 || find(st.table("lineup", "players"), "id", pv[0]) == null) continue;
            int value;
            try {
                value = Integer.parseInt(pv[1]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (value >= 1 && value <= 10) add.add(row("player", pv[0], "value", String.valueOf(value), "voter", voter));
        }
        if (add.isEmpty()) return Req.Reply.status("error");
        ratings(st).addAll(add);
        return Req.Reply.status("ok");
    }
}
