// Stand-in for the PlayHaven SDK: a purchase asked for by content (the stand-in never asks).
package com.playhaven.src.publishersdk.content;

import android.app.Activity;

public class PHPurchase {
    public enum Resolution { Buy, Cancel, Error }

    public String product;

    /**
     * Sends nothing; PlayHaven reports the resolution to its server.
     */
    public void reportResolution(Resolution resolution, Activity activity) {
    }
}
