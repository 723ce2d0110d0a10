// Part of the stand-in for the club's server: accounts, nicknames, the users list, friends and private messages.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import static backend.Store.find;
import static backend.Store.row;
import static backend.Store.s;

final class AccountApi {
    private AccountApi() {
    }

    static void register(Map<String, Function<Req, Req.Reply>> pages, Store st) {
        pages.put("mobile_json_app_user_info.aspx", r -> Req.Reply.json(Map.of("user", user(st, deviceAccount(st, r), r))));
        pages.put("mobile_json_app_user_authenticate.aspx", r -> login(st, r));
        pages.put("mobile_json_app_user_register.aspx", r -> register(st, r));
        pages.put("mobile_json_app_user_activate.aspx", r -> activate(st, r));
        pages.put("mobile_json_app_user_forgotpass.aspx", r -> {
            Map<String, Object> a = r.get("email").isEmpty() ? null : find(st.accounts(), "email", r.get("email"));
            if (a == null) a = find(st.accounts(), "uname", r.get("uname"));
            return Req.Reply.status(a == null ? "notfound" : "ok");
        });
        pages.put("mobile_json_app_user_logout.aspx", r -> {
            Map<String, Object> d = st.device(r.get("deviceid"));
            if (d != null) d.put("account", "");
            return Req.Reply.status("ok");
        });
        pages.put("mobile_json_app_user_delete_account.aspx", r -> {
            Map<String, Object> a = st.me(r);
            if (a == null) return Req.Reply.status("notfound");
            a.put("status", "deleted");
            Map<String, Object> d = st.device(r.get("deviceid"));
            if (d != null) d.put("account", "");
            return Req.Reply.status("ok");
        });
        pages.put("mobile_json_checkuser_nickname.aspx", r -> Req.Reply.status(nicknameStatus(st, r.get("nname"), st.me(r))));
        pages.put("mobile_json_saveuser.aspx", r -> saveNickname(st, r));
        pages.put("mobile_json_wall_nicknameinfo.aspx", r -> {
            String who = r.get("viewuid").isEmpty() && r.get("nname").isEmpty() ? r.get("uid") : r.get("viewuid");
            return who.isEmpty() ? Req.Reply.text(nicknameInfo(st, r.get("nname"))) : profile(st, r, st.account(who));
        });
        pages.put("mobile_json_app_users.aspx", r -> Req.Reply.json(Map.of("users", users(st, r))));
        pages.put("mobile_json_friends_newrequest.aspx", r -> Req.Reply.status(friendRequest(st, r)));
        pages.put("mobile_json_friends_acceptrequest.aspx", r -> answerRequest(st, r, true));
        pages.put("mobile_json_friends_newrequest_delete.aspx", r -> answerRequest(st, r, false));
        pages.put("mobile_json_friends_messages_geninfo.aspx", r -> {
            Map<String, Object> me = st.me(r);
            int unread = 0;
            for (Map<String, Object> m : messages(st)) {
                if (me != null && s(m, "to").equals(s(me, "uid")) && s(m, "read").equals("0")) unread++;
            }
            return Req.Reply.json(row("newrequests", requests(st, me).size(), "newmessages", unread));
        });
        pages.put("mobile_json_friends_messages_threads.aspx", r -> {
            Map<String, Object> me = st.me(r);
            return Req.Reply.json(row("threads", threads(st, me), "requests", requests(st, me)));
        });
        pages.put("mobile_json_friends_messages.aspx", r -> Req.Reply.json(Map.of("messages", thread(st, r))));
        pages.put("mobile_json_friends_newmessage.aspx", r -> sendMessage(st, r));
        pages.put("mobile_json_friends_newmessage_readstate.aspx", r -> {
            Map<String, Object> me = st.me(r);
            for (Map<String, Object> m : messages(st)) {
                if (me != null && s(m, "thread").equals(r.get("thread")) && s(m, "to").equals(s(me, "uid"))) m.put("read", "1");
            }
            return Req.Reply.status("ok");
        });
        pages.put("mobile_json_friends_block.aspx", r -> relation(st, r, "block"));
        pages.put("mobile_json_friends_unblock.aspx", r -> relation(st, r, "unblock"));
        pages.put("mobile_json_friends_report.aspx", r -> relation(st, r, "report"));
        pages.put("mobile_json_friends_unfriend.aspx", r -> relation(st, r, "unfriend"));
    }

    // ---- accounts ----

    /** The account this device uses (by utoken, else the device's); a new guest account when it has none. */
    private static Map<String, Object> deviceAccount(Store st, Req r) {
        Map<String, Object> a = st.me(r);
        if (a != null) return a;
        String uid = st.newId();
        a = row("uid", uid, "uname", "guest" + uid, "upass", "", "email", "", "nickname", "", "utoken", token(),
                "status", "guest", "rep", "-1", "stars", "0", "starclr", "#ffc107", "vericlr", "#1e88e5", "joined", Store.now());
        st.accounts().add(a);
        if (!r.get("deviceid").isEmpty()) st.deviceRow(r.get("deviceid")).put("account", uid);
        return a;
    }

    private static String token() {
        return "tok-" + UUID.randomUUID();
    }

    /** The account as the app stores it; loggedin is "1" for a signed-in (not guest) account; a deleted one has no nickname. */
    private static Map<String, Object> user(Store st, Map<String, Object> a, Req r) {
        String status = s(a, "status");
        return row("uid", s(a, "uid"), "uname", s(a, "uname"), "utoken", s(a, "utoken"), "status", status,
                "loggedin", status.equals("verified") || status.equals("pending_new") ? "1" : "0",
                "nickname", status.equals("deleted") ? "" : s(a, "nickname"), "isverified", status.equals("verified") ? "1" : "0", "email", s(a, "email"));
    }

    private static Req.Reply login(Store st, Req r) {
        String name = r.get("uname").isEmpty() ? r.get("email") : r.get("uname");
        Map<String, Object> a = st.account(name);
        if (a == null) a = find(st.accounts(), "email", name);
        if (a == null || s(a, "status").equals("guest")) return Req.Reply.status("notfound");
        if (s(a, "status").equals("deleted")) return Req.Reply.status("deleted");
        if (!s(a, "upass").equals(r.get("upass"))) return Req.Reply.status("wrongpass");
        if (!r.get("deviceid").isEmpty()) st.deviceRow(r.get("deviceid")).put("account", s(a, "uid"));
        return Req.Reply.json(row("status", "ok", "user", user(st, a, r)));
    }

    private static Req.Reply register(Store st, Req r) {
        String uname = r.get("uname").trim(), email = r.get("email").trim(), pass = r.get("upass");
        if (uname.isEmpty() || email.isEmpty() || pass.isEmpty()) return Req.Reply.status("error");
        if (st.account(uname) != null || find(st.accounts(), "email", email) != null) return Req.Reply.status("exists");
        String nick = r.get("nickname").trim();
        if (!nick.isEmpty() && !nicknameStatus(st, nick, null).equals("free")) nick = "";
        String uid = st.newId();
        Map<String, Object> a = row("uid", uid, "uname", uname, "upass", pass, "email", email, "nickname", nick, "utoken", token(),
                "status", "pending_new", "rep", "-1", "stars", "0", "starclr", "#ffc107", "vericlr", "#1e88e5", "joined", Store.now());
        st.accounts().add(a);
        if (!r.get("deviceid").isEmpty()) st.deviceRow(r.get("deviceid")).put("account", uid);
        return Req.Reply.json(row("status", "ok", "user", user(st, a, r)));
    }

    private static Req.Reply activate(Store st, Req r) {
        Map<String, Object> a = st.accountByToken(r.get("utoken"));
        if (a == null) a = st.account(r.get("uname"));
        if (a == null) return Req.Reply.status("notfound");
        if (!r.get("code").equals(st.setting("activation_code"))) return Req.Reply.status("wrongcode");
        a.put("status", "verified");
        return Req.Reply.json(row("status", "ok", "user", user(st, a, r)));
    }

    // ---- nicknames ----

    /** free, taken (by another account, now or before), invalid (under 3 characters) or banned. */
    private static String nicknameStatus(Store st, String nick, Map<String, Object> me) {
        nick = nick.trim();
        if (nick.length() < 3) return "invalid";
        if (st.settingList("banned_nicknames").contains(nick.toLowerCase(Locale.ROOT))) return "banned";
        Map<String, Object> owner = byNickname(st, nick);
        return owner == null || owner == me ? "free" : "taken";
    }

    /** The account that has, or had, this nickname. */
    private static Map<String, Object> byNickname(Store st, String nick) {
        for (Map<String, Object> a : st.accounts()) {
            if (s(a, "nickname").equalsIgnoreCase(nick)) return a;
        }
        for (Map<String, Object> old : st.table("accounts", "oldnicknames")) {
            if (s(old, "nickname").equalsIgnoreCase(nick)) return st.account(s(old, "uid"));
        }
        return null;
    }

    private static Req.Reply saveNickname(Store st, Req r) {
        Map<String, Object> me = st.me(r);
        if (me == null) return Req.Reply.status("notfound");
        String nick = r.get("nickname").isEmpty() ? r.get("nname").trim() : r.get("nickname").trim();
        String status = nicknameStatus(st, nick, me);
        if (!status.equals("free")) return Req.Reply.status(status);
        if (!s(me, "nickname").isEmpty() && !s(me, "nickname").equals(nick)) {
            st.table("accounts", "oldnicknames").add(row("nickname", s(me, "nickname"), "uid", s(me, "uid")));
        }
        me.put("nickname", nick);
        return Req.Reply.json(row("status", "ok", "nickname", nick));
    }

    /** Plain text for NicknameTask: the account's nickname now, "{deleted}|uid" when deleted, "" when unknown. */
    private static String nicknameInfo(Store st, String nick) {
        Map<String, Object> a = nick.isEmpty() ? null : byNickname(st, nick);
        if (a == null) return "";
        return s(a, "status").equals("deleted") ? "{deleted}|" + s(a, "uid") : s(a, "nickname");
    }

    /** The public profile ViewUser shows; likes = the likes the user's posts and replies got. */
    private static Req.Reply profile(Store st, Req r, Map<String, Object> a) {
        if (a == null) return Req.Reply.status("error");
        int posts = 0, likes = 0;
        for (Map<String, Object> p : WallApi.all(st)) {
            if (!s(p, "vt").equals("1")) continue;
            List<Map<String, Object>> entries = new ArrayList<>(WallApi.replies(p));
            entries.add(p);
            for (Map<String, Object> e : entries) {
                if (!s(e, "uid").equals(s(a, "uid"))) continue;
                posts++;
                String target = "w" + (e.containsKey("subid") ? s(e, "subid") : s(e, "id"));
                likes += Integer.parseInt(s(WallApi.likeCounts(st, target, e, st.voter(r)), "likes"));
            }
        }
        return Req.Reply.json(row("status", "ok", "nname", s(a, "nickname"), "uname", "@" + s(a, "uname"), "uid", s(a, "uid"),
                "isverified", s(a, "status").equals("verified") ? "1" : "0", "joined", s(a, "joined"), "posts", String.valueOf(posts),
                "likes", String.valueOf(likes), "rep", s(a, "rep"), "mystar", s(a, "stars"), "mystarclr", s(a, "starclr")));
    }

    // ---- users and friends ----

    private static List<Map<String, Object>> friendships(Store st) {
        return st.table("friends", "friends");
    }

    private static Map<String, Object> friendship(Store st, String a, String b) {
        for (Map<String, Object> f : friendships(st)) {
            if ((s(f, "from").equals(a) && s(f, "to").equals(b)) || (s(f, "from").equals(b) && s(f, "to").equals(a))) return f;
        }
        return null;
    }

    /** Users with a nickname, searched by nickname or user name; reqstatus as seen by the asker. */
    private static List<Object> users(Store st, Req r) {
        Map<String, Object> me = st.me(r);
        String q = r.get("squery").trim().toLowerCase(Locale.ROOT).replace("@", "");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : st.accounts()) {
            if (s(a, "nickname").isEmpty() || s(a, "status").equals("deleted") || s(a, "uname").equals("admin")) continue;
            if (!q.isEmpty() && !s(a, "nickname").toLowerCase(Locale.ROOT).contains(q) && !s(a, "uname").toLowerCase(Locale.ROOT).contains(q)) continue;
            Map<String, Object> f = me == null ? null : friendship(st, s(me, "uid"), s(a, "uid"));
            String req = f == null ? "-2" : s(f, "status").equals("accepted") ? "1" : "0";
            out.add(row("nname", s(a, "nickname"), "uname", "@" + s(a, "uname"), "uid", s(a, "uid"), "reqstatus", req,
                    "isverified", s(a, "status").equals("verified") ? "1" : "0", "vtype", "1"));
        }
        if (out.isEmpty()) {
            out.add(row("nname", r.get("lang").equals("gr") ? "Δεν βρέθηκαν χρήστες" : "No users found", "uname", "", "uid", "-1",
                    "reqstatus", "-2", "isverified", "0", "vtype", "1"));
        }
        return out;
    }

    private static String friendRequest(Store st, Req r) {
        if (st.settingList("banned_devices").contains(r.get("deviceid"))) return "banned_device";
        Map<String, Object> me = st.me(r);
        Map<String, Object> to = st.account(r.get("receiver"));
        if (me == null || to == null || me == to || s(to, "status").equals("deleted")) return "error";
        if (st.settingList("banned_nicknames").contains(s(me, "nickname").toLowerCase(Locale.ROOT))) return "banned_nickname";
        if (friendship(st, s(me, "uid"), s(to, "uid")) != null) return "exists";
        friendships(st).add(row("id", st.newId(), "from", s(me, "uid"), "to", s(to, "uid"), "status", "pending", "date", Store.now()));
        return "ok";
    }

    /** The pending requests sent to ME. */
    private static List<Object> requests(Store st, Map<String, Object> me) {
        List<Object> out = new ArrayList<>();
        if (me == null) return out;
        for (Map<String, Object> f : friendships(st)) {
            Map<String, Object> from = st.account(s(f, "from"));
            if (s(f, "status").equals("pending") && s(f, "to").equals(s(me, "uid")) && from != null) {
                out.add(row("id", s(f, "id"), "uid", s(from, "uid"), "nname", s(from, "nickname"), "uname", "@" + s(from, "uname"),
                        "date", s(f, "date")));
            }
        }
        return out;
    }

    private static Req.Reply answerRequest(Store st, Req r, boolean accept) {
        Map<String, Object> me = st.me(r);
        Map<String, Object> f = find(friendships(st), "id", r.get("id"));
        if (me == null || f == null || !s(f, "to").equals(s(me, "uid")) || !s(f, "status").equals("pending")) {
            return Req.Reply.status("notfound");
        }
        if (accept) f.put("status", "accepted");
        else friendships(st).remove(f);
        return Req.Reply.status("ok");
    }

    private static Req.Reply relation(Store st, Req r, String what) {
        Map<String, Object> me = st.me(r);
        Map<String, Object> other = st.account(r.get("receiver"));
        if (me == null || other == null) return Req.Reply.status("notfound");
        List<Map<String, Object>> blocks = st.table("friends", "blocks");
        Map<String, Object> block = null;
        for (Map<String, Object> b : blocks) {
            if (s(b, "by").equals(s(me, "uid")) && s(b, "whom").equals(s(other, "uid"))) block = b;
        }
        switch (what) {
            case "block":
                if (block == null) blocks.add(row("by", s(me, "uid"), "whom", s(other, "uid")));
                break;
            case "unblock":
                if (block != null) blocks.remove(block);
                break;
            case "report":
                st.table("friends", "reports").add(row("by", s(me, "uid"), "whom", s(other, "uid"), "reason", r.get("reason"), "date", Store.now()));
                break;
            default:
                Map<String, Object> f = friendship(st, s(me, "uid"), s(other, "uid"));
                if (f != null) friendships(st).remove(f);
        }
        return Req.Reply.status("ok");
    }

    private static boolean blocked(Store st, String a, String b) {
        for (Map<String, Object> x : st.table("friends", "blocks")) {
            if ((s(x, "by").equals(a) && s(x, "whom").equals(b)) || (s(x, "by").equals(b) && s(x, "whom").equals(a))) return true;
        }
        return false;
    }

    // ---- private messages ----

    private static List<Map<String, Object>> messages(Store st) {
        return st.table("messages", "messages");
    }

    private static List<Object> threads(Store st, Map<String, Object> me) {
        List<Object> out = new ArrayList<>();
        if (me == null) return out;
        String uid = s(me, "uid");
        for (Map<String, Object> t : st.table("messages", "threads")) {
            String other = s(t, "a").equals(uid) ? s(t, "b") : s(t, "b").equals(uid) ? s(t, "a") : null;
            Map<String, Object> a = other == null ? null : st.account(other);
            if (a == null) continue;
            Map<String, Object> last = null;
            int unread = 0;
            for (Map<String, Object> m : messages(st)) {
                if (!s(m, "thread").equals(s(t, "id"))) continue;
                last = m;
                if (s(m, "to").equals(uid) && s(m, "read").equals("0")) unread++;
            }
            out.add(row("thread", s(t, "id"), "uid", other, "nname", s(a, "nickname"), "uname", "@" + s(a, "uname"),
                    "lastmsg", s(last, "msg"), "date", s(last, "date"), "unread", String.valueOf(unread),
                    "blocked", blocked(st, uid, other) ? "1" : "0"));
        }
        for (Map<String, Object> f : friendships(st)) {
            String o = s(f, "from").equals(uid) ? s(f, "to") : s(f, "to").equals(uid) ? s(f, "from") : null;
            Map<String, Object> a = o == null ? null : st.account(o);
            if (a != null && s(f, "status").equals("accepted") && threadWith(st, uid, o, false) == null)
                out.add(row("thread", "", "uid", o, "nname", s(a, "nickname"), "uname", "@" + s(a, "uname"), "lastmsg", "", "date", "",
                        "unread", "0", "blocked", blocked(st, uid, o) ? "1" : "0"));
        }
        return out;
    }

    private static Map<String, Object> threadWith(Store st, String a, String b, boolean create) {
        for (Map<String, Object> t : st.table("messages", "threads")) {
            if ((s(t, "a").equals(a) && s(t, "b").equals(b)) || (s(t, "a").equals(b) && s(t, "b").equals(a))) return t;
        }
        if (!create) return null;
        Map<String, Object> t = row("id", st.newId(), "a", a, "b", b);
        st.table("messages", "threads").add(t);
        return t;
    }

    private static List<Object> thread(Store st, Req r) {
        Map<String, Object> me = st.me(r);
        List<Object> out = new ArrayList<>();
        if (me == null) return out;
        String id = r.get("thread");
        if (id.isEmpty()) {
            Map<String, Object> other = st.account(r.get("receiver"));
            Map<String, Object> t = other == null ? null : threadWith(st, s(me, "uid"), s(other, "uid"), false);
            id = s(t, "id");
        }
        for (Map<String, Object> m : messages(st)) {
            boolean mine = s(m, "from").equals(s(me, "uid"));
            if (!s(m, "thread").equals(id) || (!mine && !s(m, "to").equals(s(me, "uid")))) continue;
            out.add(row("id", s(m, "id"), "thread", s(m, "thread"), "sender", s(m, "from"), "mine", mine ? "1" : "0",
                    "msg", s(m, "msg"), "msgtype", s(m, "msgtype"), "date", s(m, "date"), "read", s(m, "read")));
        }
        return out;
    }

    private static Req.Reply sendMessage(Store st, Req r) {
        Map<String, Object> me = st.me(r);
        Map<String, Object> to = st.account(r.get("receiver"));
        if (me == null || to == null || r.get("msg").trim().isEmpty()) return Req.Reply.status("error");
        Map<String, Object> f = friendship(st, s(me, "uid"), s(to, "uid"));
        if (f == null || !s(f, "status").equals("accepted")) return Req.Reply.status("notfriend");
        if (blocked(st, s(me, "uid"), s(to, "uid"))) return Req.Reply.status("blocked");
        Map<String, Object> t = threadWith(st, s(me, "uid"), s(to, "uid"), true);
        String id = st.newId(), date = Store.now();
        messages(st).add(row("id", id, "thread", s(t, "id"), "from", s(me, "uid"), "to", s(to, "uid"), "msg", r.get("msg"),
                "msgtype", r.get("msgtype").isEmpty() ? "0" : r.get("msgtype"), "date", date, "read", "0"));
        return Req.Reply.json(row("status", "ok", "id", id, "thread", s(t, "id"), "date", date));
    }
}
