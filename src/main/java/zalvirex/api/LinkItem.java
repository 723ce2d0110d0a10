/*
 * Holds the data for one row of the links list as plain package-private fields, filled once by the
 * constructor and then read and updated by the code that shows the row.
 */
package zalvirex.api;

import org.json.JSONObject;

// one row of the links list (LatestLinksFragment builds it, LinkAdapter draws it)
public class LinkItem {
    int viewType;
    String id;
    String title;
    String source;
    // "text|flag", flag "1" highlights the text
    String prettyDate;
    String date;
    int sourceIcon;
    String type;
    String extra;
    int titleColor;
    int sourceColor;
    String imageUrl;
    // 1 once the row has been opened; the row is drawn dimmed when dimmable is "1"
    int dimmed;
    String dimmable = "1";
    int impressionSent = 0;
    JSONObject adData;
    String tapAction;
    String pigi = "";

    /**
     * Only dimmable, impressionSent and pigi are not set here, so every new row starts with "1", 0
     * and "" for them.
     */
    public LinkItem(int viewType, String id, String title, String source, String prettyDate, String date, int sourceIcon, String type, String extra, int titleColor, int sourceColor, String imageUrl, int dimmed, JSONObject adData, String tapAction) {
        this.viewType = viewType;
        this.id = id;
        this.title = title;
        this.source = source;
        this.prettyDate = prettyDate;
        this.date = date;
        this.sourceIcon = sourceIcon;
        this.type = type;
        this.extra = extra;
        this.titleColor = titleColor;
        this.sourceColor = sourceColor;
        this.imageUrl = imageUrl;
        this.dimmed = dimmed;
        this.adData = adData;
        this.tapAction = tapAction;
    }
}
