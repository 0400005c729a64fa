// Stand-in for the SupersonicAds SDK's agent: no campaigns and no offer wall; init reports no more offers.
package com.supersonicads.sdk.android;

import android.app.Activity;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

public class SupersonicAdsPublisherAgent {
    private static final SupersonicAdsPublisherAgent instance = new SupersonicAdsPublisherAgent();

    public static SupersonicAdsPublisherAgent getInstance() {
        return instance;
    }

    public void initializeBrandConnnect(Activity activity, String applicationKey, String userId,
            OnBrandConnectStateChangedListener listener, boolean test, Map<String, String> params) {
        listener.noMoreOffers();
    }

    public void release(Activity activity) {
    }

    public void showOfferWall(Activity activity, String applicationKey, String userId, Map<String, String> params) {
    }

    public void showBrandConnect(Activity activity) {
    }
}
