/*
 * Shows a policy page in a dialog. The constructor starts PageTask with the url and the client
 * secret. doInBackground gets the page text from AdImpressionTracker.send. onPostExecute shows a
 * toast on an empty result, or shows the HTML in a WebView inside an AlertDialog themed for dark
 * mode.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

/**
 * Shows a policy page (terms of use, privacy policy) in a dialog. The constructor does the job:
 * it fetches the page in the background and opens the dialog when the text has arrived.
 */
public class PolicyTask {

    public PolicyTask(Context context, String url) {
        // url goes to the task twice: as params[0] for the request and through the constructor as
        // the WebView's base URL.
        new PageTask(context, url).execute(url, AppConfig.clientSecret);
    }

    /**
     * The nested class is static, so the running task holds only the context and url, not the
     * PolicyTask object.
     */
    private static class PageTask extends AsyncTask<String, Void, String> {
        private final Context context;
        private final String url;

        PageTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params) {
            return AdImpressionTracker.send(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String page) {
            // A dialog cannot be shown on a finishing Activity, so the result is dropped there.
            if (context instanceof Activity && ((Activity) context).isFinishing())
                return;
            if (page == null || page.equals("")) {
                AppUtils.showToast("The page could not be loaded, please try again later", context);
                return;
            }
            AlertDialog.Builder builder;
            if (AppConfig.darkMode)
                builder = new AlertDialog.Builder(context, R.style.Darkmodethemestyle);
            else
                builder = new AlertDialog.Builder(context);
            // The page is HTML; a WebView shows it as the site lays it out.
            WebView pageView = new WebView(context);
            // With url as the base, relative links and images in the page resolve against the
            // page's own address.
            pageView.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);
            builder.setView(pageView);
            // The empty listener still adds the OK button, and pressing it closes the dialog.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }
    }
}
