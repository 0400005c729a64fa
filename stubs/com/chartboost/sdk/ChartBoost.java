// Stand-in for the ChartBoost SDK: caches nothing; showing an interstitial reports that none could be loaded.
package com.chartboost.sdk;

import android.app.Activity;

public class ChartBoost {
    private static final ChartBoost shared = new ChartBoost();
    private ChartBoostDelegate delegate;

    public static ChartBoost getSharedChartBoost(Activity activity) {
        return shared;
    }

    public void setAppId(String appId) {
    }

    public void setAppSignature(String signature) {
    }

    public void setDelegate(ChartBoostDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Sends nothing here; ChartBoost's install starts a session with its servers.
     */
    public void install() {
    }

    public boolean hasCachedInterstitial() {
        return false;
    }

    public void cacheInterstitial() {
    }

    public void showInterstitial() {
        if (delegate != null) delegate.didFailToLoadInterstitial();
    }
}
