// Stand-in for the ChartBoost SDK: the delegate told about interstitials and more-apps pages.
package com.chartboost.sdk;

import android.view.View;

public interface ChartBoostDelegate {
    void didFailToLoadInterstitial();
    void didDismissInterstitial(View view);
    void didCloseInterstitial(View view);
    void didClickInterstitial(View view);
    void didFailToLoadMoreApps();
    void didDismissMoreApps(View view);
    void didCloseMoreApps(View view);
    void didClickMoreApps(View view);
}
