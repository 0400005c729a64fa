// Stand-in for the madvertise SDK: every ad request fails with "no ad", so no ad object is ever made.
package de.madvertise.android.sdk;

import android.app.Activity;

public abstract class MadvertiseAd {
    public static void requestNewAd(Activity activity, MadvertiseAdConfig config, MadvertiseAdCallback callback) {
        callback.onError(new Exception("No ad available"));
    }

    public abstract String getClickURL();
    public abstract boolean hasBanner();
    public abstract String getBannerURL();
    public abstract int getWidthDp();
    public abstract int getHeightDp();
    public abstract int getWidth();
    public abstract int getHeight();
}
