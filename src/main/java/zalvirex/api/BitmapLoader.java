/*
 * The file named cacheName in the cache folder is the only key: when it exists it is decoded with
 * no network access, even if url has changed since. Otherwise the url is downloaded into that file
 * first. A failed download deletes the partial file, so the next call tries again.
 * Settings.clearAppData empties the cache folder, which forces fresh downloads. The method blocks
 * on the network, so it must not run on the main thread.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// downloads an image (a source logo) once and keeps it in the cache folder under cacheName;
// runs on a background thread and returns null when the image cannot be had
public class BitmapLoader {

    public static Bitmap loadBitmap(String url, String cacheName, Context context) {
        File file = new File(context.getCacheDir(), cacheName);
        if (!file.exists()) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Both the connect and the read limits take AppConfig.timeout8000.
                connection.setConnectTimeout(AppConfig.timeout8000);
                connection.setReadTimeout(AppConfig.timeout8000);
                // Any status other than 200, such as 404 or an unfollowed redirect, returns before
                // a file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            } catch (Exception e) {
                // Removes a partly written file, so the existence check above never takes a
                // cut-off download as complete.
                file.delete();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // decodeFile gives null when the stored file is not a decodable image.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
