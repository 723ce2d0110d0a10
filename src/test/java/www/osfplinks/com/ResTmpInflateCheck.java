package www.osfplinks.com;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import static org.junit.Assert.*;

// temporary check by the res helper (deleted after the run)
public class ResTmpInflateCheck extends AppTestBase {
    @Test
    public void layoutsInflate() throws Exception {
        MainActivity a = startMain();
        int[] ls = {R.layout.activity_main, R.layout.fragment_latest, R.layout.linkitem, R.layout.linkitemad, R.layout.linkitemcard,
            R.layout.linkitemcardad, R.layout.linkitemtimeline, R.layout.linkitemtimelinead, R.layout.fb_native_ad_banner,
            R.layout.fb_native_ad_banner_layout, R.layout.wallposthead, R.layout.wallpostad, R.layout.wallpostad2, R.layout.wallpostalert,
            R.layout.likenolikervitem, R.layout.lineupbox, R.layout.fixturelistitem, R.layout.vathmologia_item_row, R.layout.activity_users,
            R.layout.next_game_widget, R.layout.nextgameinfo, R.layout.searchpopup, R.layout.searchpopup_dark_mode, R.layout.menu_item_row,
            R.layout.spinnertext, R.layout.nav_header_main};
        StringBuilder bad = new StringBuilder();
        for (int l : ls) {
            try {
                View v = LayoutInflater.from(a).inflate(l, new FrameLayout(a), false);
                assertNotNull(v);
            } catch (Throwable t) {
                bad.append(a.getResources().getResourceEntryName(l)).append(": ").append(t).append(" / ").append(t.getCause()).append('\n');
            }
        }
        int[] ds = {R.drawable.icon50, R.drawable.ic_arrow_back, R.drawable.pollprogress, R.drawable.ripple, R.drawable.button_selector2,
            R.drawable.baseline_account_circle_white_24withnotification, R.drawable.round_chat_bubble_9plus, R.drawable.tab_news_24dp};
        for (int d : ds) {
            try { assertNotNull(androidx.core.content.ContextCompat.getDrawable(a, d)); }
            catch (Throwable t) { bad.append("drawable ").append(a.getResources().getResourceEntryName(d)).append(": ").append(t).append('\n'); }
        }
        assertTrue(androidx.core.content.ContextCompat.getDrawable(a, R.drawable.icon50) instanceof android.graphics.drawable.BitmapDrawable);
        assertNotNull(android.graphics.BitmapFactory.decodeResource(a.getResources(), R.drawable.ic_arrow_back));
        android.widget.Spinner sp = (android.widget.Spinner) ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_language).getActionView();
        assertNotNull(sp);
        assertNotNull(a.getResources().openRawResource(R.raw.defaultshort));
        assertEquals(2, a.getResources().getStringArray(R.array.termoptions).length);
        assertEquals("", bad.toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void twoPaneOnTablets() {
        android.content.Context c = new androidx.appcompat.view.ContextThemeWrapper(org.robolectric.RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View v = LayoutInflater.from(c).inflate(R.layout.fragment_latest, null);
        assertNotNull(v.findViewById(R.id.sourceslistlayout));
        assertNotNull(v.findViewById(R.id.listView0));
        assertTrue(zalvirex.api.AppUtils.isTwoPaneLayout(R.layout.fragment_latest, c));
    }
}
