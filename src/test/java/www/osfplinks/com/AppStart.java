/*
 * Robolectric test that opens MainActivity on a fixed phone-sized screen with native graphics,
 * waits until the links list is filled from the local backend, and writes the whole window to
 * target/screens/main.png.
 */
package www.osfplinks.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The README's start command: the app opens against the backend stand-in and its main screen is saved as a picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startMain();
        RecyclerView links = activity.findViewById(R.id.rvlinks);
        // More than one item is required, so a list holding only a single row does not yet count
        // as loaded.
        waitFor("links from the stand-in", () -> links.getAdapter() != null && links.getAdapter().getItemCount() > 1);
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the window at its current size before drawing puts views
        // changed by the late reply in their final places in the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the folder if needed; the quality value 100 has no effect on lossless
        // PNG.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
