// Part of the stand-in for the club's server: one request, its parameters and the reply to send.
package backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/** A request: its page name (e.g. "mobile_json_latest.aspx"), parameters (query and form body) and headers. */
final class Req {
    final String path;
    final Map<String, String> params;
    final Map<String, String> headers;

    Req(String path, Map<String, String> params, Map<String, String> headers) {
        this.path = path;
        this.params = params;
        this.headers = headers;
    }

    /** A parameter, "" when absent; names match case-insensitively (deviceID = deviceid). */
    String get(String name) {
        String v = params.get(name);
        if (v == null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            if (name.equals("utoken")) {
                String h = headers.get("user-token");
                return h == null ? "" : h;
            }
            return "";
        }
        return v;
    }

    /** The reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            try {
                return text(new ObjectMapper().writeValueAsString(o), "application/json; charset=utf-8");
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException(e);
            }
        }

        static Reply text(String s) {
            return text(s, "text/plain; charset=utf-8");
        }

        static Reply html(String s) {
            return text(s, "text/html; charset=utf-8");
        }

        static Reply text(String s, String type) {
            return new Reply(200, type, s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(String status) {
            return json(Map.of("status", status));
        }
    }
}
