/*
 * Picks the app store link and app id from the fixed STORE host. With STORE set to the Google
 * host, both methods return the Google values; setting it to AMAZON_STORE would switch both
 * together, compared without regard to case.
 */
package com.pridarix.companion;

import android.net.Uri;

public class Config {

    public static final String AMAZON_APP_ID = "ac-amz";
    public static final String GOOGLE_APP_ID = "ac";

    public static final String GOOGLE_STORE = "play.google.com";
    public static final String AMAZON_STORE = "www.amazon.com";
    public static final String STORE = "play.google.com";

    public static final String GOOGLE_STORE_URL = "https://play.google.com/store/apps/details?id=com.pridarix.companion";
    public static final String AMAZON_STORE_URL = "http://www.amazon.com/gp/mas/dl/android?p=com.pridarix.companion";

    public static Uri getStoreUri() {

        if (STORE.equalsIgnoreCase(AMAZON_STORE)) {
            return Uri.parse(AMAZON_STORE_URL);
        }

        return Uri.parse(GOOGLE_STORE_URL);
    }

    public static String getAppId() {
        if (STORE.equalsIgnoreCase(AMAZON_STORE)) {
            return AMAZON_APP_ID;
        }
        return GOOGLE_APP_ID;
    }
}
