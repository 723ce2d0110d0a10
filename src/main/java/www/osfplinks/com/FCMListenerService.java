/*
 * Receives Firebase Cloud Messaging pushes, saves the device token when it changes, and turns each
 * push's data map into AppConfig counter and flag updates, local broadcasts to open screens, and
 * system notifications. onMessageReceived does nothing until the welcome terms are recorded as
 * accepted. After that it reads the collapse key and data fields, updates the counters, and routes
 * the push by the optional "fcmtype" field. Routing ends in showNotification, which picks channel,
 * icon, title and tap target from either the notification type or the collapse key. Both methods
 * apply the same AppConfig.sourceStates rule to link pushes, so a disabled source neither counts
 * nor notifies.
 */
package www.osfplinks.com;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import zalvirex.api.AppConfig;
import zalvirex.api.LinkNotification;

import java.util.Map;

/**
 * The Firebase messaging library creates this service and calls its callbacks off the main thread,
 * so the AppConfig fields written here are also read by screens running on other threads.
 */
public class FCMListenerService extends FirebaseMessagingService {
    /**
     * Recomputed on every links_update push inside showNotification before it is read, so the
     * initial value matters only until the first one, and no other path reads it.
     */
    boolean notifyAllowed = true;
    /**
     * Get update when FCM token is created or refreshed
     */
    @Override
    public void onNewToken(String token) {
        Log.d("FCM", "Refreshed token");
        try {
            // Stores the token under "fcmtoken" in the default preferences. apply() writes
            // asynchronously, and any exception is swallowed, so a failed save leaves the
            // previously stored token in place.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putString("fcmtoken", token)
                    .apply();
        } catch (Exception e) {
        }
    }

    /**
     * Get update when push notification from FCM is received
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The acceptance value is cached in AppConfig. When it is null or empty it is reloaded
        // from the "welcometermsaccepted" preference with an empty default, so the check below
        // never sees null.
        if (AppConfig.pushTermsAccepted==null || AppConfig.pushTermsAccepted.length()==0) {
            AppConfig.pushTermsAccepted = PreferenceManager.getDefaultSharedPreferences(this).getString("welcometermsaccepted", "");
        }
        // Until the terms value is non-empty, pushes are dropped entirely, with no counters,
        // broadcasts or notifications.
        if (data==null || AppConfig.pushTermsAccepted.equals("")) {
            return;
        }

        //Add the notification counters (if any were included)
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("polls_update") && data.containsKey("count")) {
            if (!data.get("count").equals("0")) {
                AppConfig.newPollsCount = data.get("count");
            }
        }
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("forum_update") && data.containsKey("count")) {
            if (!data.get("count").equals("0")) {
                AppConfig.newForumCount = data.get("count");
            }
        }
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("wall_update") && data.containsKey("count")) {
            if (!data.get("count").equals("0")) {
                // Only wall_update resets lastUpdateMillis along with its counter; the other
                // collapse keys leave it alone.
                AppConfig.lastUpdateMillis = 0;
                AppConfig.newWallCount = data.get("count");
            }
        }
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("lineup_update") && data.containsKey("count")) {
            if (!data.get("count").equals("0")) {
                AppConfig.newLineupCount = data.get("count");
            }
        }
        // A "lid" or "fid" of "0" is treated the same as a missing key, so both ids fall back to
        // "0" and are passed on to showNotification.
        String linkId = "0";
        if (data.containsKey("lid") && !data.get("lid").equals("0")) {
            linkId = data.get("lid");
        }
        String sourceId = "0";
        if (data.containsKey("fid") && !data.get("fid").equals("0")) {
            sourceId = data.get("fid");
        }
        String sFlag = "0";
        // Unlike the ids, "sflag" is copied as given, including "0" or an empty value; free text
        // notifications only act on it when it is "1".
        if (data.containsKey("sflag")) {
            sFlag = data.get("sflag");
        }
        if (message.getCollapseKey() != null && message.getCollapseKey().equals("links_update") && data.containsKey("count")) {
            if (!data.get("count").equals("0")) {
                // This assignment is overwritten by every branch below. For example, with count
                // "5" and sourceStates {fid → "0"}, newLinksCount ends up as "0".
                AppConfig.newLinksCount = data.get("count");
                // This mirrors the links_update rule in showNotification. A source listed in
                // sourceStates with a state other than "1" gets newLinksCount set to "0". A null or
                // empty cache, or an unlisted source, keeps the pushed count. Change both places
                // together.
                if (AppConfig.sourceStates == null) {
                    AppConfig.newLinksCount = data.get("count");
                } else {
                    if (AppConfig.sourceStates.size() > 0) {
                        if (AppConfig.sourceStates.containsKey(sourceId)) {
                            String state = AppConfig.sourceStates.get(sourceId);
                            if (state.equals("1")) {
                                AppConfig.newLinksCount = data.get("count");
                            } else {
                                AppConfig.newLinksCount = "0";
                            }
                        } else {
                            AppConfig.newLinksCount = data.get("count");
                        }
                    } else {
                        AppConfig.newLinksCount = data.get("count");
                    }
                }
            }
        }

        String targetMsg="";
        // targetMsg stays empty unless the collapse key is free_text and "target" is non-empty.
        // showNotification uses it as the screen to open on tap.
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("free_text") && data.containsKey("target")) {
            if (!data.get("target").equals("")) {
                targetMsg = data.get("target");
            }
        }
        //Nickname update request
        AppConfig.nicknameRequestPending = 0;
        // Together with the line above, every push clears any earlier nickname request, so the
        // pending flag and name reflect only the latest message. nickname_update then sets them
        // from "payload" and signals through a local broadcast.
        AppConfig.requestedNickname = "";
        if (message.getCollapseKey()!=null && message.getCollapseKey().equals("nickname_update")) {
            AppConfig.nicknameRequestPending = 1;
            AppConfig.requestedNickname = data.get("payload");
            try {
                Intent intent = new Intent("push.not.received.nicknamerequest");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                // The broadcast carries no extras. The requested name travels only in
                // AppConfig.requestedNickname, which is set just before sending.
                manager.sendBroadcast(intent);
            } catch (Exception e) {}
        }

        //Typed notifications (private messages, friend requests, ...)
        if (data.containsKey("fcmtype")) {
            // When private chat is disabled, any push that carries "fcmtype" stops here after the
            // counter updates above, with no tab broadcast and no notification.
            if (AppConfig.allowPrivateChat) {
                if (data.get("fcmtype").equals("message")) {
                    long senderUid = 0;
                    try {
                        // An unparsable or missing sender leaves senderUid at 0. That only matches
                        // the open chat if openChatUid is also 0.
                        senderUid = Long.parseLong(data.get("sender"));
                    } catch (Exception e) {}
                    // Three outcomes in priority order: the chat open with this sender gets the
                    // message directly, an open conversation list is told to refresh, and
                    // otherwise the unread count rises and a notification is posted. For example,
                    // chatOpen with openChatUid 42 and sender "42" takes the first branch and
                    // posts nothing.
                    if (AppConfig.chatOpen && AppConfig.openChatUid == senderUid) {
                        try {
                            //User is already active on a chat window
                            Intent intent = new Intent("privatemsg."+data.get("sender"));
                            intent.putExtra("msg", data.get("msg"));
                            intent.putExtra("msgtype", Integer.parseInt(data.get("msgtype")));
                            intent.putExtra("msgdate", data.get("msgdate"));
                            long id = Long.parseLong(data.get("msgid"));
                            long thread = Long.parseLong(data.get("msgthread"));
                            intent.putExtra("msgid", id);
                            intent.putExtra("msgthread", thread);
                            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                            manager.sendBroadcast(intent);
                        } catch (Exception ignored) {
                        }
                    } else if (AppConfig.threadsOpen) { //Conversation screen is already open
                        // This branch neither raises unreadMessageCount nor shows a notification;
                        // the list screen is only told to refresh.
                        Intent intent = new Intent("privatemsg.threads");
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                        manager.sendBroadcast(intent);
                    } else {
                        // The count is raised before the tab broadcast is sent, so the new value
                        // is already in place when the broadcast goes out.
                        AppConfig.unreadMessageCount++;
                        //Send broadcast to main app thread to update tab title
                        try {
                            Intent intent = new Intent("push.not.received.updatetabs");
                            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                            manager.sendBroadcast(intent);
                        } catch (Exception ignored) {
                        }

                        // The text comes from "body" here, while every other path uses "payload".
                        // The sender id later becomes the notification id.
                        showNotification(data.get("body"), message.getCollapseKey(), linkId, sourceId, sFlag, targetMsg, data.get("sender"), data.get("fcmtype"));
                    }
                } else {
                    // Only newfriendrequest raises a counter. Other non-message types still send
                    // the tab broadcast and get a notification chosen by collapse key.
                    if (data.get("fcmtype").equals("newfriendrequest")) {
                        AppConfig.friendRequestCount++;
                    }
                    //Send broadcast to main app thread to update tab title
                    try {
                        Intent intent = new Intent("push.not.received.updatetabs");
                        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                        manager.sendBroadcast(intent);
                    } catch (Exception e) {}
                    // Other typed pushes pass an empty notificationType. They are therefore shown
                    // through the branches keyed on message.getCollapseKey(), with "payload" as the text.
                    showNotification(data.get("payload"), message.getCollapseKey(), linkId, sourceId, sFlag, targetMsg, "", "");
                }
            }
        } else  {
            //Send broadcast to main app thread to update tab title
            try {
                Intent intent = new Intent("push.not.received.updatetabs");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                manager.sendBroadcast(intent);
            } catch (Exception e) {
            }
            // Untyped pushes send the tab update broadcast, then leave the choice of notification,
            // if any, to the collapse key.
            showNotification(data.get("payload"), message.getCollapseKey(), linkId, sourceId, sFlag, targetMsg, "", "");
        }

    }

    /**
     * Show the notification
     */
    private void showNotification(String message, String messageType, String linkId, String sourceId, String sFlag, String targetMsg, String senderId, String notificationType) {
        // messageType is the collapse key and may be null. Every comparison puts the literal
        // first, so a null key simply matches no branch.
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each toggle read from these default preferences falls back to true when it has never
        // been set.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty notificationType selects the branches keyed on messageType. At most one of them
        // matches. If none matches, nothing is posted.
        if (notificationType.equals("")) {
            if ("links_update".equals(messageType)) {
                notifyAllowed = true;
                // This must follow the same source rule as the newLinksCount logic in
                // onMessageReceived. A listed source whose state is not "1" gets no notification.
                if (AppConfig.sourceStates == null) {
                    notifyAllowed = true;
                } else {
                    if (AppConfig.sourceStates.size() > 0) {
                        if (AppConfig.sourceStates.containsKey(sourceId)) {
                            String state = AppConfig.sourceStates.get(sourceId);
                            if (state.equals("1")) {
                                notifyAllowed = true;
                            } else {
                                notifyAllowed = false;
                            }
                        } else {
                            notifyAllowed = true;
                        }
                    } else {
                        notifyAllowed = true;
                    }
                }
                // Both the general "pushnots" toggle and the source rule must allow it. For
                // example, sourceStates {"7" → "2"} with sourceId "7" suppresses the notification
                // even with pushnots on, while an unlisted sourceId "9" is shown.
                if (settings.getBoolean("pushnots", true) && notifyAllowed) {
                    // The two activity intents differ only by action, DEFAULT_ACTION versus
                    // OPENAPP_ACTION, so MainActivity can tell them apart. FLAG_ACTIVITY_NEW_TASK
                    // is needed because the launch starts from a service, not an activity.
                    Intent defaultIntent = new Intent(this, MainActivity.class);
                    defaultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    defaultIntent.setAction("DEFAULT_ACTION");
                    Intent openAppIntent = new Intent(this, MainActivity.class);
                    openAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openAppIntent.setAction("OPENAPP_ACTION");
                    // The bundled short sound is addressed as an android.resource URI into this
                    // package, so the notification system can load it by itself.
                    Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                    int colorLedLines = ContextCompat.getColor(this, R.color.noticonback);
                    boolean hasSound = settings.getBoolean("pushnotssound", true);
                    // pushnotsimg and singlelinkbrowser are read only for link pushes and passed
                    // straight through.
                    boolean showImage = settings.getBoolean("pushnotsimg", true);
                    String appName = getResources().getString(R.string.app_name);
                    boolean singleLinkBrowser = settings.getBoolean("singlelinkbrowser", true);
                    // All preference values, resources and intents go to LinkNotification, which
                    // does the building. The created object is not kept here.
                    new LinkNotification(R.drawable.icon50, R.drawable.icon50n, colorLedLines, mNotificationManager, defaultIntent, openAppIntent, hasSound, soundUri, showImage, linkId, this, message, appName, sFlag, singleLinkBrowser, settings);
                }
            }
            // Wall, polls, lineup and free text follow one pattern: clear the stored link id and
            // title, check a toggle, build on a channel whose id is AppConfig.appKey plus a fixed
            // suffix, and post with id 1.
            if ("wall_update".equals(messageType)) {
                if (settings != null) {
                    // The link id and title are cleared even when the toggle below turns this
                    // notification off.
                    settings.edit().putString("linkid",         "").apply();
                    settings.edit().putString("linktitle",         "").apply();
                }
                // Wall pushes have their own "pushnotswall" toggle.
                if (settings.getBoolean("pushnotswall", true)) {
                    // The same channelId is used for the builder and for the channel created
                    // further down; the two must stay identical or the notification is posted on
                    // an unregistered channel.
                    String channelId = AppConfig.appKey+"_links_wall";
                    androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setWhen(System.currentTimeMillis());
                    if (settings.getBoolean("pushnotssound", true)) {
                        builder.setDefaults(17);
                    } else {
                        builder.setDefaults(16);
                        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                        builder.setSound(soundUri);
                    }
                    builder.setContentTitle(getResources().getString(R.string.app_name_wall));
                    builder.setContentText(message);
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("fragment", "wall");
                    // Request code 0 with FLAG_UPDATE_CURRENT: every branch here builds an equal
                    // MainActivity intent, so a later one replaces the extras of the existing
                    // pending intent. An older notification's tap therefore opens the newest
                    // "fragment".
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    // BigTextStyle lets long text expand past one line, and it is applied only
                    // from Jelly Bean on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_wall));
                        bigTextStyle.bigText(message);
                        builder.setStyle(bigTextStyle);
                    }
                    // Accent colour and large icon are set only from Lollipop on. The small icon
                    // is chosen the same way on both paths.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(ContextCompat.getColor(this, R.color.noticonback));
                        // A message that contains either mention keyword gets the chat bubble icon
                        // instead of the wall icon.
                        if(message.contains("mentioned") || message.contains("ανέφερε")) {
                            builder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
                        } else {
                            builder.setSmallIcon(R.drawable.ic_wall_white_24dp);
                        }

                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
                        builder.setLargeIcon(bitmap);
                    } else {
                        if(message.contains("mentioned") || message.contains("ανέφερε")) {
                            builder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
                        } else {
                            builder.setSmallIcon(R.drawable.ic_wall_white_24dp);
                        }
                    }
                    // From Android O a notification needs a registered channel. Creating a channel
                    // with an existing id again keeps the user's settings for it, so this call on
                    // every push only takes effect the first time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel's display name is a fixed English string, not a string
                        // resource.
                        NotificationChannel channel = new NotificationChannel(channelId, "Wall", NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    // Id 1 is shared by the wall, polls, lineup and free text notifications, so
                    // each one replaces whichever of them was showing.
                    mNotificationManager.notify(1, builder.build());
                }
            }
            if ("polls_update".equals(messageType)) {
                if (settings != null) {
                    settings.edit().putString("linkid",         "").apply();
                    settings.edit().putString("linktitle",         "").apply();
                }
                // Polls have their own "pushnotspoll" toggle.
                if (settings.getBoolean("pushnotspoll", true)) {
                    String channelId =  AppConfig.appKey+"_links_polls";
                    androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setWhen(System.currentTimeMillis());
                    if (settings.getBoolean("pushnotssound", true)) {
                        builder.setDefaults(17);
                    } else {
                        builder.setDefaults(16);
                        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                        builder.setSound(soundUri);
                    }
                    builder.setContentTitle(getResources().getString(R.string.app_name_polls));
                    builder.setContentText(message);
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("fragment", "polls");
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_polls));
                        bigTextStyle.bigText(message);
                        builder.setStyle(bigTextStyle);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(ContextCompat.getColor(this, R.color.noticonback));
                        builder.setSmallIcon(R.drawable.tab_polls_24dp_white);
                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
                        builder.setLargeIcon(bitmap);
                    } else {
                        builder.setSmallIcon(R.drawable.tab_polls_24dp_white);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, "Polls", NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    mNotificationManager.notify(1, builder.build());
                }
            }

            if ("lineup_update".equals(messageType)) {
                if (settings != null) {
                    settings.edit().putString("linkid",         "").apply();
                    settings.edit().putString("linktitle",         "").apply();
                }
                // Lineup pushes follow the general "pushnots" toggle, the same one that link
                // pushes use.
                if (settings.getBoolean("pushnots", true)) {
                    String channelId =  AppConfig.appKey+"_links_ratelineup";
                    androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setWhen(System.currentTimeMillis());
                    if (settings.getBoolean("pushnotssound", true)) {
                        builder.setDefaults(17);
                    } else {
                        builder.setDefaults(16);
                        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                        builder.setSound(soundUri);
                    }
                    builder.setContentTitle(getResources().getString(R.string.app_name_lineup));
                    builder.setContentText(message);
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("fragment", "lineup");
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_lineup));
                        bigTextStyle.bigText(message);
                        builder.setStyle(bigTextStyle);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(ContextCompat.getColor(this, R.color.noticonback));

                        builder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);
                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
                        builder.setLargeIcon(bitmap);
                    } else {
                        builder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, "RateLineup", NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    mNotificationManager.notify(1, builder.build());
                }
            }
            if ("free_text".equals(messageType)) {
                if (settings != null) {
                    settings.edit().putString("linkid",         "").apply();
                    settings.edit().putString("linktitle",         "").apply();
                }
                // Free text also follows the general "pushnots" toggle and is titled with the
                // plain app name.
                if (settings.getBoolean("pushnots", true)) {
                    String channelId = AppConfig.appKey+"_links_freetext";
                    androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setWhen(System.currentTimeMillis());
                    if (settings.getBoolean("pushnotssound", true)) {
                        builder.setDefaults(17);
                    } else {
                        builder.setDefaults(16);
                        Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                        builder.setSound(soundUri);
                    }
                    builder.setContentTitle(getResources().getString(R.string.app_name));
                    builder.setContentText(message);
                    Intent i = new Intent(this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Only a non-empty target adds extras: "fragment" names the screen, and
                    // "freemsg" carries the text only when sFlag is "1". For example, target
                    // "polls" with sFlag "0" gives fragment "polls" and freemsg "", and an empty
                    // target adds neither.
                    if (targetMsg!=null) {
                        if (!targetMsg.equals("")) {
                            i.putExtra("fragment", targetMsg);
                            if (sFlag.equals("1")) {
                                i.putExtra("freemsg", message);
                            } else {
                                i.putExtra("freemsg", "");
                            }
                        }
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));
                        bigTextStyle.bigText(message);
                        builder.setStyle(bigTextStyle);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setColor(ContextCompat.getColor(this, R.color.noticonback));
                        builder.setSmallIcon(R.drawable.ic_geninfo);
                        Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
                        builder.setLargeIcon(bitmap);
                    } else {
                        builder.setSmallIcon(R.drawable.ic_geninfo);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, "Alerts", NotificationManager.IMPORTANCE_DEFAULT);
                        mNotificationManager.createNotificationChannel(channel);
                    }
                    mNotificationManager.notify(1, builder.build());
                }
            }
        }

        // The "message" type is checked separately from the collapse-key branches. Only the
        // private-message path of onMessageReceived passes it, along with the sender id.
        if (notificationType.equals("message")) {
            // Private messages have their own "pushnotsprivatemsg" toggle.
            if(settings.getBoolean("pushnotsprivatemsg", true)) {
                String channelId = AppConfig.appKey + "_links_privatemsg";
                androidx.core.app.NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                        .setAutoCancel(true)
                        .setTicker(message)
                        .setWhen(System.currentTimeMillis());
                if (settings.getBoolean("pushnotssound", true)) {
                    builder.setDefaults(17);
                } else {
                    builder.setDefaults(16);
                    Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.defaultshort);
                    builder.setSound(soundUri);
                }
                builder.setContentTitle(getResources().getString(R.string.app_name_privatemsg));
                builder.setContentText(message);
                // The tap intent carries no fragment extra, but it is equal to the other branches'
                // intents, so it shares their request-code-0 pending intent.
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name_privatemsg));
                    bigTextStyle.bigText(message);
                    builder.setStyle(bigTextStyle);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(ContextCompat.getColor(this, R.color.noticonback));
                    builder.setSmallIcon(R.drawable.round_chat_bubble_outline_white_24);
                    Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.icon50)).getBitmap();
                    builder.setLargeIcon(bitmap);
                } else {
                    builder.setSmallIcon(R.drawable.round_chat_bubble_outline_white_24);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, "Private Messaging", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(channel);
                }
                // Using the parsed sender id as the notification id gives each sender one slot. A
                // new message from sender 42 replaces that sender's earlier notification, while
                // sender 43 gets a separate one.
                mNotificationManager.notify(Integer.parseInt(senderId), builder.build());
            }
        }

    }

}
