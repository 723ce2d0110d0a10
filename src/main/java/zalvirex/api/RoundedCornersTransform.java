/*
 * Glide calls transform with the decoded bitmap and keeps the result under a key built from radius
 * and margin. The output has the source's own size, not outWidth/outHeight. It is transparent
 * except for a rounded rectangle, inset by margin on every side and filled with the source pixels
 * through a shader. The disk cache key, equals and hashCode all depend on exactly radius and
 * margin, so each combination is cached separately and equal transforms share entries.
 */
package zalvirex.api;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;


import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

// Glide transformation: draws the image with rounded corners of the given radius, inset by margin
public class RoundedCornersTransform extends BitmapTransformation {

    private static final String ID = "zalvirex.api.RoundedCornersTransform";

    private final int radius;
    private final int margin;

    public RoundedCornersTransform(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Without alpha, the corners left outside the rounded rectangle would not stay
        // transparent.
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader keeps the source at its original position, so the margin crops the edges
        // rather than shrinking the image; for a 200x100 source with margin 4 the rectangle spans
        // 4..196 by 4..96.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The comma keeps combinations apart: radius 16 with margin 4 gives "...16,4", while
        // radius 1 with margin 64 gives "...1,64".
        messageDigest.update((ID + radius + "," + margin).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform && ((RoundedCornersTransform) o).radius == radius && ((RoundedCornersTransform) o).margin == margin;
    }

    @Override
    public int hashCode() {
        // Equal transforms get equal hashes as equals requires; radius 16 and margin 4 add 16040
        // to the ID's hash.
        return ID.hashCode() + radius * 1000 + margin * 10;
    }
}
