/*
 * Rotates one bottom-centered banner slot among Google, Greystripe and Tapjoy ad views inside the
 * given FrameLayout. requestAd posts to the handler, which builds an ordered provider list and
 * hands it to an AdRequest that tries each provider in turn. The first success cancels that
 * request and posts back to the handler, which hides every banner and shows the winner. All view
 * changes run on the handler, which is bound to the thread that built this object.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.greystripe.android.sdk.BannerView;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Random;

public class BannerWhirl {
    private static final int MSG_REQUEST = 1;
    private static final int MSG_REQUEST_SUCCEEDED = 2;
    private static final int ID_TAPJOY_BANNER = 1;
    
    /**
     * Order used when AdService returns no banner config: Google, then Tapjoy. Greystripe is never
     * tried on this path.
     */
    private static final Provider[] DEFAULT_BANNER_CONFIG = new Provider[] {
        Provider.GOOGLE, Provider.TAPJOY
    };
    
    private Activity activity;
    private FrameLayout container;
    private AdView google;
    private BannerView greystripe;
    
    private AdRequest request;

    public BannerWhirl(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        
        // Runs last because setupBanners reads both activity and container.
        setupBanners();
    }
    
    public void requestAd() {
        handler.sendEmptyMessage(MSG_REQUEST);
    }
    
    /**
     * Canceling first detaches the listeners, so late results after disposal are ignored. Only the
     * Google view is destroyed.
     */
    public void dispose() {
        if (null != request) request.cancel();
        google.destroy();
    }
    
    private void doRequest() {
        // The old request is marked canceled and loses its listeners, so its late results cannot
        // replace the ad this new request shows.
        if (null != request) request.cancel();

        ArrayList<Provider> providers = new ArrayList<Provider>();
        
        BannerProvider[] config = AdService.getInstance().getBannerConfig();
        if (null != config) {
            /* Pick the first provider by its fill percentage, the rest follow in config order. */
            int j = random.nextInt(100);
            // The picked entry is nulled out below, so work on a copy and leave AdService's array
            // unchanged.
            config = config.clone();
            
            // Example: fills 30, 50, 20 and j = 45. 45 is not under 30, so j becomes 15. 15 < 50
            // picks the second provider, giving the order second, first, third. If the fills sum
            // to less than 100 and j lands past them, nothing is promoted and config order stays.
            for (int i = 0; i < config.length; i++)
                if (j < config[i].fill) {
                    providers.add(config[i].provider);
                    config[i] = null;
                    break;
                } else j -= config[i].fill;
            
            for (BannerProvider p : config)
                if (null != p)
                    providers.add(p.provider);
        } else /* Using default banner config. */
            for (Provider p : DEFAULT_BANNER_CONFIG)
                providers.add(p);
        
        request = new AdRequest(providers);
        // Both views now report to the new request. Tapjoy gets it as a callback only when its
        // turn comes in requestNextAdType.
        google.setAdListener(request);
        greystripe.addListener(request);
        request.requestNextAdType();
    }
    
    private void setupBanners() {
        DisplayMetrics metrics = new DisplayMetrics();
        
        int screenSize = activity.getResources().getConfiguration().screenLayout & 
                Configuration.SCREENLAYOUT_SIZE_MASK;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // The Google ad size follows the screen-size bucket: leaderboard on xlarge, IAB banner on
        // large, the standard banner otherwise.
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            google = new AdView(activity, AdSize.IAB_LEADERBOARD, "YOUR_ADMOB_PUBLISHER_ID");
        else if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            google = new AdView(activity, AdSize.IAB_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        else /* For normal and small screen devices. */
            google = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        
        container.addView(google, new LayoutParams(LayoutParams.WRAP_CONTENT, 
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        google.setFocusableInTouchMode(true);
        google.setClickable(true);
        
        greystripe = new BannerView(activity);
        // Fixed 320x50 size scaled by scaledDensity, e.g. 640x100 pixels at density 2.
        container.addView(greystripe, new LayoutParams((int) (320 * metrics.scaledDensity), 
                (int) (50 * metrics.scaledDensity), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    /** Hide all banners. */
    private void hideAll() {
        google.setVisibility(View.GONE);
        greystripe.setVisibility(View.GONE);
        
        // The Tapjoy view is removed, not hidden, because each success adds a fresh view under
        // this id.
        View tapjoy = container.findViewById(ID_TAPJOY_BANNER);
        if (null != tapjoy) container.removeView(tapjoy);
    }
    
    private void showAd(Provider type, View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        switch (type) {
        case GOOGLE:
            google.setVisibility(View.VISIBLE);
            break;
            
        case GREYSTRIPE:
            greystripe.setVisibility(View.VISIBLE);
            break;
            
        case TAPJOY:
            // A null Tapjoy view leaves the slot empty, since hideAll has already run.
            if (null != view) {
                view.setId(ID_TAPJOY_BANNER);
                container.addView(view, new LayoutParams((int) (320 * metrics.scaledDensity), 
                        (int) (50 * metrics.scaledDensity), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
                view.setVisibility(View.VISIBLE);
            }
            
            break;
        }
    }
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REQUEST:
                doRequest();
                break;
                
            case MSG_REQUEST_SUCCEEDED:
                hideAll();
                // arg1 carries the Provider ordinal, which is turned back into a Provider through
                // values().
                showAd(Provider.values()[msg.arg1], (View) msg.obj);
                break;
            }
        }
    };
    
    private Random random = new Random();
    
    private class AdRequest extends AbstractMultiAdListener {
        private boolean canceled;
        private ArrayList<Provider> providers;
        
        public AdRequest(ArrayList<Provider> providers) {
            this.providers = providers;
        }

        @Override
        public void onAdRequestSucceeded(Provider provider, View view) {
            synchronized (this) {
                if (canceled) return;
            }

            // Canceling before posting makes any later callback on this request return at the
            // check above.
            cancel();
            
            Message msg = handler.obtainMessage(MSG_REQUEST_SUCCEEDED, provider.ordinal(), -1, view);
            handler.sendMessage(msg);
        }
        
        @Override
        public void onAdRequestFailed(Provider provider) {
            synchronized (this) {
                // The lock keeps this check from interleaving with cancel, so a canceled request
                // never starts another provider.
                if (!canceled) requestNextAdType();
            }
        }
        
        public void cancel() {
            synchronized (this) {
                canceled = true;
                
                // Clears the Google listener outright and removes only this request from
                // Greystripe.
                google.setAdListener(null);
                greystripe.removeListener(this);
            }
        }
        
        public void requestNextAdType() {
            // Each call consumes the head of the list. An empty list means every provider failed,
            // so the request cancels itself and whatever ad was showing stays.
            if (!providers.isEmpty()) {
                switch (providers.remove(0)) {
                case GOOGLE:
                    google.loadAd(new com.google.ads.AdRequest());
                    break;
                
                case GREYSTRIPE:
                    greystripe.refresh();
                    break;
                    
                case TAPJOY:
                    // This request is passed as the callback, so Tapjoy's result reaches
                    // onAdRequestSucceeded or onAdRequestFailed like the others.
                    TapjoyConnect.getTapjoyConnectInstance().getDisplayAd(this);
                    break;
                }
            } else cancel();
        }
    }
}
