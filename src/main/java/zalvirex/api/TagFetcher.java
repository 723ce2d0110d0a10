/*
 * Fetches an infotags reply in the background and opens its first tag by constructing a
 * TagLauncher on the main thread with the tag's id, title, mode and type.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

// looks up an info tag on the infotags URL and opens it through TagLauncher
public class TagFetcher {

    public static class TagTask extends AsyncTask<Void, Void, JSONObject> {
        private final Context context;
        private final String url;

        public TagTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // A null reply or a missing infotags array throws inside the try and ends in null, as
            // does an empty array; only the first tag is ever used.
            try {
                JSONObject jsonObject = new ApiClient().fetchJson(url, AppConfig.clientSecret);
                JSONArray tags = jsonObject.getJSONArray("infotags");
                if (tags.length() > 0) {
                    return tags.getJSONObject(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject tag) {
            if (tag == null) {
                return;
            }
            // optString gives an empty string for any missing field rather than failing.
            new TagLauncher(context, tag.optString("id"), tag.optString("title"), tag.optString("mode"), tag.optString("type"));
        }
    }
}
