/*
 * Holds the whole app's configuration and runtime state as public static fields that any class
 * reads and writes directly, with no instances and no locking. Server endpoint URLs are built from
 * baseUrl and appKey, first by the field initializers when the class loads and again by init.
 * Callers must run init before using any URL, because the values built at load time have an empty
 * base and key. The other fields are defaults for colors, flags, cache file names, counters and
 * request codes, which screens and tasks change while the app runs. initAds is separate from init
 * and starts the two ad SDKs.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Color;

import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;

// the global app config data, used by other classes to access configuration elements
public class AppConfig {

    /**
     * baseUrl, appTitle and appKey start empty and only init assigns them. Every URL initializer
     * below reads baseUrl and appKey at class load, before init can have run.
     */
    public static String baseUrl = "";
    public static String appTitle = "";
    public static String appKey = "";
    /**
     * openChatUid and requestCount have no initializer and start at 0.
     */
    public static long openChatUid;
    /**
     * init sets clientId, clientSecret and appVersion. It never touches sessionToken,
     * advertisingId or deviceModel, so those stay empty until some other code assigns them.
     */
    public static String clientId = "";
    public static String clientSecret = "";
    public static String sessionToken = "";
    public static String appVersion = "";
    public static String advertisingId = "";
    public static String deviceModel = "";
    public static int requestCount;

    /**
     * sharedCache has no initializer, so it is null until assigned, and calling get or put on it
     * before then throws NullPointerException.
     */
    public static HashMap<String, String> sharedCache;

    /**
     * The time zone is read once, when the class initializes. If the device zone changes later,
     * this value does not follow unless something reassigns it.
     */
    public static String deviceTimeZone = AppUtils.getTimeZone();

    /**
     * These five maps start empty and map strings to strings. They are plain HashMaps with no
     * locking, so any code that reaches them from background tasks and the UI thread at once must
     * coordinate its own access.
     */
    public static HashMap<String, String> linksCache = new HashMap<String, String>();
    public static HashMap<String, String> closedAlerts = new HashMap<String, String>();
    public static HashMap<String, String> hiddenTapActions = new HashMap<String, String>();
    public static HashMap<String, String> readLinks = new HashMap<String, String>();
    public static HashMap<String, String> sourceStates = new HashMap<String, String>();

    public static String checkedSources = "";
    public static String uncheckedSources = "";

    // endpoint URLs, rebuilt by init() once the base URL and key are known
    public static String appConfigUrl = AppConfig.baseUrl + "mobile_json_app_config.aspx?key=" + appKey + "&os=android";
    /**
     * Static initializers run once, in textual order, on first use of the class. Because baseUrl
     * and appKey are still empty at that point, each URL here only becomes usable after init
     * reassigns it.
     */
    public static String calendarUrl = AppConfig.baseUrl + "mobile_json_calendar.aspx?key=" + appKey + "&os=android";
    public static String searchUrl = AppConfig.baseUrl + "mobile_json_search.aspx?key=" + appKey + "&os=android";

    /**
     * Worked value at load time: latestUrl is "" + "mobile_json_latest.aspx?key=" + "" +
     * "&os=android", which gives "mobile_json_latest.aspx?key=&os=android", a relative path with
     * an empty key.
     */
    public static String latestUrl = AppConfig.baseUrl + "mobile_json_latest.aspx?key=" + appKey + "&os=android";
    public static String popularUrl = AppConfig.baseUrl + "mobile_json_popular.aspx?key=" + appKey + "&os=android";

    // next game
    public static String nextGameUrl = AppConfig.baseUrl + "mobile_json_nextgame.aspx?key=" + appKey + "&os=android";
    public static String nextGameLineupUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup.aspx?key=" + appKey + "&os=android";
    /**
     * lineupAnswerUrl carries no key or os query, either here or after init, unlike the lineup
     * URLs around it.
     */
    public static String lineupAnswerUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup_answer.aspx";
    public static String lineupPlayerUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup_player.aspx?key=" + appKey + "&os=android";

    // wall
    public static String wallHashtagsUrl = AppConfig.baseUrl + "mobile_json_wall_hashtags.aspx?key=" + appKey + "&os=android";
    public static String wallPostsUrl = AppConfig.baseUrl + "mobile_json_wall_posts.aspx?key=" + appKey + "&os=android";
    public static String wallPostSingleUrl = AppConfig.baseUrl + "mobile_json_wall_posts_single.aspx?key=" + appKey + "&os=android";
    public static String wallPostEditUrl = AppConfig.baseUrl + "mobile_json_wall_post_edit.aspx?key=" + appKey + "&os=android";
    /**
     * wallPostUpdateUrl, wallNewPostUrl, wallLikeUrl, wallReportUrl and wallTermsUrl have no query
     * string here or after init. Any parameters for them have to be supplied by the code that
     * calls them.
     */
    public static String wallPostUpdateUrl = AppConfig.baseUrl + "mobile_json_wall_post_edit_update.aspx";
    public static String wallNewPostUrl = AppConfig.baseUrl + "mobile_json_wall_newpost.aspx";
    public static String wallNicknameUrl = AppConfig.baseUrl + "mobile_json_wall_nicknameinfo.aspx?key=" + appKey + "&os=android";
    public static String wallLikeUrl = AppConfig.baseUrl + "mobile_json_wall_likesnolikes.aspx";
    public static String wallViewLikesUrl = AppConfig.baseUrl + "mobile_json_wall_viewlikesnolikes.aspx?key=" + appKey + "&os=android";
    public static String wallReportUrl = AppConfig.baseUrl + "mobile_json_wall_report.aspx";
    public static String wallTermsUrl = AppConfig.baseUrl + "wall_terms_rules.aspx";
    public static String wallKeyUrl = AppConfig.baseUrl + "mobile_json_wall_key.aspx?key=" + appKey + "&os=android";

    // infotags
    public static String infoTagsUrl = AppConfig.baseUrl + "mobile_json_infotags.aspx?key=" + appKey + "&os=android";
    public static String infoTagViewUrl = AppConfig.baseUrl + "mobile_json_infotags_view.aspx?key=" + appKey + "&os=android";

    // polls
    public static String pollsUrl = AppConfig.baseUrl + "mobile_json_polls.aspx?key=" + appKey + "&os=android";
    public static String pollAnswerUrl = AppConfig.baseUrl + "mobile_json_polls_answer.aspx";
    public static String pollSuggestUrl = AppConfig.baseUrl + "mobile_json_polls_suggest.aspx";

    // player stats + likes
    public static String playerStatsUrl = AppConfig.baseUrl + "mobile_json_player_stats.aspx?key=" + appKey + "&os=android";
    /**
     * Here playerStatsLikeUrl has no query, but init rebuilds it with "?key=...&os=android"
     * appended. Code that adds parameters after init therefore has to join them with "&".
     */
    public static String playerStatsLikeUrl = AppConfig.baseUrl + "mobile_json_player_stats_likesnolikes.aspx";

    // league stats
    public static String statsUrl = AppConfig.baseUrl + "mobile_json_stats.aspx?key=" + appKey + "&os=android";

    // videos
    public static String videosUrl = AppConfig.baseUrl + "mobile_json_videos.aspx?key=" + appKey + "&os=android";

    // fixtures and results
    public static String fixturesUrl = AppConfig.baseUrl + "mobile_json_fixtures.aspx?key=" + appKey + "&os=android";

    // predictions
    public static String predictionAnswerUrl = AppConfig.baseUrl + "mobile_json_gameprediction_answer.aspx";
    public static String predictorsUrl = AppConfig.baseUrl + "mobile_json_gameprediction_toppredictors.aspx?key=" + appKey + "&os=android";
    public static String predictorViewUrl = AppConfig.baseUrl + "mobile_json_gameprediction_toppredictors_view.aspx?key=" + appKey + "&os=android";

    // notification image
    public static String notImageUrl = AppConfig.baseUrl + "mobile_get_notimg.aspx?key=" + appKey + "&os=android";

    // update notifications mode
    public static String deviceNotsUrl = AppConfig.baseUrl + "mobile_store_android_device_nots.aspx?key=" + appKey;
    // check for a new app version
    public static String newVersionUrl = AppConfig.baseUrl + "mobile_json_check_app_newversion.aspx?key=" + appKey + "&os=android";

    // user checks
    public static String nicknameCheckUrl = AppConfig.baseUrl + "mobile_json_checkuser_nickname.aspx?key=" + appKey + "&os=android";
    /**
     * nicknameCheckUrl and userCheckUrl carry the key and os query both here and after init.
     */
    public static String userCheckUrl = AppConfig.baseUrl + "mobile_json_checkuser.aspx?key=" + appKey + "&os=android";

    // user account actions
    public static String registerUrl = AppConfig.baseUrl + "mobile_json_app_user_register.aspx";
    /**
     * registerUrl, activateUrl, authenticateUrl, logoutUrl, deleteAccountUrl and forgotPassUrl
     * have no query at load time. init gives each of them "?key=...&os=android", so their shape
     * changes once init runs.
     */
    public static String activateUrl = AppConfig.baseUrl + "mobile_json_app_user_activate.aspx";
    public static String authenticateUrl = AppConfig.baseUrl + "mobile_json_app_user_authenticate.aspx";
    public static String logoutUrl = AppConfig.baseUrl + "mobile_json_app_user_logout.aspx";
    public static String deleteAccountUrl = AppConfig.baseUrl + "mobile_json_app_user_delete_account.aspx";
    public static String forgotPassUrl = AppConfig.baseUrl + "mobile_json_app_user_forgotpass.aspx";

    /**
     * saveUserUrl also gains the key and os query in init. pairUserUrl has that query in both
     * places.
     */
    public static String saveUserUrl = AppConfig.baseUrl + "mobile_json_saveuser.aspx";
    public static String pairUserUrl = AppConfig.baseUrl + "mobile_json_pairuser.aspx?key=" + appKey + "&os=android";

    // user account handling
    public static String usersUrl = AppConfig.baseUrl + "mobile_json_app_users.aspx?key=" + appKey + "&os=android";
    public static String userInfoUrl = AppConfig.baseUrl + "mobile_json_app_user_info.aspx?key=" + appKey + "&os=android";
    public static String userDownloadInfoUrl = AppConfig.baseUrl + "mobile_json_app_user_download_info.aspx?key=" + appKey + "&os=android";
    public static String userFriendsUrl = AppConfig.baseUrl + "mobile_json_app_user_friends.aspx?key=" + appKey + "&os=android";

    // friends and messages
    public static String friendRequestUrl = AppConfig.baseUrl + "mobile_json_friends_newrequest.aspx";
    /**
     * None of the friend-request, message, read-state, block, unblock, report or unfriend URLs
     * have a query, either here or after init. threadsUrl, messagesUrl and messagesInfoUrl do have
     * one.
     */
    public static String acceptRequestUrl = AppConfig.baseUrl + "mobile_json_friends_acceptrequest.aspx";
    public static String deleteRequestUrl = AppConfig.baseUrl + "mobile_json_friends_newrequest_delete.aspx";
    public static String newMessageUrl = AppConfig.baseUrl + "mobile_json_friends_newmessage.aspx";
    public static String messageReadUrl = AppConfig.baseUrl + "mobile_json_friends_newmessage_readstate.aspx";
    public static String threadsUrl = AppConfig.baseUrl + "mobile_json_friends_messages_threads.aspx?key=" + appKey + "&os=android";
    public static String messagesUrl = AppConfig.baseUrl + "mobile_json_friends_messages.aspx?key=" + appKey + "&os=android";

    // general messaging data
    public static String messagesInfoUrl = AppConfig.baseUrl + "mobile_json_friends_messages_geninfo.aspx?key=" + appKey + "&os=android";

    public static String blockUrl = AppConfig.baseUrl + "mobile_json_friends_block.aspx";
    public static String unblockUrl = AppConfig.baseUrl + "mobile_json_friends_unblock.aspx";
    public static String friendReportUrl = AppConfig.baseUrl + "mobile_json_friends_report.aspx";
    public static String unfriendUrl = AppConfig.baseUrl + "mobile_json_friends_unfriend.aspx";

    // stores the device
    public static String deviceUrl = AppConfig.baseUrl + "mobile_store_android_device.aspx";

    // version code, platform id, language
    public static String versionCode = "";
    public static String platformId = "2";
    public static String language = "en";
    public static String nickname = "";
    public static String regionCode = "";
    public static String userToken = "";

    // account status and user data
    public static String userStatus = "guest";
    /**
     * userStatus starts as "guest" and isLoggedIn as false. Nothing here ties the two together, so
     * code that logs a user in or out must update both, along with userId and userUid.
     */
    public static boolean isLoggedIn = false;
    public static String userId = "";
    public static String userUid = "";
    /**
     * loginAttempts and nicknameRequestPending are plain counters starting at 0. Nothing here
     * resets them or checks their range.
     */
    public static int loginAttempts = 0;

    public static int nicknameRequestPending = 0;

    public static String requestedNickname = "";

    // colors
    public static int colorMuted = Color.parseColor("#5f5f5f");
    /**
     * Color.parseColor turns "#RRGGBB" text into an opaque ARGB int. A malformed string would
     * throw while the class initializes, which breaks every later use of AppConfig. colorPrimary
     * and colorAccent start as black.
     */
    public static int colorPrimary = Color.BLACK;
    public static int colorAccent = Color.BLACK;
    public static int colorDivider = Color.LTGRAY;
    public static int colorHint = Color.parseColor("#cacaca");
    /**
     * colorBackground and colorCard are the dark surfaces. LikeAdapter paints each row with
     * colorCard when darkMode is set.
     */
    public static int colorBackground = Color.parseColor("#121212");
    public static int colorCard = Color.parseColor("#1d1d1d");
    public static int colorWhite = Color.parseColor("#ffffff");

    /**
     * linksDisplayType is a string, not an int, so any check on it has to compare text such as "0"
     * with equals.
     */
    public static String linksDisplayType = "0";

    public static boolean showLinkImages = true;
    public static boolean dimReadLinks = true;
    public static boolean blackTextLinks = false;

    // menu option flags and modes
    public static String openLinksIn = "internal";
    /**
     * These mode fields hold the string "1" rather than a boolean. Tests on them must use equals
     * on the string, and any other value counts as a different mode.
     */
    public static String newRepliesOnTop = "1";
    public static String boldNickname = "1";
    public static String showUserNames = "1";

    public static String pendingAction = "";

    /**
     * init overwrites appId, so the 0 here only holds before init runs.
     */
    public static int appId = 0;

    public static int adConsent = 0;

    public static String pushToken = "";
    /**
     * init does not assign fcmSenderId. Its sender argument goes into appSignature instead.
     */
    public static String fcmSenderId = "";

    // cache file names
    public static String latestFile = "app_latest.json";
    /**
     * Each cache file name is a bare name with no directory. Renaming one means data already saved
     * under the old name is no longer found by that field.
     */
    public static String linksFile = "app_linksred.json";
    public static String wallPostsFile = "app_wallposts.json";
    public static String pollsFile = "app_polls.json";
    public static String fixturesFile = "app_fixtures.json";
    public static String statsFile = "app_stats.json";
    public static String playerStatsFile = "app_playerstats.json";
    public static String videoFile = "app_video.json";
    public static String nextGameFile = "app_nextgame.json";
    public static String nextGameLineupFile = "app_nextgamelineup.json";
    public static String videoSourcesFile = "app_video_sources.json";

    public static String sourcesFile = "app_sources.json";
    public static String userSourcesFile = "app_usersources.json";
    public static String userSavedSourcesFile = "app_usersavedsources.json";

    public static String infoTagsFile = "app_infotags.json";
    public static String usersFile = "app_users.json";
    public static String hashtagsFile = "app_hashtags.json";

    public static String tapActionsFile = "app_tapactions.json";
    public static String wallAlertsFile = "app_wallalerts.json";
    public static String ographLinksFile = "app_ographlinks.json";

    public static String userInfoFile = "app_userinfo.json";
    public static String calendarFile = "app_calendar.json";
    public static String friendsFile = "app_friends.json";

    public static String friendThreadsFile = "app_friends_msg_threads.json";

    /**
     * Each timeoutN field holds exactly N, for example timeout2500 is 2500. The fields are not
     * final, so reassigning one changes its value for every reader.
     */
    public static int timeout100 = 100;
    public static int timeout200 = 200;
    public static int timeout300 = 300;
    public static int timeout400 = 400;
    public static int timeout500 = 500;
    public static int timeout600 = 600;
    public static int timeout700 = 700;
    public static int timeout800 = 800;
    public static int timeout900 = 900;
    public static int timeout1000 = 1000;
    public static int timeout2000 = 2000;
    public static int timeout2500 = 2500;
    public static int timeout3000 = 3000;
    public static int timeout4000 = 4000;
    public static int timeout6000 = 6000;
    public static int timeout7000 = 7000;
    public static int timeout8000 = 8000;

    // layout and display flags
    public static boolean roundThumbs = false;
    public static boolean roundCommandButtons = false;
    public static boolean singleThumbSpacing = false;
    public static boolean useClassFragments = false;
    public static boolean hideColorPalette = false;
    public static boolean thumbnailRipple = false;
    public static boolean packedLayouts = false;
    public static boolean flatList = false;
    public static boolean showLatestComments = false;
    /**
     * Of these layout flags, only condensedPostcards, hideBottomNav, newAppMenu and hideAppTags
     * default to true. pushTermsAccepted is a string that starts empty.
     */
    public static boolean condensedPostcards = true;
    public static boolean openPaletteAtLaunch = false;
    public static boolean roundPaletteIcons = false;
    public static String pushTermsAccepted = "";
    public static boolean contentTypeCards = false;
    public static boolean hideBottomNav = true;
    public static boolean newAppMenu = true;
    public static boolean detailedTimestamps = false;
    public static boolean hideAppTags = true;
    public static boolean hideShareWidget = false;
    /**
     * LikeAdapter reads darkMode when it builds each row holder and again when it binds each row.
     * Changing the flag therefore only affects rows built or bound afterwards.
     */
    public static boolean darkMode = false;
    public static int adIndex = 0;

    /**
     * quietStart and quietEnd are 24-hour "HH:mm" text. The default end is earlier than the start,
     * so the default window runs across midnight, from 19:00 to 07:00 the next morning.
     */
    public static String quietStart = "19:00";
    public static String quietEnd = "07:00";

    // UI visibility controls
    public static boolean showPrivateChatButton = true;
    public static boolean showFriendsButton = true;
    public static boolean showUserButton = true;
    public static boolean preferShortNames = true;
    public static String sponsoredLabel = "Sponsored"; // Ad label text

    // Ad placement and display controls
    public static boolean admobAdsEnabled = true;
    /**
     * poweredByPosition is free text that starts as "middle". Nothing here limits which values it
     * may take.
     */
    public static String poweredByPosition = "middle";
    public static boolean sponsoredSlotsEnabled = true;
    public static boolean sponsoredInterstitialImage = true;
    public static boolean sponsoredPostInterstitial = true;
    public static boolean fullCardImage = true;
    public static boolean coverAdSpace = true;
    public static boolean interstitialOnStart = true;
    public static boolean clickForInterstitial = true;

    // Ad rotation settings
    public static int inChatAdsFrequency = 6;
    public static int msgCheckInterval = 5;
    public static boolean rotateAdPositions = true;
    public static boolean rotateUniqueClasses = true;
    public static boolean lockHeaderTitlePadding = false;

    // Content and widget simplification
    public static boolean simpleContentFeed = true;
    public static boolean simpleWidgets = true;
    public static boolean lockScreenWidget = false;
    public static boolean externalInteraction = false;

    // unread push counts, shown as tab badges
    public static String newLinksCount = "0";
    /**
     * Counts are held as strings starting at "0", so arithmetic on them needs parsing
     * first.
     */
    public static String newPollsCount = "0";
    public static String newForumCount = "0";
    public static String newWallCount = "0";
    public static String newLineupCount = "0";

    // media, ad unit ids and the package name
    public static String mediaTitle = "";
    public static String mediaSubtitle = "";
    public static String mediaUrl = "";
    /**
     * The ad unit ids, startAppKey and packageName all start empty, and neither init nor initAds
     * sets any of them.
     */
    public static String startAppKey = "";
    public static String interstitialAdUnitId = "";
    public static String nativeAdUnitId = "";
    public static String bannerAdUnitId = "";
    public static String packageName = "";

    public static long lastUpdateMillis = 0L;
    public static int wallRefreshInterval = 3;
    public static String mediaFolder = "zalvirex_media";  // Local media storage folder
    public static String mediaSuffix = "";
    public static String mediaPrefix = "";

    // Image handling
    public static int thumbWidth = 90;
    public static int thumbHeight = 200;
    public static int cacheHours = 24;

    // new friend requests and unread messages
    public static int friendRequestCount = 0;
    /**
     * friendRequestCount and unreadMessageCount are ints, unlike the string badge counts above, so
     * they can be incremented directly without parsing.
     */
    public static int unreadMessageCount = 0;

    // App identity
    public static String appSignature = "";
    public static String newNativeAdUnitId = "";

    /**
     * selectedSourcePosition is a 0-based default position, and nothing here checks it against any
     * list size.
     */
    public static int selectedSourcePosition = 0;

    // preferences and remote config values (MainActivity.loadPreferences / ConfigTask use the same defaults)
    public static boolean allowAutoRefresh = true;
    public static boolean allowNetworkAvailability = true;
    public static boolean nativeConnectivityColor = false;
    public static boolean hideNextMatchOnEmpty = false;
    // also read by FCMListenerService for typed pushes (private messages, friend requests)
    public static boolean allowPrivateChat = true;
    public static boolean showOgLinks = true;
    public static boolean inChatAds = true;
    public static boolean checkVendorForFbAds = true;
    public static boolean clearNotificationsOnEnter = true;
    // news thumbnails in the links list
    public static boolean allowNewsImages = true;
    /**
     * Every lineup-builder flag defaults to true, so each feature is on unless some other code
     * turns it off.
     */
    public static boolean allowLineupBuild = true;
    public static boolean allowLineupBuildFieldBannerAd = true;
    public static boolean allowLineupBuildFieldBannerAdInSave = true;
    public static boolean showLineupBuildPoweredBy = true;
    public static boolean showLineupBuildWebsite = true;
    public static boolean showLineupBuildBackground = true;
    public static boolean lineupBuildShowCircleAdd = true;
    public static boolean lineupBuildShowFullNames = true;
    public static boolean lineupBuildUseGkShirt = true;
    public static String welcomeTermsAccepted = "";
    // 0 off, 1 on, 2 by the quietStart/quietEnd schedule
    public static int nightModeType = 0;
    /**
     * deviceId, userPassword and welcomeTermsAccepted start empty, and pairedState starts at 0.
     * None of them is persisted by this class.
     */
    public static boolean isTabletDevice = false;
    public static String deviceId = "";
    public static String userPassword = "";
    public static int pairedState = 0;

    // state flags
    public static boolean clearAdvertisingIdOnStop = true;
    /**
     * These state flags all start false except clearAdvertisingIdOnStop. Nothing here resets them,
     * so each one holds its last value until some code assigns it again.
     */
    public static boolean skipRefreshOnReturn = false;
    public static boolean skipUserSync = false;
    public static boolean skipDarkScheduleCheck = false;
    public static boolean offlineOnRestart = false;
    public static boolean appDataCleared = false;
    public static boolean fcmRegistering = false;
    public static boolean actionPending = false;
    public static boolean fixturesLoaded = false;
    public static boolean lineupLoaded = false;
    public static boolean teamLoaded = false;
    public static boolean statsLoaded = false;
    public static boolean standingsLoaded = false;
    // a chat window is open (its sender id is in openChatUid) / the threads screen is open
    public static boolean chatOpen = false;
    /**
     * chatOpen and threadsOpen are separate flags, and both can be true at the same time.
     */
    public static boolean threadsOpen = false;

    // links list state
    public static boolean linkOpenedFromList = false;
    public static boolean linkViewClosed = false;
    public static boolean offlineMode = false;
    /**
     * pendingRefresh is the string "0", not a number or a boolean, so it is checked by text
     * comparison.
     */
    public static String pendingRefresh = "0";

    // request codes (MyApplicationVariables.profileRequestCode is nicknameRequestCode)
    public static int sourcesRequestCode = 1000;
    /**
     * Activity results are matched by request code value. These codes must therefore stay distinct
     * from each other and from any other request code the same activity uses.
     */
    public static int nicknameRequestCode = 2000;
    public static int loginRequestCode = 2001;
    public static int hashtagRequestCode = 2002;

    // Audience Network ads in the links list are off while flagCt is set and flagCu is not
    public static boolean flagCt = false;
    public static boolean flagCu = false;

    /**
     * accentColor is the light-theme accent and darkAccentColor is its lighter counterpart, used
     * in dark mode.
     */
    public static int accentColor = Color.parseColor("#1976d2");
    public static int darkAccentColor = Color.parseColor("#90caf9");

    // player photos: serverUrl + "/players/" + playersFolder + "/" + photo; init() sets serverUrl
    public static String serverUrl = "";
    public static String playersFolder = "club";

    // sets the base values and rebuilds every endpoint URL from them
    public static void init(String baseUrl, String appKey, String clientId, String clientSecret,String appVersion, String appTitle, int appId, String sender){
        // The baseUrl and appKey parameters shadow the static fields, so inside init a bare appKey
        // means the argument. After this assignment AppConfig.appKey holds the same value, so both
        // spellings below build identical URLs. Page names are appended to baseUrl directly, which
        // means baseUrl must end with "/": "h/api/" gives "h/api/mobile_json_latest.aspx...", but
        // "h/api" would give "h/apimobile_json_latest.aspx...". A null baseUrl produces URLs
        // starting with "null", and the replaceAll call further down then throws
        // NullPointerException.
        AppConfig.baseUrl = baseUrl;
        AppConfig.appTitle = appTitle;
        AppConfig.appKey = appKey;
        AppConfig.clientId = clientId;
        AppConfig.clientSecret = clientSecret;
        AppConfig.appVersion = appVersion;
        AppConfig.appId = appId;

        // The fields are assigned before the URLs are rebuilt so that every URL reads the new
        // values. Rebuilding first would reuse the old base and key.
        appConfigUrl = AppConfig.baseUrl + "mobile_json_app_config.aspx?key=" + AppConfig.appKey + "&os=android";
        calendarUrl = AppConfig.baseUrl + "mobile_json_calendar.aspx?key=" + AppConfig.appKey + "&os=android";
        searchUrl = AppConfig.baseUrl + "mobile_json_search.aspx?key=" + AppConfig.appKey + "&os=android";
        latestUrl = AppConfig.baseUrl + "mobile_json_latest.aspx?key=" + AppConfig.appKey + "&os=android";
        popularUrl = AppConfig.baseUrl + "mobile_json_popular.aspx?key=" + AppConfig.appKey + "&os=android";

        // info tags
        infoTagsUrl = AppConfig.baseUrl + "mobile_json_infotags.aspx?key=" + appKey + "&os=android";
        infoTagViewUrl = AppConfig.baseUrl + "mobile_json_infotags_view.aspx?key=" + appKey + "&os=android";

        wallHashtagsUrl = AppConfig.baseUrl + "mobile_json_wall_hashtags.aspx?key=" + AppConfig.appKey + "&os=android";
        wallPostsUrl = AppConfig.baseUrl + "mobile_json_wall_posts.aspx?key=" + AppConfig.appKey + "&os=android";
        wallPostSingleUrl = AppConfig.baseUrl + "mobile_json_wall_posts_single.aspx?key=" + AppConfig.appKey + "&os=android";
        wallPostEditUrl = AppConfig.baseUrl + "mobile_json_wall_post_edit.aspx?key=" + AppConfig.appKey + "&os=android";
        wallPostUpdateUrl = AppConfig.baseUrl + "mobile_json_wall_post_edit_update.aspx";
        wallNewPostUrl = AppConfig.baseUrl + "mobile_json_wall_newpost.aspx";
        wallNicknameUrl = AppConfig.baseUrl + "mobile_json_wall_nicknameinfo.aspx?key=" + AppConfig.appKey + "&os=android";
        wallLikeUrl = AppConfig.baseUrl + "mobile_json_wall_likesnolikes.aspx";
        wallViewLikesUrl = AppConfig.baseUrl + "mobile_json_wall_viewlikesnolikes.aspx?key=" + AppConfig.appKey + "&os=android";
        wallReportUrl = AppConfig.baseUrl + "mobile_json_wall_report.aspx";
        wallTermsUrl = AppConfig.baseUrl + "wall_terms_rules.aspx";
        wallKeyUrl = AppConfig.baseUrl + "mobile_json_wall_key.aspx?key=" + appKey + "&os=android";

        // polls
        pollsUrl = AppConfig.baseUrl + "mobile_json_polls.aspx?key=" + AppConfig.appKey + "&os=android";
        pollAnswerUrl = AppConfig.baseUrl + "mobile_json_polls_answer.aspx";
        pollSuggestUrl = AppConfig.baseUrl + "mobile_json_polls_suggest.aspx";

        // player stats and likes
        playerStatsUrl = AppConfig.baseUrl + "mobile_json_player_stats.aspx?key=" + AppConfig.appKey + "&os=android";
        playerStatsLikeUrl = AppConfig.baseUrl + "mobile_json_player_stats_likesnolikes.aspx?key=" + AppConfig.appKey + "&os=android";

        // league stats, videos
        statsUrl = AppConfig.baseUrl + "mobile_json_stats.aspx?key=" + AppConfig.appKey + "&os=android";
        videosUrl = AppConfig.baseUrl + "mobile_json_videos.aspx?key=" + AppConfig.appKey + "&os=android";

        // fixtures and results
        fixturesUrl = AppConfig.baseUrl + "mobile_json_fixtures.aspx?key=" + AppConfig.appKey + "&os=android";

        // next game
        nextGameUrl = AppConfig.baseUrl + "mobile_json_nextgame.aspx?key=" + appKey + "&os=android";
        nextGameLineupUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup.aspx?key=" + appKey + "&os=android";
        // lineupAnswerUrl stays without a query here, matching its initializer.
        lineupAnswerUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup_answer.aspx";
        lineupPlayerUrl = AppConfig.baseUrl + "mobile_json_nextgame_lineup_player.aspx?key=" + appKey + "&os=android";

        // predictions
        predictionAnswerUrl = AppConfig.baseUrl + "mobile_json_gameprediction_answer.aspx";
        predictorsUrl = AppConfig.baseUrl + "mobile_json_gameprediction_toppredictors.aspx?key=" + appKey + "&os=android";
        predictorViewUrl = AppConfig.baseUrl + "mobile_json_gameprediction_toppredictors_view.aspx?key=" + appKey + "&os=android";

        // notifications and app version
        notImageUrl = AppConfig.baseUrl + "mobile_get_notimg.aspx?key=" + appKey + "&os=android";
        // deviceNotsUrl gets the key but not the os parameter, the same as at load time.
        deviceNotsUrl = AppConfig.baseUrl + "mobile_store_android_device_nots.aspx?key=" + appKey;
        newVersionUrl = AppConfig.baseUrl + "mobile_json_check_app_newversion.aspx?key=" + appKey + "&os=android";

        // user checks
        nicknameCheckUrl = AppConfig.baseUrl + "mobile_json_checkuser_nickname.aspx?key=" + appKey + "&os=android";
        userCheckUrl = AppConfig.baseUrl + "mobile_json_checkuser.aspx?key=" + appKey + "&os=android";
        // saveUserUrl gains "?key=...&os=android" here, although its initializer has no query.
        saveUserUrl = AppConfig.baseUrl + "mobile_json_saveuser.aspx?key=" + appKey + "&os=android";
        pairUserUrl = AppConfig.baseUrl + "mobile_json_pairuser.aspx?key=" + appKey + "&os=android";

        // user accounts
        usersUrl = AppConfig.baseUrl + "mobile_json_app_users.aspx?key=" + appKey + "&os=android";
        userInfoUrl = AppConfig.baseUrl + "mobile_json_app_user_info.aspx?key=" + appKey + "&os=android";
        userDownloadInfoUrl = AppConfig.baseUrl + "mobile_json_app_user_download_info.aspx?key=" + appKey + "&os=android";
        userFriendsUrl = AppConfig.baseUrl + "mobile_json_app_user_friends.aspx?key=" + appKey + "&os=android";

        // friends and messages
        friendRequestUrl = AppConfig.baseUrl + "mobile_json_friends_newrequest.aspx";
        acceptRequestUrl = AppConfig.baseUrl + "mobile_json_friends_acceptrequest.aspx";
        deleteRequestUrl = AppConfig.baseUrl + "mobile_json_friends_newrequest_delete.aspx";
        newMessageUrl = AppConfig.baseUrl + "mobile_json_friends_newmessage.aspx";
        threadsUrl = AppConfig.baseUrl + "mobile_json_friends_messages_threads.aspx?key=" + appKey + "&os=android";
        messagesUrl = AppConfig.baseUrl + "mobile_json_friends_messages.aspx?key=" + appKey + "&os=android";
        messagesInfoUrl = AppConfig.baseUrl + "mobile_json_friends_messages_geninfo.aspx?key=" + appKey + "&os=android";
        messageReadUrl = AppConfig.baseUrl + "mobile_json_friends_newmessage_readstate.aspx";
        blockUrl = AppConfig.baseUrl + "mobile_json_friends_block.aspx";
        unblockUrl = AppConfig.baseUrl + "mobile_json_friends_unblock.aspx";
        friendReportUrl = AppConfig.baseUrl + "mobile_json_friends_report.aspx";
        unfriendUrl = AppConfig.baseUrl + "mobile_json_friends_unfriend.aspx";

        // user account actions
        registerUrl = AppConfig.baseUrl + "mobile_json_app_user_register.aspx?key=" + AppConfig.appKey + "&os=android";
        // After init, all six account-action URLs end in "&os=android". Code adding parameters to
        // them must start with "&", not "?".
        activateUrl = AppConfig.baseUrl + "mobile_json_app_user_activate.aspx?key=" + AppConfig.appKey + "&os=android";
        authenticateUrl = AppConfig.baseUrl + "mobile_json_app_user_authenticate.aspx?key=" + AppConfig.appKey + "&os=android";
        logoutUrl = AppConfig.baseUrl + "mobile_json_app_user_logout.aspx?key=" + AppConfig.appKey + "&os=android";
        forgotPassUrl = AppConfig.baseUrl + "mobile_json_app_user_forgotpass.aspx?key=" + AppConfig.appKey + "&os=android";
        deleteAccountUrl = AppConfig.baseUrl + "mobile_json_app_user_delete_account.aspx?key=" + AppConfig.appKey + "&os=android";

        // device
        deviceUrl = AppConfig.baseUrl + "mobile_store_android_device.aspx";
        // The regex "/+$" removes every trailing slash, not just one. For example "h/api//"
        // becomes "h/api", so serverUrl + "/players/club/x.png" has exactly one slash at the join.
        serverUrl = AppConfig.baseUrl.replaceAll("/+$", "");

        // appSignature holds whatever sender string was passed in. No other field receives it.
        appSignature = sender;
    }

    /**
     * init never calls this method, so the caller must invoke it separately with a Context.
     * AppConfig keeps no record of whether it has run.
     */
    public static void initAds(Context context, String admobId) {
        // Initialize AdMob SDK
        MobileAds.initialize(context, admobId);

        // Initialize Facebook Audience Network SDK
        AudienceNetworkAds.initialize(context);

    }

}
