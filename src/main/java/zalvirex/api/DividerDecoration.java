/*
 * Draws a horizontal bar under each visible row of a RecyclerView, spanning the list between its
 * side paddings.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// a 1dp divider under every row, in the light theme's divider colour
public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Package-visible so that DarkDividerDecoration can recolour it.
     */
    final Paint paint = new Paint();
    private final int height;

    public DividerDecoration(Context context) {
        paint.setColor(AppConfig.colorDivider);
        // Casting the density to int gives about one pixel per dp, with a minimum of 1; for
        // example, density 2.75 draws 2 pixels and density 0.75 draws 1.
        height = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
