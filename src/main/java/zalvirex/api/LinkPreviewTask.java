/*
 * Fetches a web page on a background thread with Jsoup and reduces it to a LinkPreview holding a
 * title, an image URL and a site name taken from Open Graph meta tags. The URL is the first
 * argument passed to execute. doInBackground returns null on any failure, and onPostExecute hands
 * the result, null or not, to the Callback on the main thread. setCallback must therefore be
 * called before the task finishes.
 */
package zalvirex.api;

import android.os.AsyncTask;

import java.io.IOException;

import org.jsoup.Jsoup;

public class LinkPreviewTask extends AsyncTask<String, Void, LinkPreview> {

        /**
         * If no callback was set, deliverResult throws NullPointerException on the main thread.
         */
        Callback callback;

        public interface Callback{
            void onResult(LinkPreview linkPreview);
        }

        public void setCallback(Callback callback){
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected LinkPreview doInBackground(String... strings) {


            /* sample meta tags
            <meta property="og:url" content="https://example.com/your-url">
            <meta property="og:title" content="Your Title Here">
            <meta property="og:description" content="Your description here">
            <meta property="og:image" content="https://example.com/image.jpg">
             */

            LinkPreview linkPreview = null;

            String title, siteName, imageUrl;
            org.jsoup.nodes.Document doc = null;

            try {

                // The default user agent is the http.agent system property.
                String userAgent = System.getProperty("http.agent");

                // YouTube URLs get a fixed user agent
                if (strings[0].startsWith("https://you") || strings[0].startsWith("https://m.you") ||strings[0].startsWith("https://www.you")) {
                   // The test is a plain prefix match, so any https host whose name starts with
                   // "you" also gets this fixed agent string.
                   userAgent = new String(new char[] { 'M','o','z','i','l','l','a','/','5','.','0',' ','(','c','o','m','p','a','t','i','b','l','e',';',')'});
                }

                // get performs the request and parses the HTML. An IOException here, for example
                // from a failed connection or an error status, lands in the first catch, and the
                // task returns null.
                doc = Jsoup.connect(strings[0])
                        .userAgent(userAgent)
                        .get(); // get and parse document

                org.jsoup.select.Elements metaTag = doc.select("meta[property=og:title]");

                if (metaTag != null) title = metaTag.attr("content"); else title = doc.title();

                metaTag = doc.select("meta[property=og:image]");

                if (metaTag != null) imageUrl = metaTag.attr("content"); else imageUrl = "";

                metaTag = doc.select("meta[property=og:site_name]");

                siteName = "";

                // Without a non-empty og:site_name, title is replaced by doc.title() even when
                // og:title was found.
                if (metaTag != null) {

                siteName = metaTag.attr("content");

                if (siteName.equals("")) title = doc.title(); } else title = doc.title();

                // add to preview object
                linkPreview = new LinkPreview();
                // For example, og:title "A" and og:site_name "S" give title "A" and siteName "S".
                // A page with only og:title "A" gets the page's title element text instead.
                linkPreview.title = title;
                linkPreview.imageUrl = imageUrl;
                linkPreview.siteName = siteName;

            } catch (IOException e) {
                // Neither handler builds a preview, so linkPreview stays null. The second handler
                // also catches a null URL or an empty argument array, which make the startsWith
                // check or strings[0] throw.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return linkPreview;
        }

        @Override
        protected void onPostExecute(LinkPreview linkPreview) {
            deliverResult(linkPreview);
        }

        /**
         * deliverResult runs on the main thread through onPostExecute and passes null straight
         * through, so the callback must handle a null preview.
         */
        protected void deliverResult(LinkPreview linkPreview){

            callback.onResult(linkPreview);

        }
}
