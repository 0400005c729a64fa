/*
 * Wraps the ChartBoost shared instance in static methods so interstitials can be cached, queried
 * and shown from anywhere. Initialize stores the activity, sets the app id, signature and delegate
 * on the instance, installs it, then replays any cache request that came too early. Cache and show
 * requests run on the activity's UI thread. Delegate callbacks log and, when a handler was set
 * through SetHandler, pass that handler a Message whose what field holds one DelegateAction code.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

/**
 * Static wrapper; show and query calls depend on Initialize having set appActivity first.
 */
public class GLChartBoost
{		
	// constants
	//-------------------------------------
	
	private static final String TAG = "Chartboost";
	
	
	// properties
	//-------------------------------------
	
    private static ChartBoost chartboost 				 		= null;
	/**
	 * Optional receiver of delegate events; while it is null, the callbacks only log.
	 */
	private static Handler actionHandler 					    = null;
	private static Activity appActivity 	                    = null;
	private static boolean isInitialized						= false;
	/**
	 * Set when cacheInterstitial runs before Initialize. Initialize clears it and performs the
	 * cache once, and Destroy drops a pending request.
	 */
	private static boolean cacheInterstitialAfterInitialize     = false;
	public  static boolean hasCashedInterstitial                = false;
	
	
	// initialize
	//-------------------------------------
	
	
	public static void Initialize(final Activity context)
	{
		appActivity	= context;
		chartboost = ChartBoost.getSharedChartBoost(appActivity); 
		String id = "YOUR_CHARTBOOST_APP_ID";
		String signature = "YOUR_CHARTBOOST_APP_SIGNATURE";
		chartboost.setAppId(id);
		chartboost.setAppSignature(signature);
		chartboost.setDelegate(chartBoostDelegate);
		chartboost.install();
		
		// This must be set before the deferred request is replayed; otherwise cacheInterstitial
		// would set the flag again and return without caching.
		isInitialized = true;
		
		if(cacheInterstitialAfterInitialize)
		{
			cacheInterstitialAfterInitialize = false;
			cacheInterstitial();
		}
	}
	
	
	// set handler
	//-------------------------------------
	
	public static void SetHandler(Handler handler)
	{
		actionHandler = handler;
	}
	
	
	// destroy
	//-------------------------------------
    
    public static void Destroy()
    {
    	cacheInterstitialAfterInitialize = false;
    }
	
	
	// start
	//-------------------------------------
	
	public static void Start()
	{
	}
	
	
	// stop
	//-------------------------------------
	
	public static void Stop()
	{
	}

	
	public static boolean hasCachedInterstitial() 
	{
		// Asks the shared instance each time rather than reading the chartboost field; the result
		// is only logged and returned.
		boolean result = ChartBoost.getSharedChartBoost(appActivity).hasCachedInterstitial();
		
		Log.d(TAG, "hasCachedInterstitial(): "+result);
		
		return result;
	}

	public static void cacheInterstitial()
	{
		// Before initialization there is no activity to post to, so the request is deferred
		// here; otherwise it is posted to the UI thread.
		if(!isInitialized)
		{
			cacheInterstitialAfterInitialize = true;
			return;
		}
		appActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				if(isInitialized)
				{
					Log.d(TAG, "cacheInterstitial()");
					ChartBoost.getSharedChartBoost(appActivity).cacheInterstitial();
				}
				else
				{
					//delay cache until init chartboost will finished with success
					cacheInterstitialAfterInitialize = true;
				}
			}
		});
	}
	
	// show
	//-------------------------------------
	
	public static void ShowMoreApps()
	{
		// Although named for more apps, this shows an interstitial. The cache check only logs, the
		// show call runs whatever its result, and a new cache request is queued afterwards.
		appActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				hasCachedInterstitial();
			    Log.d(TAG, "requestAd()");

			    ChartBoost.getSharedChartBoost(appActivity).showInterstitial();
			    
			    // isInitialized is already true here, so this posts another runnable that runs
			    // after this one finishes, fetching the next interstitial once the current one is
			    // shown.
			    GLChartBoost.cacheInterstitial();
			}
		});
	}
	
	// ChartBoostDelegate
	//-------------------------------------
	
	private static ChartBoostDelegate chartBoostDelegate = new ChartBoostDelegate() 
	{
		@Override
		public void didFailToLoadInterstitial() 
		{
			Log.i(TAG, "INTERSTITIAL REQUEST FAILED");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_FAIL_TO_LOAD_INTERSTITIAL;
				// handleMessage is invoked directly instead of queuing the message, so the handler
				// code runs synchronously on whatever thread the SDK uses for this delegate.
				actionHandler.handleMessage(msg);
			}
		}

		@Override
		public void didDismissInterstitial(View interstitialView) 
		{
			// Re-caches through the field, skipping cacheInterstitial's initialization check and
			// UI-thread posting. Dismissals are not reported to the handler.
			chartboost.cacheInterstitial();
			Log.i(TAG, "INTERSTITIAL DISMISSED");
		}

		@Override
		public void didCloseInterstitial(View interstitialView) 
		{
			Log.i(TAG, "INSTERSTITIAL CLOSED");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_CLOSE_INTERSTITIAL;
				actionHandler.handleMessage(msg);
			}
		}

		@Override
		public void didClickInterstitial(View interstitialView) 
		{
			Log.i(TAG, "DID CLICK INTERSTITIAL");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_CLICK_INTERSTITIAL;
				actionHandler.handleMessage(msg);
			}
		}

		@Override
		public void didFailToLoadMoreApps() 
		{
			Log.i(TAG, "MORE APPS REQUEST FAILED");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_FAIL_TO_LOAD_MORE_APPS;
				actionHandler.handleMessage(msg);
			}
		}

		@Override
		public void didDismissMoreApps(View moreAppsView)
		{
			Log.i(TAG, "MORE APPS DISMISSED");
		}

		@Override
		public void didCloseMoreApps(View moreAppsView) 
		{
			Log.i(TAG, "MORE APPS CLOSED");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_CLOSE_MORE_APPS;
				actionHandler.handleMessage(msg);
			}
		}

		@Override
		public void didClickMoreApps(View moreAppsView)
		{
			Log.i(TAG, "MORE APPS CLICKED");
			if(actionHandler != null)
			{
				Message msg 	= new Message();
				msg.what 		= GLChartBoost.DelegateAction.DID_CLICK_MORE_APS;
				actionHandler.handleMessage(msg);
			}
		}
	};
	
	
	// DelegateAction
	//-------------------------------------
	
	class DelegateAction
	{
		/**
		 * Each code is a distinct power of two, from 1 to 32, but every message carries exactly
		 * one of them as msg.what.
		 */
		public static final int DID_CLOSE_MORE_APPS 			= 1;
		public static final int DID_FAIL_TO_LOAD_MORE_APPS 		= 2;
		public static final int DID_CLICK_MORE_APS 				= 4;
		public static final int DID_CLOSE_INTERSTITIAL 			= 8;
		public static final int DID_FAIL_TO_LOAD_INTERSTITIAL 	= 16;
		public static final int DID_CLICK_INTERSTITIAL 			= 32;
	};
};
