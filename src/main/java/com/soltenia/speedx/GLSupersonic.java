/*
 * Wraps the Supersonic ads agent singleton in static state. Initialize stores the activity, gets
 * the agent and starts BrandConnect with a listener, which shows BrandConnect ads once
 * initialization reports any available. ShowOfferWall opens the offer wall through the same agent,
 * so it needs Initialize to have run and Destroy not since. Destroy releases the agent and clears
 * both references.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.util.Log;

import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.HashMap;
import java.util.Map;

public class GLSupersonic {

	/**
	 * Public and static so the listener and other classes reach the same agent; null before
	 * Initialize and after Destroy.
	 */
	public static SupersonicAdsPublisherAgent mSupersonicAdsAgent = null;
	private static Activity appActivity = null;
	
	public static void Initialize(final Activity app, String userid, String key)
	{		
		appActivity = app;
		mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance();
		String demoKey = "abcabc123123";
		String demoUser = "YOUR_SUPERSONIC_APP_KEY";
		
		OnBrandConnectStateChangedListener brandConnectDelegate  = new BrandConnectStateChangedListenerExample();
		Map<String, String> params = new HashMap<String, String>();
        params.put("demoCampaigns", "1");
        mSupersonicAdsAgent.initializeBrandConnnect(appActivity,
        										    demoUser, 
        										    demoKey, 
        										    brandConnectDelegate, false, params);    	
	}
	
	public static void Destroy()
	{
		if(mSupersonicAdsAgent != null)
		{
			// release takes the activity, so it must run before appActivity is cleared below.
			mSupersonicAdsAgent.release(appActivity);
			mSupersonicAdsAgent = null;
		}
		
		appActivity = null;
	}

	public static void ShowOfferWall()
	{
		String demoKey = "abcabc123123";
		String demoUser = "YOUR_SUPERSONIC_APP_KEY";
		mSupersonicAdsAgent.showOfferWall(appActivity, demoUser, demoKey, null);
	}
	
	/**
	 * Callbacks arrive from the SDK after initializeBrandConnnect; all of them log, and
	 * onInitSuccess may also show ads.
	 */
	public static class BrandConnectStateChangedListenerExample implements OnBrandConnectStateChangedListener {
	        
	    public void onInitSuccess(BrandConnectParameters campaigns) {
	            
	        Log.i("SupersonicAds", "onInitSuccess"); 
	            
	        // Logs the credit totals reported by the campaigns.
	        Log.i("SupersonicAds", "campaigns.getTotalCredits(): " +
	            campaigns.getTotalCredits());
	        Log.i("SupersonicAds", "campaigns.getFirstAdCredit(): " +
	           campaigns.getFirstAdCredit());
	            
	        // check if the user has available ads. If so, show ads.
	        if (campaigns.getAvailableAds() != 0)
	           mSupersonicAdsAgent.showBrandConnect(appActivity);
	    }
	        
	    public void onInitFail(int errorId, String description) {
	         // The error id and description are not logged, only the callback name.
	         Log.i("SupersonicAds", "onInitFail"); 
	    }
	       
	    /**
	     * Logs the finished campaign and credits received; no credits are stored here.
	     */
	    public void onAdFinished(String campaignName, int receivedCredits) {
	         Log.i("SupersonicAds",
	            "onAdFinished, campaignName: " + campaignName +  
	               ", receivedCredits: " + receivedCredits); 
	    }
	        
	    public void noMoreOffers() {
	         Log.i("SupersonicAds", "noMoreOffers"); 
	    }
	}
}
