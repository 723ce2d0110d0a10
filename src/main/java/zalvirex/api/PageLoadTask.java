/*
 * Base AsyncTask for page loads: subclasses override onPostExecute to show the reply, then call
 * showOffline with the page's info text. doInBackground decides the offline flag on the worker
 * thread. showOffline and alertOffline read it afterwards on the main thread, so they only give
 * the right answer once the task has finished.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The load of pages 2-7: online it fetches url and keeps the reply in file; offline, or when the
 * fetch gives nothing, it reads that file and offline is set. Each page shows the reply in its
 * onPostExecute.
 */
abstract class PageLoadTask extends AsyncTask<Void, Void, JSONObject> {
    final Context context;
    final String url, file;
    final boolean showAlert;
    /**
     * offline is also set when the device is online but the fetch returned null, so "Offline mode"
     * then means the saved copy is shown.
     */
    boolean offline = false;

    PageLoadTask(Context context, String url, String file, boolean showAlert) {
        this.context = context;
        this.url = url;
        this.file = file;
        this.showAlert = showAlert;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        ApiClient client = new ApiClient();
        JSONObject jsonObject = AppUtils.isOnline(context) ? client.fetchJson(url, AppConfig.clientSecret) : null;
        if (jsonObject != null) {
            // Only a successful fetch overwrites the file, so a failed fetch never replaces a good
            // saved reply.
            client.saveJson(jsonObject.toString(), context, file);
            return jsonObject;
        }
        offline = true;
        // Whatever loadJson gives back is returned unchanged.
        return client.loadJson(context, file);
    }

    /**
     * "Offline mode" in infoText while the saved reply is shown, with the toast alert when
     * showAlert asks for it; otherwise infoText is hidden.
     */
    void showOffline(TextView infoText, String alert) {
        if (offline) {
            infoText.setText("Offline mode");
            infoText.setVisibility(View.VISIBLE);
        } else {
            infoText.setVisibility(View.GONE);
        }
        alertOffline(alert);
    }

    void alertOffline(String alert) {
        // The toast needs both the offline flag and showAlert; callers that pass false never show
        // it.
        if (offline && showAlert) {
            AppUtils.showToast(alert, context);
        }
    }
}
