// Stand-in for the AdColony SDK: nothing to configure, no videos.
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
    /**
     * Ignored here; AdColony's configure sets up the app's zones.
     */
    public static void configure(Activity activity, String appVersion, String appId, String zoneId, String zoneId2) {
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
    }

    public static void pause() {
    }

    public static void resume(Activity activity) {
    }
}
