/*
 * Shows one link inside the app: the title extra goes into the header, the close button finishes
 * the activity, and a WebView with JavaScript enabled loads the server's viewlink page for the
 * link id taken from the item extra, with further query values read from AppConfig.
 */
package zalvirex.api;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The in-app viewer of a link (extras "item" = link id, "title"): a WebView of the link's
 * viewlink.aspx page.
 */
public class ViewLink extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.links_viewlink);
        ((TextView) findViewById(R.id.viewlinktitle)).setText(getIntent().getStringExtra("title"));
        ((ImageButton) findViewById(R.id.viewlinkclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(R.id.viewlinkweb);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(AppConfig.baseUrl + "viewlink.aspx?os=android&link=" + getIntent().getStringExtra("item") + "&tc=" + AppConfig.clientSecret + "&deviceID=" + AppConfig.appVersion);
    }
}
