/*
 * Plain holder for three page details, all public and unset until filled.
 */
package zalvirex.api;

// what LinkPreviewTask reads from a page: its title, image and site name
public class LinkPreview {
    public String title;
    public String imageUrl;
    public String siteName;
}
