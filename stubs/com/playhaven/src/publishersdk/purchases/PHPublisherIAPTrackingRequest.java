// Stand-in for the PlayHaven SDK's purchase tracking: sends nothing.
package com.playhaven.src.publishersdk.purchases;

import android.app.Activity;

import com.playhaven.src.publishersdk.content.PHPurchase;

public class PHPublisherIAPTrackingRequest {
    public PHPublisherIAPTrackingRequest(Activity activity, PHPurchase purchase) {
    }

    public void send() {
    }
}
