/*
 * Custom view that draws starCount filled stars from left to right; setStars stores the count and
 * colour and invalidates, and onDraw rebuilds a single shared Path for each star on every draw.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a user's stars in a row: count five-pointed stars in one colour, each as tall as the view.
 */
public class WallStars extends View {
    int starCount = 0;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Path star = new Path();

    public WallStars(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public WallStars(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    /**
     * Takes effect on the next draw, because invalidate only schedules onDraw.
     */
    public void setStars(int count, int color, boolean hollow) {
        starCount = count;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outer diameter is the height inside the padding, and centres are one size plus a
        // quarter apart; with height 40 and no padding, r is 20, inner 8 and centres fall at 20,
        // 70 and 120, so in a 100 px wide view the third star is dropped because 120+20 exceeds
        // 100.
        float size = getHeight() - getPaddingTop() - getPaddingBottom();
        if (size <= 0) return;
        float r = size / 2f;
        float inner = r * 0.4f;
        float cy = getPaddingTop() + r;
        for (int s = 0; s < starCount; s++) {
            float cx = getPaddingLeft() + r + s * (size + size / 4f);
            if (cx + r > getWidth()) break;
            star.reset();
            for (int i = 0; i < 10; i++) {
                // Ten points alternate outer and inner radius 36° apart, starting straight up; y
                // is subtracted because screen y grows downward, so i=0 is the top tip at (cx,
                // cy-r).
                double angle = Math.PI / 2 + i * Math.PI / 5;
                float rad = (i % 2 == 0) ? r : inner;
                float x = cx + (float) (rad * Math.cos(angle));
                float y = cy - (float) (rad * Math.sin(angle));
                if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
            }
            star.close();
            canvas.drawPath(star, paint);
        }
    }
}
