// Part of the stand-in for the club's server: the in-memory copy of stubs/backend/data and what the app sends.
package backend;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The data files loaded into maps and lists; every write of the app lands here. Callers hold its lock. */
final class Store {
    final Path dir;
    final Map<String, Object> files = new LinkedHashMap<>();
    private long nextId = 10000;

    Store(Path dir) throws IOException {
        this.dir = dir;
        try (var list = Files.list(dir)) {
            for (Path f : (Iterable<Path>) list::iterator) {
                String name = f.getFileName().toString();
                if (name.endsWith(".json")) {
                    files.put(name.substring(0, name.length() - 5),
                            new ObjectMapper().readValue(f.toFile(), Object.class));
                }
            }
        }
    }

    /** The object at the top of data/NAME.json. */
    @SuppressWarnings("unchecked")
    Map<String, Object> file(String name) {
        return (Map<String, Object>) files.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A list held under KEY in data/NAME.json (created empty when absent). */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> table(String name, String key) {
        return (List<Map<String, Object>>) file(name).computeIfAbsent(key, k -> new ArrayList<>());
    }

    String setting(String key) {
        return s(file("server"), key);
    }

    @SuppressWarnings("unchecked")
    List<String> settingList(String key) {
        Object v = file("server").get(key);
        return v instanceof List ? (List<String>) v : new ArrayList<>();
    }

    /** A fresh id, above every id in the data files. */
    String newId() {
        return String.valueOf(++nextId);
    }

    static String s(Map<String, Object> row, String key) {
        Object v = row == null ? null : row.get(key);
        return v == null ? "" : v.toString();
    }

    static int i(Map<String, Object> row, String key) {
        try {
            return Integer.parseInt(s(row, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
        for (Map<String, Object> r : rows) {
            if (s(r, key).equals(value)) return r;
        }
        return null;
    }

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** The date text the replies carry, e.g. "12/03 18:20". */
    static String now() {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date());
    }

    // ---- accounts and who asks ----

    List<Map<String, Object>> accounts() {
        return table("accounts", "accounts");
    }

    /** An account by uid, or by its login name. */
    Map<String, Object> account(String idOrName) {
        if (idOrName == null || idOrName.isEmpty()) return null;
        Map<String, Object> a = find(accounts(), "uid", idOrName);
        return a != null ? a : find(accounts(), "uname", idOrName);
    }

    Map<String, Object> accountByToken(String token) {
        return token == null || token.isEmpty() ? null : find(accounts(), "utoken", token);
    }

    Map<String, Object> device(String deviceId) {
        return deviceId.isEmpty() ? null : find(table("devices", "devices"), "deviceid", deviceId);
    }

    Map<String, Object> deviceRow(String deviceId) {
        Map<String, Object> d = device(deviceId);
        if (d == null) {
            d = row("deviceid", deviceId, "account", "");
            table("devices", "devices").add(d);
        }
        return d;
    }

    /** The account of the asker: by utoken, else uid (or login name), else the device's account; null if none. */
    Map<String, Object> me(Req r) {
        Map<String, Object> a = accountByToken(r.get("utoken"));
        if (a == null) a = account(r.get("uid"));
        if (a == null) {
            Map<String, Object> d = device(r.get("deviceid"));
            if (d != null) a = account(s(d, "account"));
        }
        return a;
    }

    /** Who counts as the voter of a like, vote or rating: the account uid, else the device id, else "anon". */
    String voter(Req r) {
        Map<String, Object> a = me(r);
        if (a != null) return s(a, "uid");
        String d = r.get("deviceid");
        return d.isEmpty() ? "anon" : "d:" + d;
    }
}
