/*
 * Adds a 4 dp gap below every list row and above the first one, so neighbouring rows are separated
 * by a single gap rather than two.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// a little space above the first row and below every row of a list
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacingDecoration(Context context) {
        // The cast truncates: at density 2.625, 4 dp is 10.5 and becomes 10 pixels.
        space = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = space;
        outRect.bottom = space;
    }
}
