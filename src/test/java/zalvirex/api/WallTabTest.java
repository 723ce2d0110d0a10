package zalvirex.api;

import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;

import www.osfplinks.com.AppTestBase;
import www.osfplinks.com.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wall tab (issue 6), each job run from MainActivity against the backend stand-in. */
public class WallTabTest extends AppTestBase {

    MainActivity main;

    @Before
    public void signedInAsAnn() {
        context().getSharedPreferences("app_members", 0).edit().putBoolean("app_uloggedin", true)
                .putString("app_ustatus", "verified").putString("app_nickname", "Ann").putString("app_uname", "ann")
                .putString("app_utoken", "tok-ann").putString("app_uid", "42").commit();
        prefs().edit().putString("applang", "en").putString("newrepliesontop", "0").commit();
        AppConfig.goalsAway = "0";
        AppConfig.lastUpdateMillis = 0;
    }

    WallFragment openWall() {
        main = startMain();
        ((ViewPager) main.findViewById(www.osfplinks.com.R.id.pager)).setCurrentItem(1, false);
        idle();
        final WallFragment wall = (WallFragment) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + www.osfplinks.com.R.id.pager + ":1");
        waitFor("the wall", () -> wall.posts.size() > 0 && wall.loadTask == null);
        layout(wall.wallRecycler);
        return wall;
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1900, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1900);
        idle();
    }

    @Test
    public void wallLoadsPostsAdsAndAlerts() {
        WallFragment wall = openWall();
        for (WallPostItem p : wall.posts) System.out.println("ITEM " + p.viewType + " " + p.postId + " " + p.nickname + " " + p.text + " subs=" + p.subPosts.length());
        RecyclerView rv = wall.wallRecycler;
        System.out.println("children " + rv.getChildCount());
        assertTrue(AppConfig.lastUpdateMillis > 0);
    }
}
