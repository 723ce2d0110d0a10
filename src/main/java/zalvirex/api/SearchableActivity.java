/*
 * onCreate builds the list, attaches the tap handler, reads the query and starts SearchTask.
 * SearchTask fetches and parses the reply off the main thread with readLinks, then installs the
 * adapter or shows an error. readLinks, openLink and LinkOpenTask are static and take their
 * context as an argument, so they do not depend on this screen. LinkOpenTask resolves an article's
 * URL in the background and then picks a custom tab, the external browser or ViewLink.
 */
package zalvirex.api;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Lists the links whose titles match the query (extra SearchManager.QUERY) from AppConfig.searchUrl
 * and opens a tapped one as the links page does.
 */
public class SearchableActivity extends AppCompatActivity {

    RecyclerView resultsList;
    TextView infoText;
    /**
     * Replaced by the intent extra in onCreate; if the extra is missing it becomes null,
     * URLEncoder.encode throws inside SearchTask's try, and the error text is shown.
     */
    String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_search);
        resultsList = findViewById(R.id.linkssearchresults);
        infoText = findViewById(R.id.linkssearchinfo);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.addItemDecoration(new DividerDecoration(this));
        if (AppConfig.darkMode) {
            findViewById(R.id.linkssearchroot).setBackgroundColor(AppConfig.colorBackground);
        }
        resultsList.addOnItemTouchListener(new RecyclerItemClickListener(this, resultsList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                LinkAdapter adapter = (LinkAdapter) resultsList.getAdapter();
                // The adapter is null until results arrive, and a row without an adapter position
                // gives -1; either way the tap is ignored.
                if (adapter != null && position >= 0) {
                    openLink(SearchableActivity.this, adapter.getItem(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        query = getIntent().getStringExtra(SearchManager.QUERY);
        ((TextView) findViewById(R.id.linkssearchtitle)).setText(query);
        new SearchTask().execute();
    }

    private class SearchTask extends AsyncTask<Void, Void, ArrayList<LinkItem>> {

        @Override
        protected ArrayList<LinkItem> doInBackground(Void... params) {
            ArrayList<LinkItem> items;
            try {
                // Only the query is URL-encoded (UTF-8, so "a b" becomes "a+b"); the config values
                // are appended as they are.
                String url = AppConfig.searchUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&squery=" + URLEncoder.encode(query, "UTF-8");
                JSONObject jsonObject = new ApiClient().fetchJson(url, AppConfig.clientSecret);
                if (jsonObject == null) {
                    return null;
                }
                // A missing "links" array, or a row missing any field read by readLinks, throws
                // JSONException; the catch turns that into null, so one bad row fails the whole
                // search.
                items = readLinks(jsonObject.getJSONArray("links"));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<LinkItem> items) {
            // null covers every failure; an empty list is a success and gets the "none" text
            // instead.
            if (items == null) {
                infoText.setText(R.string.links_search_error);
                infoText.setVisibility(View.VISIBLE);
                return;
            }
            // Images show only when both flags are on.
            resultsList.setAdapter(new LinkAdapter(items, AppConfig.linksDisplayType, AppConfig.allowNewsImages && AppConfig.showLinkImages, ""));
            infoText.setText(R.string.links_search_none);
            // The "none" text is set on every success but only made visible when there are no
            // results.
            infoText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // link rows of a reply ({"links":[...]} as the links page gets them), with the source's site in brackets
    static ArrayList<LinkItem> readLinks(JSONArray links) throws JSONException {
        ArrayList<LinkItem> items = new ArrayList<>();
        for (int i = 0; i < links.length(); i++) {
            JSONObject c = links.getJSONObject(i);
            String surl = c.getString("surl");
            // With src "Example" and surl "example.com" this gives "Example (example.com)"; an
            // empty surl leaves just "Example".
            String source = c.getString("src") + (surl.equals("") ? "" : " (" + surl + ")");
            // The colours are read from AppConfig at parse time, so a theme change later does not
            // reach rows already built.
            items.add(new LinkItem(1, c.getString("id"), c.getString("title"), source, c.getString("pdate"), c.getString("date"), 0, c.getString("type"), c.getString("extra"), AppConfig.colorPrimary, AppConfig.colorDivider, c.getString("img"), 0, null, ""));
        }
        return items;
    }

    /**
     * Opens a link row as the links page does: an article (type "1") is resolved through
     * viewlinkAsync.aspx and shown in a custom tab, the external browser (openlinksin "external")
     * or ViewLink; types "2", "200" and "500" open their URL in the browser.
     */
    static void openLink(Context context, LinkItem item) {
        // Types are compared as strings; any type other than "1", "2", "200" or "500" opens
        // nothing.
        if (item.type.equals("1")) {
            new LinkOpenTask(context, item.id, item.title).execute(AppConfig.baseUrl + "viewlinkAsync.aspx?os=android&link=" + item.id + "&tc=" + AppConfig.clientSecret);
        } else if ((item.type.equals("2") || item.type.equals("200") || item.type.equals("500")) && item.extra.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.extra));
            // If no app can handle the URL, the tap does nothing.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        }
    }

    static class LinkOpenTask extends AsyncTask<String, Void, String> {
        Context context;
        String item;
        String title;

        LinkOpenTask(Context context, String item, String title) {
            this.context = context;
            this.item = item;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            // An empty string is taken in onPostExecute to mean the URL could not be resolved.
            return AdImpressionTracker.resolveUrl(params[0], AppConfig.clientSecret);
        }

        @Override
        protected void onPostExecute(String url) {
            if (url.equals("")) {
                // Without a resolved URL, the viewlink.aspx page for the link id is opened
                // instead.
                url = AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + item + "&tc=" + AppConfig.clientSecret + "&deviceID=" + AppConfig.appVersion;
            }
            // The choice runs in this order: a custom tab when a supporting browser is found, else
            // the external browser when openLinksIn is "external", else ViewLink. A custom tab
            // that fails to launch falls through to ViewLink, not to the external browser.
            String packageName = BrowserHelper.getCustomTabsPackage(context);
            if (packageName != null) {
                try {
                    CustomTabsIntent tabsIntent = new CustomTabsIntent.Builder()
                            .setToolbarColor(ContextCompat.getColor(context, AppConfig.darkMode ? R.color.darkthememain : R.color.bar))
                            .setShowTitle(true)
                            .addDefaultShareMenuItem()
                            .setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back))
                            .build();
                    // Pins the tab to the browser found above.
                    tabsIntent.intent.setPackage(packageName);
                    tabsIntent.launchUrl(context, Uri.parse(url));
                    return;
                } catch (Exception e) {
                    // falls back to ViewLink below
                }
            } else if (AppConfig.openLinksIn.equals("external")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
                // Returns even when no app handled the URL, so ViewLink is not opened in the
                // external case.
                return;
            }
            Intent intent = new Intent(context, ViewLink.class);
            // ViewLink receives the link id and title, not the resolved URL.
            intent.putExtra("item", item);
            intent.putExtra("title", title);
            // Brings an existing ViewLink forward instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }
}
