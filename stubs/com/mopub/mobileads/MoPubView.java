// Stand-in for the MoPub SDK's banner view: an empty View that loads no ad.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View {
    public interface OnAdClickedListener {
        void OnAdClicked(MoPubView view);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMainActivity(Activity activity) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setOnAdClickedListener(OnAdClickedListener listener) {
    }

    public void loadAd() {
    }

    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void destroy() {
    }
}
