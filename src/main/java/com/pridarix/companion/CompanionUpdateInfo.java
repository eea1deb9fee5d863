/*
 * Stores the latest software-update notice from a server (message, store location, version and
 * reminder frequency) in one private SharedPreferences file and decides whether it should be
 * shown. setUpdateInfo writes a notice only when filterAppVersion finds its version newer than the
 * installed one and it is not the version already recorded. checkUpdateStatus later re-reads the
 * stored fields, compares them with the installed version again, and clears the notice once that
 * version is installed. The same file also holds the metrics push time and frequency and a server
 * URL, which the getters read with fixed defaults.
 */
package com.pridarix.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pridarix.util.JBLog;
import com.pridarix.util.Preferences;

public class CompanionUpdateInfo {

    private final static String TAG = CompanionUpdateInfo.class.getSimpleName();

    private static final String SP_FILENAME = "ac_update";

    private static final String MESSAGE = "update_message";
    private static final String LOCATION = "update_location";
    private static final String FREQUENCY = "update_frequency";
    private static final String VERSION = "update_version";
    private static final String SERVER = "update_server";
    private static final String METRICS_LAST_PUSH = "metrics_last_push";
    private static final String METRICS_FREQ = "metrics_frequency";

    /**
     * Default interval in seconds, used when no frequency is stored: 24 * 60 * 60 = 86400, one
     * day.
     */
    public static final int DEFAULT_FREQ = 86400;

    public static void setUpdateInfo(String message, String location, String unit, String freq, String newVersion, Context context) {

        JBLog.d(TAG, "Software Update: Message : " + message);
        JBLog.d(TAG, "Software Update: Location: " + location);
        JBLog.d(TAG, "Software Update: version : " + newVersion);

        //write to shared preferences
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        Boolean skip = false;
        String version = null;
        // Version previously written by this method; skipThisUpdate clears message and location
        // but keeps it, so it marks a notice already seen.
        String skipversion = sp.getString(VERSION, null);
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //should never happen
            e.printStackTrace();
        }

        // Rejects notices that are not strictly newer than the installed app, and those with a
        // null new version.
        if (!filterAppVersion(version, newVersion)) {
            JBLog.d(TAG, "Not a new version, skipping!");
            skip = true;
        }

        // A notice for the same version as the stored one is dropped, so re-sending a dismissed
        // update does not restore its message and location.
        if (!skip && newVersion != null && version != null && skipversion != null &&
            !newVersion.equals(version) && skipversion.equals(newVersion)) {
            JBLog.d(TAG, "Skipping this udpate");
            skip = true;
        }

        if (!skip) {
            JBLog.d(TAG, "Software update found, writing it to shared preferences");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(MESSAGE, message);
            editor.putString(LOCATION, location);
            editor.putString(VERSION, newVersion);

            // Only a "days" unit is converted; for example freq "7" gives 7 * 86400 = 604800
            // seconds. Other units, a null freq or a non-positive result leave any stored
            // frequency unchanged, and a non-numeric freq throws NumberFormatException.
            if (unit != null && unit.equals("days") && freq != null) {
                long freqInSeconds = Integer.parseInt(freq) * 24 * 60 * 60;
                if (freqInSeconds > 0) {
                    editor.putLong(FREQUENCY, freqInSeconds);
                }
            }

            // commit blocks until the values are written to disk.
            editor.commit();
        }
    }

    /**
     * Checks App version and the version provided by the server
     */
    public static boolean filterAppVersion(String appVersion, String newVersion) {

        if (appVersion != null && newVersion != null) {
            boolean rc = false; // return code
            String[] aV = null, nV = null;
            int aMa = 0, aMi = 0, aR = 0, // apps major , minor, revision
                nMa = 0, nMi = 0, nR = 0; // new major , minor, revision

            aV = appVersion.split("\\.");
            nV = newVersion.split("\\.");

            // Cases fall through, so three or more parts fill revision, minor and major; parts
            // past the third are ignored and missing ones stay 0.
            switch (Math.min(aV.length, 3)) {
                case 3 : aR = parseVersionPart(aV[2]);
                case 2 : aMi = parseVersionPart(aV[1]);
                case 1 : aMa = parseVersionPart(aV[0]);
            }

            switch (Math.min(nV.length, 3)) {
                case 3 : nR = parseVersionPart(nV[2]);
                case 2 : nMi = parseVersionPart(nV[1]);
                case 1 : nMa = parseVersionPart(nV[0]);
            }

            // The first differing part decides, and since the parts differ, <= acts as <; equal
            // versions keep rc false. Example: app "1.2.9" and new "1.3" give minors 2 and 3, so
            // the result is true.
            if (aMa != nMa) {
                rc = aMa <= nMa;
            } else if (aMi != nMi) {
                rc = aMi <= nMi;
            } else if (aR != nR){
                rc = aR <= nR;
            }

            return rc;
        } else if (newVersion != null){
            return true;
        }
        return false;
    }

    /**
     * Reads only leading digits: "2-beta" gives 2 and "rc1" gives 0; a digit run too long for int
     * makes Integer.parseInt throw.
     */
    private static int parseVersionPart(String part) {
        int end = 0;
        while (end < part.length() && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public static boolean checkUpdateStatus(Context context) {
        boolean rc = false;
        JBLog.d(TAG, "Checking if an update notification needs to be shown");

        String version = null, newVersion = null;

        newVersion = getUpdateVersion(context);

        //check if message, location and version are not null
        if (getUpdateMessage(context) != null &&
            newVersion != null &&
            getUpdateLocation(context) != null) {

            //check if the version is the same, return false and clear SharedPreferences

            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                //should never happen
                e.printStackTrace();
                return rc;
            }

            // Once the advertised version is installed, the notice is cleared and not shown.
            if (version.equals(newVersion)) {
                skipThisUpdate(context);
                return rc;
            }

            return filterAppVersion(version, getUpdateVersion(context));
        }

        return rc;
    }

    public static void skipThisUpdate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(LOCATION, null);
        editor.putString(MESSAGE, null);

        editor.commit();
    }

    public static String getUpdateMessage(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getString(MESSAGE, null);
    }

    public static String getUpdateLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getString(LOCATION, null);
    }

    public static Long getUpdateFreqency(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getLong(FREQUENCY, DEFAULT_FREQ);
    }

    public static String getUpdateVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getString(VERSION, null);
    }

    public static long getMetricsLastPush(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getLong(METRICS_LAST_PUSH, 0);
    }

    public static void updateMetricsLastPush(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Stored in seconds since the epoch; getMetricsLastPush returns 0 until this has run once.
        editor.putLong(METRICS_LAST_PUSH, System.currentTimeMillis() / 1000);
        editor.commit();

        Preferences.print(context, SP_FILENAME);
    }

    public static long getMetricsFreqency(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getLong(METRICS_FREQ, CompanionUpdateInfo.DEFAULT_FREQ);
    }

    public static String getMyTalkServerUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        return sp.getString(SERVER, "https://server.example/api/Mobile");
    }

    public static void override(Context context) {
        Preferences.print(context, SP_FILENAME);
        Preferences.override(context, SP_FILENAME);
        Preferences.print(context, SP_FILENAME);
    }

}
