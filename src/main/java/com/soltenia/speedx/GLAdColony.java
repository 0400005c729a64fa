package com.soltenia.speedx;

import android.app.Activity;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

/**
 * Static wrapper, so only one activity and one current ad exist per process.
 */
public class GLAdColony
{			
	// properties
	//-------------------------------------
	
	private static Activity appActivity 	                    = null;
	private static AdColonyVideoAd ad                           = null;

	
	// initialize
	//-------------------------------------
	
	public static void Initialize(final Activity context, final String appIdStr, final String zoneId, AdColonyV4VCListener v4vcListener)
	{
		// Kept so Resume can hand the same activity back to the SDK; Resume before Initialize
		// passes null.
		appActivity = context;
		
		// configure AdColony
		AdColony.configure(
				appActivity,              // a reference to the current assigned activity
				"1.0",                  // version of your application
				appIdStr,                 // app id
				zoneId,                 // alphanumeric zone id given to an app's ad zone
				"YOUR_ADCOLONY_ZONE_ID"           // second ad zone id
		);
		
		// add your listener class to access AdColony
		AdColony.addV4VCListener(v4vcListener);
	}
	
	
	// destroy
	//-------------------------------------
    
    public static void Destroy()
    {
    }
	
	
	// pause
	//-------------------------------------
	
	public static void Pause()
	{
		AdColony.pause();
	}
	
	
	// resume
	//-------------------------------------
	
	public static void Resume()
	{
		AdColony.resume(appActivity);
	}
		
	
	// PlayVideoAd
	//-------------------------------------
	
	public static void PlayVideoAd(AdColonyVideoListener videoListener) 
	{
		ad = new AdColonyVideoAd();
		// Every call replaces the previous ad object, so AreAdsAvailable reports on the latest one
		// only.
		ad.offerV4VC(videoListener, true);
	}
	
	public static boolean AreAdsAvailable() 
	{
	    // Creates the ad object if PlayVideoAd has not been called yet, because ad starts as
	    // null.
	    if (ad == null)
	    {
	        ad = new AdColonyVideoAd();
	    }
	    return ad.getV4VCAvailable();
	}

	// GLAdColonyVideoListener
	//-------------------------------------
	
	public static class GLAdColonyVideoListener implements AdColonyVideoListener
	{
		public GLAdColonyVideoListener()
		{
			
		}
		
		@Override
		public void onAdColonyVideoStarted() 
		{  
			Log.i("GLAdColony", "onAdColonyVideoStarted");
		}
			
		@Override
		public void onAdColonyVideoFinished() 
		{  
			Log.i("GLAdColony", "onAdColonyVideoFinished");
		} 
	}
}
