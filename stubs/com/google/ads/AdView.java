// Stand-in for the old AdMob SDK (com.google.ads): a banner view that loads no ad and reports no fill.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View implements Ad {
    private AdListener listener;

    /**
     * Ignores size and publisherId, which AdMob's view requests ads with.
     */
    public AdView(Activity activity, AdSize size, String publisherId) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener l = listener;
        if (l != null) l.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
    }

    public void destroy() {
    }
}
