/*
 * Draws a timeline rail and dot over the view's right padding when timelineMode is 1 and
 * hideMarker is 0, after the normal text is drawn; any other value of either field leaves only the
 * text.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// the date text of a timeline row; in timeline mode it draws the line and the dot of the timeline
// at its right edge, unless the row hides its marker
public class TextViewTimeline extends AppCompatTextView {

    int hideMarker = 0;
    int timelineMode = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextViewTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (timelineMode == 1 && hideMarker == 0) {
            float density = getResources().getDisplayMetrics().density;
            float radius = 4 * density;
            // The centre sits at the width, less the dot radius, less half the right padding. At
            // density 2, width 200 and right padding 40, the radius is 8 and x is 200 - 8 - 20 =
            // 172.
            float x = getWidth() - radius - getPaddingRight() / 2f;
            paint.setColor(AppConfig.colorDivider);
            paint.setStrokeWidth(2 * density);
            canvas.drawLine(x, 0, x, getHeight(), paint);
            paint.setColor(getCurrentTextColor());
            canvas.drawCircle(x, getHeight() / 2f, radius, paint);
        }
    }
}
