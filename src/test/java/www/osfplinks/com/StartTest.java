/*
 * Starts MainActivity on a 411 by 891 dp screen and checks that the tab strip shows all eight tab
 * titles and that the links list fills with a link served by the local backend.
 */
package www.osfplinks.com;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@Config(qualifiers = "w411dp-h891dp")
public class StartTest extends AppTestBase {
    /**
     * Collects the text of every TextView under a view, depth first. Other leaf views add nothing.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startShowsTheEightTabsAndTheLinksOfTheStandIn() {
        MainActivity activity = startMain();
        List<String> tabs = new ArrayList<>();
        texts(activity.findViewById(R.id.sliding_tabs), tabs);
        int[] titles = {R.string.tablatest_gr, R.string.tabwall_gr, R.string.tabpolls_gr, R.string.tabfixtures_gr,
                R.string.tablineup_gr, R.string.tabteam_gr, R.string.tabstats_gr, R.string.tabstandings_gr};
        for (int title : titles) {
            // The whole list of tab texts is the failure message, so a missing title shows what
            // was actually found.
            assertTrue(tabs.toString(), tabs.contains(activity.getString(title)));
        }
        RecyclerView links = activity.findViewById(R.id.rvlinks);
        // The links arrive asynchronously, so the list is walked again and again until the
        // expected title shows up.
        waitFor("links from the stand-in", () -> {
            List<String> shown = new ArrayList<>();
            texts(links, shown);
            return shown.contains("Ο προπονητής ανακοίνωσε την αποστολή για το ντέρμπι");
        });
    }
}
