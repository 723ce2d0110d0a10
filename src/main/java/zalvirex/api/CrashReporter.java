/*
 * Turns an uncaught exception into a text report, hands it to an error screen, and then ends the
 * process. The report collects the stack trace, the app's version name, version code and device
 * id, and then the build brand, device, model, id, product and SDK details. It is sent to
 * ErrorActivity as an intent extra, together with the app name, URL and team selector fixed at
 * construction. The crashed activity then finishes and the process is killed.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

   
    private final Activity activity;

    private final String newline = "\n";

    private String appName = "";
    private String teamSelector = "";
    private String appUrl = "";


    /**
     * appurl must not be null, because equals is called on it; the value "dg" selects the built-in
     * help address instead of the one passed.
     */
    public CrashReporter(final Activity context, String appName, String appurl,String teamselector) {
        activity = context;
        this.appName = appName;
        if(!appurl.equals("dg")){
            this.appUrl = appurl;
        }else{
            this.appUrl = "http://help.example/";
        }
this.teamSelector = teamselector;

    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {

        // printStackTrace writes the trace, including any cause chain, into the StringWriter so it
        // can be appended as plain text.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final StringBuilder errorReport = new StringBuilder();

        errorReport.append("************ CAUSE OF ERROR ************").append("<br><br>");
        errorReport.append(result.toString()).append("<br><br>");

        errorReport.append("************ APP INFORMATION ***********").append("<br><br>");
        errorReport.append("Version: ");
        // Both package lookups use the app's own package name; if it is not found, the trace is
        // printed and the report goes on with an empty version line.
        try {
            errorReport.append(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
            errorReport.append("<br>Vcode: " + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode + "<br>" + "devid: " + AppUtils.getDeviceId(activity));
        } catch (final PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        errorReport.append(newline);
        errorReport.append("<br><br>************ DEVICE INFORMATION ***********").append("<br><br>");
        errorReport.append("Brand: ");
        errorReport.append(Build.BRAND);
        errorReport.append(newline);
        errorReport.append("Device: ");
        errorReport.append(Build.DEVICE);
        errorReport.append(newline);
        errorReport.append("Model: ");
        errorReport.append(Build.MODEL);
        errorReport.append(newline);
        errorReport.append("Id: ");
        errorReport.append(Build.ID);
        errorReport.append(newline);
        errorReport.append("Product: ");
        errorReport.append(Build.PRODUCT);
        errorReport.append(newline);

        errorReport.append("<br><br>************ FIRMWARE ************").append("<br><br>");
        errorReport.append("SDK: ");
        errorReport.append(Build.VERSION.SDK_INT);
        errorReport.append(newline);
        errorReport.append("Release: ");
        errorReport.append(Build.VERSION.RELEASE);
        errorReport.append(newline);
        errorReport.append("Incremental: ");
        errorReport.append(Build.VERSION.INCREMENTAL);
        errorReport.append(newline);

        if (activity != null) {
            Intent intent = new Intent(activity, ErrorActivity.class);

            // The extra keys must match the names the receiving activity looks up; the whole
            // report travels as one string.
            intent.putExtra("error", errorReport.toString());
            intent.putExtra("appurl", appUrl);
            intent.putExtra("appname", appName);
            intent.putExtra("teamselector",teamSelector);


            activity.startActivity(intent);
            activity.finish();

        }

        // Killing its own process means the crashed thread never returns; System.exit is reached
        // only if killProcess returns.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }


}
