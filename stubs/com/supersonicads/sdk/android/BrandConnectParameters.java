// Stand-in for the SupersonicAds SDK: the campaigns an init reports (the stand-in never has any).
package com.supersonicads.sdk.android;

public interface BrandConnectParameters {
    int getTotalCredits();
    int getFirstAdCredit();
    int getAvailableAds();
}
