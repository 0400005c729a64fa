package com.soltenia.speedx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlania.speedx3d.R;

import de.madvertise.android.sdk.MadvertiseAd;
import de.madvertise.android.sdk.MadvertiseAdCallback;
import de.madvertise.android.sdk.MadvertiseAdConfig;

/**
 * Wrapper for loading/clicking Madvertise Fullscreen Ad.
 *
 */
public class MadvertiseFullscreenAd
{

    /** An ad that has been downloaded but not yet shown */
    private MadvertiseAd ad;
    
    /** URL associated to the current ad */
    private String adURL;
    
    /** View for the downloaded add, null if no ad was downloaded, not the same as this.ad, as this includes webView */
    private View adView;

    
    /**
     * Lazily created singleton: the holder class is initialised only on the first call.
     */
    public static MadvertiseFullscreenAd getInstance()
    {
        return Holder.INSTANCE;
    }

    /**
     * Prepares in this activity a Madvertise Fullscreen Ad download.
     * Downloaded ad can be retrieved with shouldDisplayAd and getAdView
     */
    public void download(Activity ctx) {
        Log.d("MadvertiseAD", "Creating full screen ad");
        synchronized (this)
        {
            // Drop any unshown ad, since its banner is not loaded in the new view.
            ad = null;
            adView = LayoutInflater.from(ctx).inflate(R.layout.madvertise_fullscreen_ad, null);
        }
        
        final WebView webView = (WebView) adView.findViewById(R.id.webview);
        final View progress = adView.findViewById(R.id.progress);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        webView.setBackgroundColor(0x00000000);
        webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        
        // Hide the progress indicator once the page is loaded
        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                webView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
            }
        };
        webView.setWebViewClient(client);
        
        MadvertiseAdConfig config = new MadvertiseAdConfig("YOUR_MADVERTISE_SITE_TOKEN", "medium_rectangle");
        
        MadvertiseAd.requestNewAd(ctx, config, new MadvertiseAdCallback()
        {
            // Runs in the ad library's callback; the lock keeps ad and adURL consistent with
            // shouldDisplayAd and getAdView.
            public void onSucceeded(MadvertiseAd ad)
            {
                synchronized (MadvertiseFullscreenAd.this)
                {
                    MadvertiseFullscreenAd.this.ad = ad;
                    MadvertiseFullscreenAd.this.adURL = ad.getClickURL();

                    // A text-only ad still sets ad, but shouldDisplayAd stays false for it.
                    if (ad.hasBanner())
                    {
                        loadAd();
                    }
                }
            }

            public void onError(Throwable throwable)
            {
            }

            public void onIllegalHttpStatusCode(int statusCode, String body)
            {
            }
        });
    }
    
    /**
     * @return true if an ad was downloaded and has not yet been shown
     */
    public synchronized boolean shouldDisplayAd() {
        return null != ad   
                && ad.hasBanner();
    }
    
    /**
     * Retrieve the add view, can only be used if shouldDisplayAd is true.
     * Contrary to other ad views, you still must set the onClickListener when you retrieve this view, since the webView might react first on this click.
     */
    public synchronized View getAdView(final View.OnClickListener onClickListener) {
        final WebView webView = (WebView) adView.findViewById(R.id.webview);

        // The WebView consumes every touch, so a tap is forwarded as a click on ACTION_UP only.
        webView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if (MotionEvent.ACTION_UP == event.getAction()) 
                {
                    onClickListener.onClick(v);
                };
                return true;
            }
        });
        
        adView.setOnClickListener(onClickListener);
        View v = adView;
        // Marks the ad as used, so shouldDisplayAd becomes false until the next download.
        this.ad = null;
        this.adView = null;
        return v;
    }

    /**
     * Open ad in browser.
     * Must only be called if shouldDisplayAd is true.
     */
    public synchronized  void openAd(Context ctx) {
        try
        {
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adURL));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Wraps the banner image in a zero-margin page so it fills the WebView exactly.
     */
    private void loadAd() {
        final String CONTENT = "<html><head><style>* {margin:0;padding:0;}</style></head><body>";
        final StringBuilder content = new StringBuilder();
        content.append(CONTENT)
               .append("<img src=\"" + ad.getBannerURL() + "\" width=\""+ad.getWidthDp()+"\" height=\""+ad.getHeightDp()+"\"/>")
               .append("</html></head>");
        
        final WebView webView = (WebView) adView.findViewById(R.id.webview);
        
        {
            // The WebView gets the ad's pixel size while the img tag uses the dp size.
            final ViewGroup.LayoutParams lp = webView.getLayoutParams();
            lp.width = ad.getWidth();
            lp.height = ad.getHeight();
            webView.setLayoutParams(lp);
        }
        
        webView.loadDataWithBaseURL(null, content.toString(), "text/html", "UTF-8", null);
    }
    
    
    private static class Holder {
        
        public static final MadvertiseFullscreenAd INSTANCE = new MadvertiseFullscreenAd();
        
    }
}
