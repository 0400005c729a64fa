// Stand-in for the SupersonicAds SDK: the BrandConnect state listener.
package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

public interface OnBrandConnectStateChangedListener {
    void onInitSuccess(BrandConnectParameters parameters);
    void onInitFail(int errorId, String description);
    void onAdFinished(String campaignName, int receivedCredits);
    void noMoreOffers();
}
