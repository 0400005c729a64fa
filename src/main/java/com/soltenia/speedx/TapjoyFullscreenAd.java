/*
 * Keeps one pending full-screen promotion view, built from a Tapjoy featured-app response,
 * together with its redirect link. download bumps a run counter in the default shared preferences
 * and asks Tapjoy for a featured app. The response is handed to the UI thread, where
 * processResponse inflates and fills the layout, stores the view and link under the instance lock,
 * and starts a thread that fetches the icon. Callers check shouldDisplayAd, take the view once
 * with getAdView, and can open the stored link with openAd.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlania.speedx3d.R;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.io.InputStream;
import java.net.URL;

public class TapjoyFullscreenAd {
    
  /**
   * Preference key for a counter that is incremented before every featured-app request.
   */
  private static final String KEY_RUN = "__run_id__";
  
  private View ad;
  private String url;
  
  /**
   * The instance is created when Holder is first loaded, on the first call here.
   */
  public static TapjoyFullscreenAd getInstance() {
    return Holder.INSTANCE;
  }

  public void download(final Activity ctx) {
    
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // A missing key reads as 0, so the first run stores 1.
    int currentRun = prefs.getInt(KEY_RUN, 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(KEY_RUN, currentRun + 1);
    editor.commit();
    
    Log.d("TJAD", "Downloading featured app data");
    TapjoyConnect tjc = TapjoyConnect.getTapjoyConnectInstance();
    tjc.getFeaturedApp(new TapjoyFeaturedAppNotifier() {

      // A failed request is ignored, so no ad becomes pending.
      public void getFeaturedAppResponseFailed(String error) {
      }

      public void getFeaturedAppResponse(final TapjoyFeaturedAppObject featuredAppObject) {
        Log.d("TJAD", "Received feature ad object " + featuredAppObject);
        // The callback may arrive off the UI thread, and views must be inflated and touched on the
        // UI thread.
        ctx.runOnUiThread(new Runnable() {

          public void run() {
            processResponse(ctx, featuredAppObject);
          }});
      }
    });
  }
  
  public synchronized boolean shouldDisplayAd() {
    return ad != null;
  }
  
  public synchronized View getAdView(View.OnClickListener onClickListener) {
    View view = ad;
    ad.setOnClickListener(onClickListener);
    // Clearing the field hands each fetched view out once; shouldDisplayAd is false until the next
    // response.
    ad = null;
    return view;
  }
  
  public synchronized void openAd(Context ctx) {
    // Uses the link from the last processed response; getAdView does not clear it, so this still
    // works after the view is taken.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    ctx.startActivity(i);
  }

  private void processResponse(final Activity ctx, final TapjoyFeaturedAppObject app) {
    Log.d("TJAD", "Creating full screen ad");
    // Inflated without a parent so the caller can attach it wherever it shows the ad.
    final View v = LayoutInflater.from(ctx).inflate(R.layout.tapjoy_featured_fullscreen_ad, null);
    ((TextView)v.findViewById(R.id.app_name)).setText(app.name);
    ((TextView)v.findViewById(R.id.reward)).setText(String.valueOf(app.amount));
    ((TextView)v.findViewById(R.id.reward)).setBackgroundResource(R.drawable.credits_bg);
    ((TextView)v.findViewById(R.id.price)).setText(app.cost);
    ((TextView)v.findViewById(R.id.description)).setText(app.description);
    
    // View and link are set together under the lock that the public methods use, so readers see a
    // matching pair.
    synchronized(this) {
      ad = v;
      url = app.redirectURL;
    }
    
    // The icon download runs on its own thread to keep network reads off the UI thread.
    new Thread() {

      @Override
      public void run() {
        InputStream is = null;
        try {
          URL url = new URL(app.iconURL);
          is = url.openStream();
          // Any failure while fetching or decoding is swallowed, leaving the layout's default
          // icon.
          final Bitmap bm = BitmapFactory.decodeStream(is, null, SpeedxRenderer.FORCEMDPI_OPTS);
          // The decoded bitmap is posted back because the ImageView may only be changed on the UI
          // thread.
          ctx.runOnUiThread(new Runnable() {

            public void run() {
              ((ImageView)v.findViewById(R.id.icon)).setImageBitmap(bm);
            }});
        } catch(final Throwable e) {
        } finally {
          // The stream is closed whether or not decoding succeeded.
          if(is != null) {
            try { is.close(); } catch(final Exception e) {}          
          }
        }
      }
    }.start();
  }
  
  private static class Holder {
    public static final TapjoyFullscreenAd INSTANCE = new TapjoyFullscreenAd(); 
  }
}
