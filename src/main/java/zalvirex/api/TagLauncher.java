/*
 * Opens a tag given by its id in one of two ways, chosen by the mode passed at construction. Mode
 * "2" starts LinkOpenTask, which fetches a link off the main thread through
 * AdImpressionTracker.fetch and then opens it. If the fetch returns an empty string, it opens a
 * tag link page built from AppConfig values instead. Opening uses a Custom Tab when the SDK is at
 * least 15 and BrowserHelper names a provider package, and a plain ACTION_VIEW intent otherwise.
 * Mode "1" starts WallBotView with the id, title and type. The task shares the enclosing
 * launcher's client, connection, session and tab intent fields.
 */
package zalvirex.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

public class TagLauncher {


    /**
     * An inner class, so each task reads and writes the Custom Tabs fields of the launcher that
     * created it.
     */
    private class LinkOpenTask extends AsyncTask {

        String tagId = "";
        String suffix = "";
        String title = "";

        private Context context;

        public LinkOpenTask(Context context, String tagId, String suffix, String title) {

            this.context = context;
            this.tagId = tagId;
            this.suffix = suffix;
            this.title = title;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The String[] given to execute is passed on as the varargs array itself, so the cast
            // back to String[] holds.
            return fetchUrl((String[]) params);

        }

        @Override
        protected void onPostExecute(Object result) {


            // onPostExecute runs on the main thread with the value doInBackground returned, so
            // starting activities and binding the service happen there.
            openUrl((String) result);

        }


        protected String fetchUrl(String... params) {


            // Index 0 is the link request address and index 1 the second value from the
            // constructor; both must be present.
            return AdImpressionTracker.fetch(params[0], params[1]);

        }

        // Opens the fetched URL, or the tag link page when nothing was returned.
        protected void openUrl(String url) {
            // url must not be null, since equals is called on it; an empty string selects the
            // fallback page below.
            if (!url.equals("")) {
                // Below API 15 the Custom Tabs path is skipped and a plain view intent is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String packageName = BrowserHelper.getCustomTabsPackage(context);
                    if (packageName == null) {
                        Uri openUrl = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
                        // The referrer extra is added only from API 22; it names this app by an
                        // android-app URI built from its package name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                            intent.putExtra(Intent.EXTRA_REFERRER,
                                    Uri.parse("android-app://" + context.getPackageName()));
                        // Without a matching activity startActivity would throw, so in that case
                        // nothing is opened.
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(intent);

                    } else {
                        // These callbacks arrive on the main thread, so none can run while this
                        // method is still executing. The Builder below therefore reads the session
                        // field as it stood before this bind, null on a first launch, and the
                        // Builder accepts a null session.
                        connection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                                client = customTabsClient;
                                client.warmup(0L);
                                session = client.newSession(null);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                client = null;
                            }
                        };
                        CustomTabsClient.bindCustomTabsService(context, packageName, connection);

                        try {
                            // Dark mode picks the darkthememain toolbar colour and light mode the
                            // bar colour; both show the page title, the default share item and a
                            // back-arrow close icon.
                            if (AppConfig.darkMode)
                                tabsIntent = new CustomTabsIntent.Builder(session).setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain)).setShowTitle(true).addDefaultShareMenuItem().setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back)).build();
                            else
                                tabsIntent = new CustomTabsIntent.Builder(session).setToolbarColor(ContextCompat.getColor(context, R.color.bar)).setShowTitle(true).addDefaultShareMenuItem().setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back)).build();

                            // setPackage pins the launch to the provider found above, so no app
                            // chooser is shown; REORDER_TO_FRONT brings an existing instance of
                            // the target activity forward instead of stacking a new one.
                            tabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            tabsIntent.intent.setPackage(packageName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                            tabsIntent.launchUrl(context, Uri.parse(url));


                        } catch (Exception e) {
                            // Any failure while building or launching is only logged, and the
                            // service is still unbound after it.
                            Log.i("customtaberr", e.toString());
                        }
                        // The tab is open or has failed, so the binding made above is released.
                        context.unbindService(connection);

                    }

                } else {
                    Uri openUrl = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                    if (intent.resolveActivity(context.getPackageManager()) != null)
                        context.startActivity(intent);

                }
            } else {
                // The fallback repeats the three routes above, with the tag link page in place of
                // the fetched URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String packageName = BrowserHelper.getCustomTabsPackage(context);
                    if (packageName == null) {
                        // Example: with tagId "42" the page is AppConfig.baseUrl followed by
                        // getinfotaglink.aspx?os=android&bid=42, then the tc and deviceID
                        // parameters from AppConfig, where deviceID carries AppConfig.appVersion.
                        String tagUrl = AppConfig.baseUrl + "getinfotaglink.aspx?os=android&bid=" + tagId + "&tc=" + AppConfig.clientSecret + "&deviceID=" + AppConfig.appVersion;
                        Uri openUrl = Uri.parse(tagUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                            intent.putExtra(Intent.EXTRA_REFERRER,
                                    Uri.parse("android-app://" + context.getPackageName()));
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(intent);


                    } else {

                        connection = new CustomTabsServiceConnection() {
                            @Override
                            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                                client = customTabsClient;
                                client.warmup(0L);
                                session = client.newSession(null);
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                                client = null;
                            }
                        };
                        CustomTabsClient.bindCustomTabsService(context, packageName, connection);

                        try {

                            if (AppConfig.darkMode)
                                tabsIntent = new CustomTabsIntent.Builder(session).setToolbarColor(ContextCompat.getColor(context, R.color.darkthememain)).setShowTitle(true).addDefaultShareMenuItem().setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back)).build();
                            else
                                tabsIntent = new CustomTabsIntent.Builder(session).setToolbarColor(ContextCompat.getColor(context, R.color.bar)).setShowTitle(true).addDefaultShareMenuItem().setCloseButtonIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_arrow_back)).build();

                            tabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            // The same tag link page as in the no-provider branch, built again
                            // here.
                            final String openedUrl = AppConfig.baseUrl + "getinfotaglink.aspx?os=android&bid=" + tagId + "&tc=" + AppConfig.clientSecret + "&deviceID=" + AppConfig.appVersion;
                            tabsIntent.intent.setPackage(packageName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                tabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));

                            tabsIntent.launchUrl(context, Uri.parse(openedUrl));
                        } catch (Exception e) {
                            Log.i("customtaberr", e.toString());
                        }
                        // The tab is open or has failed, so the binding made above is released.
                        context.unbindService(connection);


                    }
                } else {
                    String tagUrl = AppConfig.baseUrl + "getinfotaglink.aspx?os=android&bid=" + tagId + "&tc=" + AppConfig.clientSecret + "&deviceID=" + AppConfig.appVersion;
                    Uri openUrl = Uri.parse(tagUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, openUrl);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }

                }


            }
        }

    }

    /**
     * Set from LinkOpenTask and from the service callbacks; client is cleared when the service
     * disconnects, while session and tabsIntent keep their last values.
     */
    CustomTabsClient client;
    CustomTabsServiceConnection connection;
    CustomTabsSession session;
    CustomTabsIntent tabsIntent;

    /**
     * For mode "2" the constructor returns at once, since the link opens only after the task
     * finishes; a mode other than "1" or "2" does nothing.
     */
    public TagLauncher(Context context, String bid, String title, String mode, String type) {
        if (mode.equals("2")) {
            // The task gets the id as tagId and an empty suffix; its parameters are the async link
            // page for this id and the client value from AppConfig.
            new LinkOpenTask(context, bid, "", title).execute(new String[]{AppConfig.baseUrl + "getinfotaglinkAsync.aspx?os=android&bid=" + bid + "&tc=" + AppConfig.clientSecret, AppConfig.clientSecret});

        }
        if (mode.equals("1")) {
            // The extras item, title and htag carry the id, title and type to WallBotView.
            Intent intent = new Intent(context, WallBotView.class);
            intent.putExtra("item", bid);
            intent.putExtra("title", title);
            intent.putExtra("htag", type);
            context.startActivity(intent);

        }

    }

}
