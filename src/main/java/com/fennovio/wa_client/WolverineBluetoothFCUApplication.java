/*
 * Sets up crash reporting for the whole app: at startup it reads the device's Android ID, creates
 * a Logentries logger, looks up the app's version name and keeps whatever default
 * uncaught-exception handler was installed before it. It then installs its own handler, which
 * sends one severe log line with versions, device ID and stack trace, sleeps two seconds, and
 * hands the exception on to the kept handler so the usual crash handling follows. fcu_version is
 * public and static and stays "unknown" unless other code assigns it.
 */
package com.fennovio.wa_client;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.logentries.android.AndroidLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WolverineBluetoothFCUApplication extends Application {

    private AndroidLogger logger;
    private String device_id;

    @Override
    public void onCreate() {
        super.onCreate();

        device_id = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);

        logger = AndroidLogger.getLogger(getBaseContext(), "YOUR_LOGENTRIES_TOKEN", false);

        // Captured before the replacement below is installed, so it still refers to the earlier
        // handler that finishes the crash.
        uex_handler = Thread.getDefaultUncaughtExceptionHandler();

        packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    "com.fennovio.wa_client", 0);
            // If the package lookup fails, app_version_name keeps its default "unknown".
            app_version_name = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // only the first uncaught exception is logged and passed on
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                if (uncaught_exception_catches == 0) {
                    uncaught_exception_catches++;
                    handleUncaughtException(thread,e);
                }
            }
        });
    }

    private PackageManager packageManager;
    private static String app_version_name = "unknown";
    public static String fcu_version = "unknown";

    private static final String TAG = "WolverineBluetoothFCU";
    private Thread.UncaughtExceptionHandler uex_handler;
    /**
     * Counts handled crashes; it is only read and incremented by the handler installed in
     * onCreate.
     */
    private int uncaught_exception_catches = 0;

    public void handleUncaughtException(Thread t, Throwable e) {
        e.printStackTrace();

        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        String stacktrace = errors.toString();

        // With neither version set this reads "App version: unknown, FCU version: unknown".
        String app_fcu_version_string = "App version: " + app_version_name + ", FCU version: " + fcu_version;

        logger.severe(app_fcu_version_string + ", Device ID:" + device_id + " crashed with " + stacktrace);
        try {
            Log.e(TAG,"Pausing to allow LogEntries to log fatal throwable...");
            // The sleep runs on the crashing thread and holds back the hand-off below, giving the
            // remote log line time to be sent before the process ends.
            Thread.sleep(2000);
        } catch (InterruptedException f) {
            f.printStackTrace();
        }
        Log.e(TAG,"Killing application...");
        // Passing the exception to the kept handler lets the platform's normal crash handling end
        // the app.
        uex_handler.uncaughtException(t,e);
    }
}
