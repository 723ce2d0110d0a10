/*
 * Posts a notification for a new link, with or without the link's picture, as a side effect of
 * constructing the object. The constructor copies its arguments into fields and may save the link
 * to prefs. It then either starts PictureTask or calls post right away. PictureTask downloads the
 * picture off the main thread, and its onPostExecute calls post with the bitmap, or with null if
 * the download failed. post adds the links extras to the two caller-supplied intents, wraps them
 * in PendingIntents and builds the notification. So post runs exactly once per instance, on the
 * main thread.
 */
package zalvirex.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The new-link notification. The constructor does the job: it remembers the link (so that a tap
 * opens it), then posts the notification with id 1, with the link's picture when images are on.
 * A tap opens the main screen on the links tab; "Open app" opens it without the link.
 */
public class LinkNotification {

    private final int largeIconRes;
    private final int smallIconRes;
    private final int color;
    private final NotificationManager notificationManager;
    private final Intent defaultIntent;
    private final Intent openAppIntent;
    private final boolean hasSound;
    private final Uri soundUri;
    private final Context context;
    private final String message;
    private final String appName;

    /**
     * sFlag is passed on from the push unused. The link is remembered (prefs linkid/linktitle)
     * only while singleLinkBrowser, the user's choice to open notified links, is on.
     */
    public LinkNotification(int largeIconRes, int smallIconRes, int color, NotificationManager notificationManager,
                            Intent defaultIntent, Intent openAppIntent, boolean hasSound, Uri soundUri,
                            boolean showImage, String linkId, Context context, String message, String appName,
                            String sFlag, boolean singleLinkBrowser, SharedPreferences prefs) {
        this.largeIconRes = largeIconRes;
        this.smallIconRes = smallIconRes;
        this.color = color;
        this.notificationManager = notificationManager;
        this.defaultIntent = defaultIntent;
        this.openAppIntent = openAppIntent;
        this.hasSound = hasSound;
        this.soundUri = soundUri;
        this.context = context;
        this.message = message;
        this.appName = appName;

        // With a null prefs the link is not saved, and a tap opens the links tab without it.
        if (singleLinkBrowser && prefs != null) {
            prefs.edit().putString("linkid", linkId).putString("linktitle", message).apply();
        }
        if (showImage) {
            // The link id is appended with "&lid=", so notImageUrl must already hold a query
            // string. For example, id "42" gives notImageUrl + "&lid=42". The secret travels as
            // the task's second parameter, params[1].
            new PictureTask().execute(AppConfig.notImageUrl + "&lid=" + linkId, AppConfig.clientSecret);
        } else {
            // Without images the notification is posted synchronously, on the constructor's
            // thread.
            post(null);
        }
    }

    private void post(Bitmap picture) {
        // The channel id is appKey plus "_links_links". On Android 8 and later the user's settings
        // belong to this id, so changing it creates a fresh channel with default settings.
        String channelId = AppConfig.appKey + "_links_links";
        // Channels exist only from API 26. There the channel's importance and lights apply, while
        // the builder's lights and sound take effect only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Links", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setLightColor(color);
            notificationManager.createNotificationChannel(channel);
        }

        // These extras are written into the intents the caller passed in, so the caller's objects
        // are changed too.
        defaultIntent.putExtra("fragment", "links");
        openAppIntent.putExtra("fragment", "links");
        openAppIntent.putExtra("fromopenapp", "yes");
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
        // exists, so the extras of the latest notification win.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, defaultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent openAppPending = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification when it is tapped. The large icon is decoded from
        // the resource again on every post.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconRes)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes))
                .setColor(color)
                .setLights(color, 1000, 1000)
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .addAction(0, "Open app", openAppPending);
        // As for the other pushes: the default sound, or the app's short tone when sound is off.
        if (hasSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            builder.setSound(soundUri);
        }
        // picture is null both when images are off and when the download or decode failed, and
        // both cases get the big-text layout.
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(appName).bigText(message));
        }
        // The fixed id 1 makes each new link notification replace the one before it instead of
        // stacking.
        notificationManager.notify(1, builder.build());
    }

    /**
     * Loads the link's picture (params: url, secret); without it the notification is posted
     * with its text only.
     */
    private class PictureTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // Both the connect and read timeouts are 10 s. Any exception is logged and turned into
            // null: a bad URL, a timeout, or an HTTP error thrown by getInputStream. decodeStream
            // also returns null for data it cannot decode.
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(params[0]).openConnection();
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                // The secret goes in the Team-Selector request header, not in the URL.
                urlConnection.setRequestProperty("Team-Selector", params[1]);
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Bitmap picture = BitmapFactory.decodeStream(in);
                in.close();
                return picture;
            } catch (Exception e) {
                Log.d("LinkNotification", e.toString());
                return null;
            } finally {
                // Disconnect runs on success and failure alike, so the connection is released
                // either way.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap picture) {
            // This runs on the main thread and always posts, with a picture or without one.
            post(picture);
        }
    }
}
