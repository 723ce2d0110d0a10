/*
 * Every network call goes through the static get, which reads the whole body into memory and
 * throws on failure. fetchJson parses that body and turns any failure into null, and fetchOnline
 * and both request overloads lead into fetchJson. saveJson writes a string to a private file and
 * readJson parses it back, again giving null on failure; saveCache, loadJson and loadCache are the
 * same calls under other names. Code that calls get directly, such as AdImpressionTracker and
 * AppUtils, must catch the exception itself.
 */
package zalvirex.api;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's HTTP helper: GETs a backend URL with the secret in the "Team-Selector" header and
 * keeps JSON replies in the app's files for offline use. The names its callers use for the same
 * jobs are all here.
 */
public class ApiClient {

    public ApiClient() {
    }

    // GET url and return the body; throws on a failed request
    static String get(String url, String secret) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading are each limited to 22 seconds; a longer stall throws.
            urlConnection.setConnectTimeout(22000);
            urlConnection.setReadTimeout(22000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Team-Selector", secret);
            // HttpURLConnection throws here for status codes of 400 and above, so a server error
            // answer counts as a failed request.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            // Disconnecting in finally releases the connection on success and on exception alike.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    // the JSON object the url answers, or null when the request or the parse fails
    public JSONObject fetchJson(String url, String secret) {
        try {
            // A body that is not a JSON object, such as an array or an empty answer, throws and
            // gives null.
            return new JSONObject(get(url, secret));
        } catch (Exception e) {
            Log.d("ApiClient", url + " " + e.toString());
            return null;
        }
    }

    public JSONObject fetchOnline(String url, String secret) {
        return fetchJson(url, secret);
    }

    public JSONObject request(String url, String secret) {
        return fetchJson(url, secret);
    }

    // a request on behalf of the logged-in user, who is named by the token
    public JSONObject request(String url, String secret, String userToken) {
        try {
            // The url must already carry a query, because "&" is appended. The token is encoded,
            // so a space becomes "+"; a null token throws inside encode and gives null.
            return fetchJson(url + "&utoken=" + URLEncoder.encode(userToken, "UTF-8"), secret);
        } catch (Exception e) {
            return null;
        }
    }

    public void saveJson(String json, Context context, String fileName) {
        try {
            // MODE_PRIVATE replaces any earlier file of that name.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(json.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // A failed write is only logged, so the caller cannot tell whether the file was saved.
            Log.d("ApiClient", e.toString());
        }
    }

    public void saveCache(String json, Context context, String fileName) {
        saveJson(json, context, fileName);
    }

    // the saved JSON object, or null when there is none
    public JSONObject readJson(Context context, String fileName) {
        try {
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A missing file and unparsable content both give null, so callers cannot tell the two
            // apart.
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject loadJson(Context context, String fileName) {
        return readJson(context, fileName);
    }

    public JSONObject loadCache(Context context, String fileName) {
        return readJson(context, fileName);
    }
}
