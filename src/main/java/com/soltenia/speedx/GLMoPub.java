/*
 * Drives one MoPub banner view. Initialize takes the view, picks the phone or tablet ad unit from
 * the screen size class, hides the view and builds the fade and slide animations; LoadAd then
 * starts loading with auto-refresh on. The Runnable fields are meant to be posted to the UI
 * thread: the in-runnables show the view and enable refresh, and the out-runnables start an
 * animation carrying the shared hide listener and disable refresh. Initialize must come before
 * LoadAd, which has no null check; after Destroy, the null-checked members do nothing.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.soltenia.speedx.utils.HideAfterAnimation;
import com.mopub.mobileads.MoPubView;

public class GLMoPub
{
	
	private MoPubView mAdView = null;
	
    private Animation.AnimationListener hideListener = null;
	private Animation fadeInAdAnim = null;
	private Animation fadeOutAdAnim = null;
    private Animation slideInAdAnim = null;
    private Animation slideOutAdAnim = null;
    
    
    // initialize
	//-------------------------------------
	
	public void Initialize(Activity context, View adView)
	{
		// The two branches differ only in the ad unit id, and isTablet decides which one is used.
		if(!isTablet(context))
		{
			mAdView = (MoPubView)adView;
			mAdView.setMainActivity(context);
			mAdView.setAdUnitId("YOUR_MOPUB_PHONE_AD_UNIT_ID");
		}
		else
		{
			mAdView = (MoPubView)adView;
	     	mAdView.setMainActivity(context);
			mAdView.setAdUnitId("YOUR_MOPUB_TABLET_AD_UNIT_ID");
		}
		
    	
    	// One listener instance is attached to both out-animations; the out-runnables never change
    	// visibility themselves.
    	hideListener = new HideAfterAnimation(mAdView);
    	
    	// Starting as GONE lets the first FadeInAd or SlideInAd pass its not-visible check.
    	mAdView.setVisibility(View.GONE);
    	
    	fadeInAdAnim = new AlphaAnimation(0.0f, 1.0f);
    	fadeInAdAnim.setDuration(1000);
    	
    	fadeOutAdAnim = new AlphaAnimation(1.0f, 0.0f);
    	fadeOutAdAnim.setDuration(1000);
        fadeOutAdAnim.setAnimationListener(hideListener);
        
        // Moves the view from one full view height below its place (y 1.0 relative to self) up to
        // 0 over 500 ms; slide-out runs the reverse.
        slideInAdAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
        		TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideInAdAnim.setDuration(500);
		
		slideOutAdAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
		        TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		slideOutAdAnim.setDuration(500);
        slideOutAdAnim.setAnimationListener(hideListener); 
        
        mAdView.setOnAdClickedListener(new MoPubView.OnAdClickedListener() 
        {
        	
        	@Override
        	public void OnAdClicked(MoPubView m)
        	{}
        });
        
        mAdView.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View v)
			{
				// nothing
			}
		});
        
	} // <<-- Initialize -- 
	
	
	public void LoadAd()
	{
		mAdView.loadAd();
		mAdView.setAutorefreshEnabled(true);
	}
	
	
	// show
	//-------------------------------------
	
	public void ShowAd()
	{
		// ShowAd and HideAd switch visibility at once and leave auto-refresh as it was, unlike the
		// Runnables.
		if (mAdView != null) 
		{
			mAdView.setVisibility(View.VISIBLE);
		} 
	}
	
	
	// hide
	//-------------------------------------

	public void HideAd()
	{
		if (mAdView != null) 
		{
			mAdView.setVisibility(View.GONE);
		} 
	}
	
	
	// destroy
	//-------------------------------------

	public void Destroy()
	{
		if(mAdView != null)
		{
			mAdView.destroy();
			mAdView = null;
		}
	}
	
	// return MoPubView
	public MoPubView GetView()
	{
	    return mAdView;
	}
	
	private static boolean isTablet(Context context) {
	    // Masking screenLayout keeps only the size bits. LARGE or XLARGE counts as a tablet, while
	    // SMALL and NORMAL count as a phone.
	    return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
	            || (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	// FadeIn/Out Ad_
	//-------------------------------------
	
	public final Runnable FadeInAd = new Runnable() 
	{
		@Override
		public void run() 
		{
			// Skipping an already visible view avoids restarting the fade on a banner that is
			// showing.
			if(mAdView != null && mAdView.getVisibility() != View.VISIBLE)
			{
				mAdView.setVisibility(View.VISIBLE);
				mAdView.startAnimation(fadeInAdAnim);
				mAdView.setAutorefreshEnabled(true);
			}
		}
	};
	
	
	public final Runnable FadeOutAd = new Runnable() 
	{
		@Override
		public void run() 
		{
			if(mAdView != null && mAdView.getVisibility() == View.VISIBLE)
			{
				// The view stays VISIBLE here, so running this again before the listener acts
				// passes the check and restarts the fade.
				mAdView.startAnimation(fadeOutAdAnim);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};
	
	
	// SlideIn/SlideOut Ad_
	//-------------------------------------
	
	public final Runnable SlideInAd = new Runnable() 
	{
		@Override
		public void run() 
		{
			if(mAdView != null && mAdView.getVisibility() != View.VISIBLE)
			{
				mAdView.setVisibility(View.VISIBLE);
				mAdView.startAnimation(slideInAdAnim);
				mAdView.setAutorefreshEnabled(true);
			}
		}
	};
	
	
	public final Runnable SlideOutAd = new Runnable() 
	{
		@Override
		public void run() 
		{
			if(mAdView != null && mAdView.getVisibility() == View.VISIBLE)
			{
				mAdView.startAnimation(slideOutAdAnim);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};
	
	
	/**
	 * Shares its name with the HideAd method, but this version also turns auto-refresh off.
	 */
	public final Runnable HideAd = new Runnable() 
	{
		@Override
		public void run() 
		{
			if(mAdView != null)
			{
				mAdView.setVisibility(View.GONE);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};
};
