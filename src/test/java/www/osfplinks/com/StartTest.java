package www.osfplinks.com;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zalvirex.api.SlidingTabLayout;

public class StartTest extends AppTestBase {
    @Test
    public void mainActivityStartsOnItsEightTabs() {
        MainActivity activity = startMain();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
    }
}
