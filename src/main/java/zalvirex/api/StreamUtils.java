/*
 * Collects all of a stream's bytes in 4096-byte reads, then closes the stream.
 */
package zalvirex.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// stream helpers
public class StreamUtils {

    // reads the whole stream as UTF-8 text
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding once, after all bytes are collected, keeps a multi-byte character split across
        // two chunks intact.
        return out.toString("UTF-8");
    }
}
