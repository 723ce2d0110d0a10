/*
 * setViewPager registers pageListener on the pager and builds one tab per adapter page. The
 * listener sends scroll progress to TabStrip, which redraws the sliding indicator. On a page
 * selection the listener also recolours the tabs and scrolls the strip toward the chosen tab. The
 * four badge views are created once and moved into the new icon frames on every rebuild, so their
 * text and visibility survive. The counts themselves live in shared AppConfig fields, which
 * refreshCounters reads and the clear methods zero. setIconResourceArray does not rebuild, so
 * icons must be set before setViewPager or attachPager.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The main screen's tab strip: one tab per pager page with its icon, its title from the adapter,
 * and a counter badge on the tabs that get pushes (links 0, wall 1, polls 2, lineup 4). The
 * selected tab is underlined in the indicator colour; tabs are split by thin dividers.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Badge of tab 0: new links (AppConfig.newLinksCount).
     */
    public TextView linksBadge;
    /**
     * Badge of tab 2: new polls (AppConfig.newPollsCount).
     */
    public TextView pollsBadge;
    /**
     * Badge of tab 1, the wall: new posts (AppConfig.newWallCount, or the forum count
     * AppConfig.newForumCount while that is 0).
     */
    public TextView wallBadge;
    /**
     * Badge of tab 4, the lineup (AppConfig.newLineupCount).
     */
    public TextView lineupBadge;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Empty until set, so every tab starts without an icon.
     */
    private int[] iconResources = new int[0];
    /**
     * Index of the tab drawn as selected, kept in step with the pager by setViewPager and
     * onPageSelected.
     */
    private int selectedPosition = 0;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left and positionOffset runs 0..1 toward the next, e.g.
            // halfway from page 1 to page 2 gives (1, 0.5).
            tabStrip.onPageScrolled(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // Zeroing the offset snaps the indicator onto the selected tab even if no further
            // scroll callback comes.
            tabStrip.onPageScrolled(position, 0f);
            colourTabs();
            View tab = tabStrip.getChildAt(position);
            if (tab != null)
                smoothScrollTo(Math.max(0, tab.getLeft() - dp(48)), 0);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the full width when the tabs together are narrower than the view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Created once here and reused by every rebuild in populateTabStrip.
        linksBadge = newBadge(context);
        pollsBadge = newBadge(context);
        wallBadge = newBadge(context);
        lineupBadge = newBadge(context);
    }

    /**
     * Icons of the tabs, by position. Positions without an entry get none.
     */
    public void setIconResourceArray(int[] icons) {
        iconResources = icons;
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager keeps it from driving this strip after being replaced.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            // Read before the rebuild so colourTabs highlights the right tab.
            selectedPosition = viewPager.getCurrentItem();
        }
        populateTabStrip();
    }

    /**
     * Builds the tabs again from the pager: new titles (language) and the current colours
     * (theme). Badge counts are kept.
     */
    public void attachPager(ViewPager pager) {
        // Calling it again with the same pager removes and re-adds the listener, then rebuilds
        // every tab.
        setViewPager(pager);
    }

    public void setDividerColors(int... colors) {
        // Only the first colour is used; an empty call makes dividers transparent.
        tabStrip.dividerColor = colors.length > 0 ? colors[0] : Color.TRANSPARENT;
        tabStrip.invalidate();
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.indicatorColor = colors.length > 0 ? colors[0] : Color.TRANSPARENT;
        // Recolours existing tabs at once, so this can be called after the tabs are built.
        colourTabs();
        tabStrip.invalidate();
    }

    /**
     * Shows the push counters from AppConfig on their tabs; a count of "0" hides the badge.
     */
    public void refreshCounters() {
        setBadge(linksBadge, AppConfig.newLinksCount);
        // Shows the wall count unless it is "0", then the forum count; wall "0" with forum "3"
        // shows 3.
        setBadge(wallBadge, !AppConfig.newWallCount.equals("0") ? AppConfig.newWallCount : AppConfig.newForumCount);
        setBadge(pollsBadge, AppConfig.newPollsCount);
        setBadge(lineupBadge, AppConfig.newLineupCount);
    }

    // MainActivity calls these when the page of the badge is on screen with its content just
    // loaded: what the count announced has been seen, so the count is cleared with its badge.

    public void clearLinksBadge() {
        // Both the shared count and the badge are cleared, so a later refreshCounters does not
        // bring the badge back.
        AppConfig.newLinksCount = "0";
        setBadge(linksBadge, "0");
    }

    public void clearPollsBadge() {
        AppConfig.newPollsCount = "0";
        setBadge(pollsBadge, "0");
    }

    public void clearWallBadge() {
        AppConfig.newWallCount = "0";
        // Both counts are zeroed because the wall badge can show either one.
        AppConfig.newForumCount = "0";
        setBadge(wallBadge, "0");
    }

    public void clearLineupBadge() {
        AppConfig.newLineupCount = "0";
        setBadge(lineupBadge, "0");
    }

    private void setBadge(TextView badge, String count) {
        // null, "" and "0" all hide the badge; any other string, such as "12", is shown as it is.
        if (count == null || count.equals("") || count.equals("0")) {
            badge.setText("");
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(count);
            badge.setVisibility(View.VISIBLE);
        }
    }

    private TextView badgeForPosition(int position) {
        switch (position) {
            case 0:
                return linksBadge;
            case 1:
                return wallBadge;
            case 2:
                return pollsBadge;
            case 4:
                return lineupBadge;
            // Tab 3 and tabs past 4 have no badge.
            default:
                return null;
        }
    }

    private void populateTabStrip() {
        // The badges are still children of the old, now detached frames, which is why they are
        // removed from their parent below.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        // Without an adapter, the strip stays empty.
        if (adapter == null)
            return;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(12), dp(6), dp(12), dp(6));

            FrameLayout iconFrame = new FrameLayout(getContext());
            ImageView icon = new ImageView(getContext());
            // Positions past the end of the icon array get an empty ImageView; colourTabs skips
            // its null drawable.
            if (i < iconResources.length)
                icon.setImageResource(iconResources[i]);
            iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
            TextView badge = badgeForPosition(i);
            if (badge != null) {
                // A view can have only one parent, and adding the badge while it is still in an
                // old frame would throw IllegalStateException.
                if (badge.getParent() != null)
                    ((ViewGroup) badge.getParent()).removeView(badge);
                iconFrame.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        dp(16), Gravity.TOP | Gravity.END));
            }
            // The 40x28dp frame is larger than the 24dp icon, which leaves room for the badge at
            // its top-end corner.
            tab.addView(iconFrame, new LinearLayout.LayoutParams(dp(40), dp(28)));

            TextView title = new TextView(getContext());
            CharSequence pageTitle = adapter.getPageTitle(i);
            title.setText(pageTitle != null ? pageTitle : "");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            title.setSingleLine(true);
            tab.addView(title);

            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab captures its own position; setCurrentItem leads to onPageSelected,
                    // which recolours the tabs and scrolls the strip.
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        colourTabs();
    }

    /**
     * The selected tab takes the indicator colour, the others a grey that reads on both themes.
     */
    private void colourTabs() {
        int other = AppConfig.darkMode ? Color.LTGRAY : Color.DKGRAY;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            int color = i == selectedPosition ? tabStrip.indicatorColor : other;
            // In dark mode the selected tab's icon and title are white whatever the indicator
            // colour; the underline still uses indicatorColor.
            if (AppConfig.darkMode && i == selectedPosition)
                color = Color.WHITE;
            LinearLayout tab = (LinearLayout) tabStrip.getChildAt(i);
            // Relies on the layout from populateTabStrip: child 0 is the frame with the icon
            // first, and child 1 is the title.
            ImageView icon = (ImageView) ((FrameLayout) tab.getChildAt(0)).getChildAt(0);
            Drawable drawable = icon.getDrawable();
            if (drawable != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other drawables loaded from the same resource.
                drawable = drawable.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                icon.setImageDrawable(drawable);
            }
            ((TextView) tab.getChildAt(1)).setTextColor(color);
        }
    }

    private TextView newBadge(Context context) {
        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(3), 0, dp(3), 0);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(ContextCompat.getColor(context, R.color.likecolor));
        badge.setBackground(background);
        badge.setText("");
        badge.setVisibility(View.GONE);
        return badge;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: at density 2.75, 3dp becomes 8.25 + 0.5 = 8.75, which
        // truncates to 8.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The row of tabs. It draws the dividers between tabs and the indicator under the selected
     * one, following the pager while it scrolls.
     */
    private class TabStrip extends LinearLayout {
        int indicatorColor = Color.BLACK;
        int dividerColor = Color.TRANSPARENT;
        /**
         * Page index and 0..1 offset from the last scroll callback; onDraw reads both to place the
         * indicator.
         */
        private int scrollPosition = 0;
        private float scrollOffset = 0f;
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, so without this neither the dividers nor the
            // indicator would be drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        void onPageScrolled(int position, float offset) {
            scrollPosition = position;
            scrollOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            paint.setColor(dividerColor);
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                // A 1dp line centred on the right edge of every tab except the last, covering the
                // middle half of the height.
                canvas.drawRect(child.getRight() - dp(1) / 2f, height / 4f, child.getRight() + dp(1) / 2f,
                        height * 3 / 4f, paint);
            }
            View selected = getChildAt(scrollPosition);
            if (selected != null) {
                float left = selected.getLeft();
                float right = selected.getRight();
                View next = getChildAt(scrollPosition + 1);
                if (next != null && scrollOffset > 0f) {
                    // Interpolates toward the next tab: tabs at 100..200 and 200..320 with offset
                    // 0.5 give an indicator from 150 to 260.
                    left = left + scrollOffset * (next.getLeft() - left);
                    right = right + scrollOffset * (next.getRight() - right);
                }
                paint.setColor(indicatorColor);
                // The indicator is a 3dp bar along the bottom edge.
                canvas.drawRect(left, height - dp(3), right, height, paint);
            }
        }
    }
}
