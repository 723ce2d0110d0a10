/*
 * Shows a chain of tooltip popups, each placed just below its target view. show stores the targets
 * and tips and starts at index 0. showNext builds a bubble for the current pair and advances the
 * index. The popup's dismiss listener calls showNext again, so each dismissal opens the next hint
 * until either list runs out.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * First-run hints over toolbar items: one small bubble under each item, one after another. A tap
 * anywhere closes the current bubble and opens the next.
 */
public class TabHintHelper {

    private final Context context;
    private View anchor;
    private int topOffset;
    private ArrayList<View> targets;
    private ArrayList<String> tips;
    private int index;

    private TabHintHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new helper each time, so separate chains share no state.
     */
    public static TabHintHelper get(Context context) {
        return new TabHintHelper(context);
    }

    /**
     * titleAnchor is any view of the window the hints belong to; topOffsetPx is the height of the
     * screen above and below the app's content (status bar), which screen positions are corrected
     * by. targets and tips pair up by index.
     */
    public void show(View titleAnchor, int topOffsetPx, ArrayList<View> targets, ArrayList<String> tips) {
        this.anchor = titleAnchor;
        this.topOffset = topOffsetPx;
        this.targets = targets;
        this.tips = tips;
        this.index = 0;
        showNext();
    }

    private void showNext() {
        // Stops at the shorter list, so targets without a tip, or tips without a target, are
        // skipped; this also ends the chain after the last dismissal.
        if (targets == null || tips == null || index >= targets.size() || index >= tips.size())
            return;
        View target = targets.get(index);
        String tip = tips.get(index);
        // Advanced before the popup shows so the dismiss listener's showNext moves on to the next
        // pair.
        index++;

        TextView bubble = new TextView(context);
        bubble.setText(tip);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = dp(10);
        bubble.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(6));
        background.setColor(0xE0323232);
        bubble.setBackground(background);

        // Focusable and outside-touchable, so a touch outside the bubble dismisses it as well as a
        // tap on it, and both paths reach onDismiss.
        PopupWindow popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showNext();
            }
        });
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Bottom edge of the target in screen coordinates minus topOffset; a target top of 100,
        // height 56 and offset 24 give 132, and negatives are clamped to 0 below.
        int y = location[1] + target.getHeight() - topOffset;
        View parent = anchor != null ? anchor.getRootView() : target.getRootView();
        try {
            // If the popup never shows, no dismissal follows and the chain stops here.
            popup.showAtLocation(parent, Gravity.TOP | Gravity.START, location[0], Math.max(0, y));
        } catch (Exception e) {
            // The window is gone (activity closing): no more hints.
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
