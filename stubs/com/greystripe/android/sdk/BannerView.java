// Stand-in for the Greystripe SDK: a banner view that loads no ad and tells its listeners so.
package com.greystripe.android.sdk;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class BannerView extends View {
    private final ArrayList<BannerListener> listeners = new ArrayList<BannerListener>();

    public BannerView(Context context) {
        super(context);
    }

    public void addListener(BannerListener l) {
        listeners.add(l);
    }

    public void removeListener(BannerListener l) {
        listeners.remove(l);
    }

    public void refresh() {
        for (BannerListener l : new ArrayList<BannerListener>(listeners)) l.onFailedToReceiveAd(this);
    }
}
