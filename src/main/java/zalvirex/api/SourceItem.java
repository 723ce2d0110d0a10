/*
 * Holds one sources-list row: an id, a title and either a downloaded logo bitmap or a drawable id.
 * Each constructor leaves the other image field null or 0.
 */
package zalvirex.api;

import android.graphics.Bitmap;

// one source of the sources list: a downloaded logo, or a logo bundled as a drawable
public class SourceItem {
    String id;
    String title;
    Bitmap logo;
    int icon;

    public SourceItem(String id, String title, Bitmap logo) {
        this.id = id;
        this.title = title;
        this.logo = logo;
    }

    public SourceItem(String id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
