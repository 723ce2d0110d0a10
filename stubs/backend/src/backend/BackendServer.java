// Stands in for the club's server (the backend the app calls at MyApplicationVariables.baseUrl): a small HTTP
// server on 127.0.0.1 that answers the app's .aspx pages from the files in stubs/backend/data and keeps in memory
// what the app sends, so it shows in the next load. Endpoints and reply shapes: stubs/backend/README.md.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class BackendServer {
    /** The app's clientSecret (MyApplicationVariables.clientSecret); -Dbackend.secret=... overrides it. */
    public static final String DEFAULT_SECRET = "osfp-club-secret";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final String secret;
    private final Map<String, Function<Req, Req.Reply>> pages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    private BackendServer(int port, String secret, Path data) throws IOException {
        this.secret = secret;
        this.store = new Store(data);
        LinksApi.register(pages, store);
        WallApi.register(pages, store);
        PagesApi.register(pages, store);
        AccountApi.register(pages, store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with a fresh copy of the data on PORT (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port, System.getProperty("backend.secret", DEFAULT_SECRET), dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path dataDir() {
        String dir = System.getProperty("backend.data");
        if (dir != null) return Paths.get(dir);
        for (String d : new String[]{"stubs/backend/data", "data", "../data"}) {
            if (Files.isDirectory(Paths.get(d))) return Paths.get(d);
        }
        return Paths.get("stubs/backend/data");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** For tests: the parameters of every accepted request to PATH (e.g. "mobile_json_wall_newpost.aspx"), in order. */
    public List<Map<String, String>> received(String path) {
        synchronized (store) {
            return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Req.Reply reply;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            try (InputStream in = ex.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (!body.isEmpty()) parseForm(body, params);
            }
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
            reply = serve(new Req(path, params, headers));
        } catch (RuntimeException e) {
            reply = new Req.Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = reply.body;
        if (!reply.type.startsWith("image/")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", baseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Req.Reply serve(Req r) {
        String p = r.path;
        if (p.startsWith("logos/") || p.startsWith("img/") || p.startsWith("players/")) {
            return file(p);
        }
        boolean open = p.equals("article.aspx") || p.equals("adclick.aspx") || p.equals("ads.aspx")
                || p.equals("mobile_get_notimg.aspx");
        String tc = r.get("tc");
        boolean allowed = secret.equals(r.headers.get("team-selector")) || secret.equals(tc)
                || (p.startsWith("policies/") && tc.equals(secret + "links"));
        if (!open && !allowed) {
            return new Req.Reply(403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
        }
        synchronized (store) {
            received.computeIfAbsent(p, k -> new ArrayList<>()).add(new LinkedHashMap<>(r.params));
            if (p.startsWith("policies/")) {
                return policy(p.substring("policies/".length()).replace(".aspx", ""), r.get("lang"));
            }
            if (p.equals("mobile_get_notimg.aspx")) return file("img/notimg.png");
            Function<Req, Req.Reply> page = pages.get(p);
            if (page == null) return new Req.Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return page.apply(r);
        }
    }

    private Req.Reply policy(String name, String lang) {
        Path f = store.dir.resolve("policies").resolve(name + "_" + (lang.equals("gr") ? "gr" : "en") + ".html");
        if (!Files.isRegularFile(f)) return new Req.Reply(404, "text/plain", new byte[0]);
        try {
            return Req.Reply.html(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Req.Reply file(String p) {
        Path f = store.dir.resolve(p).normalize();
        if (p.contains("..") || !Files.isRegularFile(f)) return new Req.Reply(404, "text/plain", new byte[0]);
        try {
            return new Req.Reply(200, p.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }
}
