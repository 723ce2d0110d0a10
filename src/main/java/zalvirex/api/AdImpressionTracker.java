/*
 * Every method ends in send, which wraps ApiClient.get, logs any exception and returns "" instead.
 * Callers therefore test for "" rather than catch. fetch and resolveUrl are the same call under
 * other names. ImpressionTask runs send off the main thread.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Plain-text GETs to the backend: ad impressions, and the addresses and short answers the
 * server returns as text.
 */
public class AdImpressionTracker {

    // the body the url answers, trimmed; "" when offline or on failure
    public static String send(String url, String secret) {
        try {
            // Trimming drops surrounding whitespace and newlines, so a text answer compares and
            // concatenates cleanly.
            return ApiClient.get(url, secret).trim();
        } catch (Exception e) {
            Log.d("AdImpressionTracker", e.toString());
            return "";
        }
    }

    public static String fetch(String url, String secret) {
        return send(url, secret);
    }

    public static String resolveUrl(String url, String secret) {
        return send(url, secret);
    }

    // reports an impression (params: url, secret); the reply is not used
    public static class ImpressionTask extends AsyncTask<String, Void, String> {
        /**
         * The context is not stored or used.
         */
        public ImpressionTask(Context context) {
        }

        protected String doInBackground(String... params) {
            // Needs at least two params, the url and then the secret; fewer throws
            // ArrayIndexOutOfBoundsException.
            return send(params[0], params[1]);
        }
    }
}
