// Stand-in for the Greystripe SDK: the banner listener.
package com.greystripe.android.sdk;

public interface BannerListener {
    void onReceivedAd(BannerView view);
    void onFailedToReceiveAd(BannerView view);
}
