/*
 * Holds the app's configuration and the values its screens share as public static fields, so any
 * class reads or writes them without an instance. Fields set from other fields or from AppConfig
 * take their value once, when the class is first loaded. A later change to baseUrl, appKey or the
 * AppConfig source therefore does not reach registerUrl, nextGameUrl, nextGameFile,
 * welcomeRequestCode or profileRequestCode. The fields under the start-up comment hold empty or
 * zero defaults until they are assigned.
 */
package www.osfplinks.com;

import java.util.TimeZone;

import zalvirex.api.AppConfig;

// the app's settings (backend address, keys, request codes) and the values its screens share
public class MyApplicationVariables {

    // the club's server; every endpoint URL is built from it, so it must end with "/"
    public static String baseUrl = "http://127.0.0.1:8080/";
    // the "key" parameter of every endpoint URL
    public static String appKey = "osfplinks";
    public static String clientId = "osfplinks-android";
    // the secret the server checks (header "Team-Selector", or the tc parameter)
    public static String clientSecret = "osfp-club-secret";
    /**
     * Takes the string clientSecret refers to at load time; reassigning clientSecret later leaves
     * requestKey unchanged.
     */
    public static String requestKey = clientSecret;
    // app title handed to AppConfig.init
    public static String appChannel = "OSFP Links";
    // banner frequency, also AppConfig.appId
    public static int adFrequency = 1;
    public static String pendingAction = "";

    // device registration (no query: MainActivity appends "?deviceID=...")
    public static String registerUrl = baseUrl + "mobile_store_android_device.aspx";
    // next game, self-contained for the widget, which runs without MainActivity
    public static String nextGameUrl = baseUrl + "mobile_json_nextgame.aspx?key=" + appKey + "&os=android";
    /**
     * Copied from AppConfig at load, so it matches the AppConfig value only as it stood then.
     */
    public static String nextGameFile = AppConfig.nextGameFile;
    /**
     * The device's default zone ID, read once at load; a zone change while the process runs is not
     * seen here, unlike AppUtils.getTimeZone, which reads it on every call.
     */
    public static String timeZone = TimeZone.getDefault().getID();

    // filled at start-up by MainActivity
    public static String versionCode = "";
    public static String deviceId = "";
    public static String uniqueId = "";
    public static int primaryColor = 0;
    public static int sourceColor = 0;
    // "en" or "gr"
    public static String appLanguage = "en";
    // "internal" or "external"
    public static String openLinksIn = "internal";
    public static String nickname = "";
    public static String displayName = "";
    // "1" when the screen started with request code 20 asks for a reload on return
    public static String refreshPending = "0";
    public static boolean externalActivityOpened = false;

    // request codes (distinct from 4, 5, 20, 44, 144, 5000 and the other codes, except the two joined below)
    public static int lastRequestCode = 0;
    public static int refreshRequestCode = 3001;
    // a completed sign-up in User_Login (loginRequestCode) is welcomed
    public static int welcomeRequestCode = AppConfig.loginRequestCode;
    public static int reloadRequestCode = 3003;
    public static int wallRequestCode = 3004;
    /**
     * Likewise the same number as AppConfig.nicknameRequestCode.
     */
    public static int profileRequestCode = AppConfig.nicknameRequestCode;
}
