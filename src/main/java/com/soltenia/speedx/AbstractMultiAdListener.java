/*
 * Adapts the callbacks of three ad SDKs (Greystripe, AdMob and Tapjoy) onto two abstract methods,
 * tagging each outcome with its Provider. A subclass only implements onAdRequestSucceeded and
 * onAdRequestFailed, and a single instance can be registered with all three SDKs.
 */
package com.soltenia.speedx;

import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.tapjoy.TapjoyDisplayAdNotifier;

abstract class AbstractMultiAdListener 
    implements AdListener,BannerListener,TapjoyDisplayAdNotifier {

  abstract public void onAdRequestSucceeded(Provider p,View adView);
  abstract public void onAdRequestFailed(Provider p);  
  
  @Override
  public void onReceivedAd(BannerView adView) {
    onAdRequestSucceeded(Provider.GREYSTRIPE,adView);
  }

  @Override
  public void onFailedToReceiveAd(BannerView adView) {
    onAdRequestFailed(Provider.GREYSTRIPE);
  }

  @Override
  public void onReceiveAd(Ad admobBannerView) {
    // The AdMob callback supplies no view, so implementations receive null for Provider.GOOGLE.
    onAdRequestSucceeded(Provider.GOOGLE,null);
  }

  @Override
  public void onFailedToReceiveAd(Ad admobBannerView,AdRequest.ErrorCode error) {
    onAdRequestFailed(Provider.GOOGLE);
  }

  /**
   * Screen presentation events from AdMob do not count as request outcomes and are ignored.
   */
  @Override
  public void onDismissScreen(Ad admobBannerView) { }

  @Override
  public void onLeaveApplication(Ad admobBannerView) { }

  @Override
  public void onPresentScreen(Ad admobBannerView) { }

  @Override
  public void getDisplayAdResponse(View tapJoyBannerView) {
    onAdRequestSucceeded(Provider.TAPJOY,tapJoyBannerView);    
  }

  @Override
  public void getDisplayAdResponseFailed(String error) {
    onAdRequestFailed(Provider.TAPJOY);           
  }
  
}
