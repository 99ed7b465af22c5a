/*
 * Static helpers shared across the app: clock-style time formatting, current and elapsed time
 * readings, view visibility toggles, this package's version code and a check of the device maker.
 */
package com.belvomex.freecell;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class AppUtil {
    static final Locale locale = Locale.US;

    /**
     * Input is whole seconds, capped at 5999 so the minutes stay two digits; 125 gives 02:05, and
     * 7000 is capped to 99:59.
     */
    static String formatTime(int finalTime) {
        finalTime = Math.min(5999, finalTime);//at most 99:59
        int seconds = finalTime % 60;
        int minutes = finalTime / 60;
        return String.format(locale, "%02d:%02d", minutes, seconds);
    }

    static String getAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * Returns 0 when the package manager cannot find this app's own package.
     */
    static int getAppVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    static void hideView(View v) {
        v.setVisibility(View.INVISIBLE);
    }

    static void setViewVisible(View other, boolean b) {
        other.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The start value must come from System.nanoTime, because only differences between two
     * readings of that clock carry meaning.
     */
    static long elapsedMillis(long startTimeNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNanos);
    }

    static boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    static long currentTimeSeconds() {
        return System.currentTimeMillis()/1000;
    }
}
