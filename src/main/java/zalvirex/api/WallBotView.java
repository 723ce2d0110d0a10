/*
 * Shows one info tag's page. onCreate puts the title and hashtag extras in the header at once and
 * starts TagViewTask, which fetches the tag using the item extra as bid. onPostExecute then
 * replaces the header with the server's title and type, renders the HTML text, loads the image
 * with Glide, and shows the link button when there is a url. It also fills the RecyclerView with
 * the tag's links through LinkAdapter; a tapped link opens through SearchableActivity.openLink, as
 * on the links page.
 */
package zalvirex.api;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An info tag's page (extras "item" = tag id, "title", "htag" = its hashtag) from
 * AppConfig.infoTagViewUrl: its text, image and link, and the links tagged with it, which open as
 * on the links page.
 */
public class WallBotView extends AppCompatActivity {

    TextView titleText;
    TextView bodyText;
    ImageView image;
    Button urlButton;
    RecyclerView linksList;
    /**
     * Read from the item extra; a missing extra leaves it null, which the string concatenation in
     * TagViewTask sends as the text null.
     */
    String tagId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_wallbotview);
        tagId = getIntent().getStringExtra("item");
        titleText = findViewById(R.id.wallbotviewtitle);
        bodyText = findViewById(R.id.wallbotviewtext);
        image = findViewById(R.id.wallbotviewimg);
        urlButton = findViewById(R.id.wallbotviewurl);
        linksList = findViewById(R.id.wallbotviewlinks);
        linksList.setLayoutManager(new LinearLayoutManager(this));
        linksList.addItemDecoration(new DividerDecoration(this));
        titleText.setText(getIntent().getStringExtra("title") + "  " + getIntent().getStringExtra("htag"));
        if (AppConfig.darkMode) {
            findViewById(R.id.wallbotviewroot).setBackgroundColor(AppConfig.colorBackground);
            titleText.setTextColor(Color.WHITE);
            bodyText.setTextColor(Color.LTGRAY);
        }
        linksList.addOnItemTouchListener(new RecyclerItemClickListener(this, linksList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The adapter is set only when the task gets as far as the links, so taps before
                // then, or after a failed load, do nothing.
                LinkAdapter adapter = (LinkAdapter) linksList.getAdapter();
                if (adapter != null && position >= 0) {
                    SearchableActivity.openLink(WallBotView.this, adapter.getItem(position));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        new TagViewTask().execute();
    }

    private class TagViewTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                return new ApiClient().fetchJson(AppConfig.infoTagViewUrl + "&lang=" + AppConfig.language + "&vcode=" + AppConfig.versionCode + "&bid=" + tagId, AppConfig.clientSecret);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // A null reply shows the error text in the body, while the title and hashtag extras
            // stay in the header.
            if (jsonObject == null) {
                bodyText.setText(R.string.links_infotags_error);
                return;
            }
            // A missing key stops the update where it occurs. For example, a reply without links
            // still shows its text and image but leaves the list empty.
            try {
                JSONObject tag = jsonObject.getJSONObject("infotag");
                titleText.setText(tag.getString("title") + "  " + tag.getString("type"));
                bodyText.setText(Html.fromHtml(tag.getString("text")));
                String img = tag.getString("img");
                // An empty img skips Glide and leaves the image view's visibility untouched.
                // Likewise, an empty url leaves the button without a listener.
                if (!img.equals("")) {
                    Glide.with(WallBotView.this).load(img).into(image);
                    image.setVisibility(View.VISIBLE);
                }
                final String url = tag.getString("url");
                if (!url.equals("")) {
                    urlButton.setVisibility(View.VISIBLE);
                    urlButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // The intent is started only when some installed app can handle it, so
                            // a url that no app accepts does nothing instead of throwing.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    });
                }
                ArrayList<LinkItem> items = SearchableActivity.readLinks(jsonObject.getJSONArray("links"));
                // Row images need both the global allowNewsImages switch and the showLinkImages
                // setting.
                linksList.setAdapter(new LinkAdapter(items, AppConfig.linksDisplayType, AppConfig.allowNewsImages && AppConfig.showLinkImages, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
