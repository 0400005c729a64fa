// Stand-in for the MoPub SDK's banner view: an empty layout that loads no ad and takes no room.
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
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

    /**
     * Ignored here; MoPub's view refreshes its ad on a timer while enabled.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void destroy() {
    }
}
