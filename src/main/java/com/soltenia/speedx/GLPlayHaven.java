/*
 * Wraps the PlayHaven publisher SDK in static state bound to one activity. Initialize stores the
 * activity and credentials and sends an open request on the UI thread. RequestContent sends a
 * content request whose callbacks all go to one shared delegate. That delegate ORs a flag into
 * DelegateState for each callback and, for fetch, failure and dismissal, passes a Message to the
 * handler given to SetHandler. A purchase offered by content is kept and handed to native
 * MakePurchase, and one of the purchaseResult methods reports its outcome later; Initialize must
 * run before any method that touches the activity.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.norlania.speedx3d.R;
import com.playhaven.src.common.PHAPIRequest;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHContent;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.content.PHPurchase;
import com.playhaven.src.publishersdk.content.PHReward;
import com.playhaven.src.publishersdk.metadata.PHNotificationView;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.playhaven.src.publishersdk.purchases.PHPublisherIAPTrackingRequest;

import org.json.JSONObject;

public class GLPlayHaven 
{
	//Activity which will be used for display
	private static Activity         appActivity = null;
	
	//Play haven data
	private static PHNotificationView        mNotifyView = null;
	/**
	 * Purchase offered by the last shouldMakePurchase; it is non-null only until reportPurchase
	 * sends its outcome and clears it.
	 */
	private static PHPurchase				 purchase = null;
	private static PHPublisherOpenRequest    publisherOpenRequest = null;
	private static PHPublisherContentRequest publisherContentrequest = null;
	//handler which is used to notify subscribers about actions
	private static Handler actionHandler = null;
	
	/**
	 * Bitmask of DelegateAction flags for callbacks seen since the last RequestContent, e.g.
	 * willGetContent then didDismissContent leave 0x08 | 0x01 = 0x09.
	 */
	private static int DelegateState = 0;
	
	/**
	 * Placement passed to the latest RequestContent, returned by GetPlacementName.
	 */
	private static String placementName = null;
	
	//Debug info
	private final static String TAG = "Playhaven";
    private final static boolean DEBUG = true;
	
	//Initialization
	public static void Initialize(final Activity app, String token, String secret)
	{ 
		//copy activity object for future use
		appActivity = app;
		
		//Set application credentials
		PHConfig.token = token;
		PHConfig.secret = secret;
		
		// runOnUiThread queues this when called off the UI thread, so publisherOpenRequest may
		// still be null if Destroy or CancelContent run before the queued task.
		appActivity.runOnUiThread(new Runnable() 
		{		    	
		    @Override
		    public void run() 
		    {
		    	publisherOpenRequest = new PHPublisherOpenRequest(appActivity);
				publisherOpenRequest.send(); 
        	}
        });
	}
	
	/**
	 * Cancels and drops both kept requests; the activity, handler and pending purchase stay set.
	 */
	public static void Destroy()
	{
		if(publisherOpenRequest != null)
		{
			publisherOpenRequest.cancel();
			publisherOpenRequest = null;
		}
		
		if(publisherContentrequest != null)
		{
			publisherContentrequest.cancel();
			publisherContentrequest = null;
		}
	}
	
    public static void SetHandler(Handler h)
    {
    	actionHandler = h;
    }
    
	/**
	 * Runs on the caller's thread and replaces any earlier content request reference, so only the
	 * newest one can be cancelled later.
	 */
	public static void RequestContent(String placeName)
	{
		placementName = placeName;
		DelegateState = 0; //Reset delegate state field
		publisherContentrequest = new PHPublisherContentRequest(appActivity, placeName);
		// One shared delegate instance serves all four delegate interfaces of the request.
		publisherContentrequest.setDelegates(phdelegate);
		publisherContentrequest.send();
	}
	
	/**
	 * Cancels both requests but keeps the references, unlike Destroy; a later RequestContent
	 * replaces the content one.
	 */
	public static void CancelContent()
	{
		if(publisherOpenRequest != null)
		{
			publisherOpenRequest.cancel();
		}
		
		if(publisherContentrequest != null)
		{
			publisherContentrequest.cancel();
		}
	}
	
	public static String GetPlacementName()
	{
		return placementName;
	}
	
    /**
     * On the UI thread, builds a notification view for the more_games placement, adds it to the
     * FrameLayout with id root and refreshes it; each call adds one more view.
     */
    public static void UpdateMoreGamesNotification(int itemsCountPosX, int itemsCountPosY)
    {
	   appActivity.runOnUiThread(new Runnable() 
	   {		    	
		@Override
		public void run() 
		{
			PHNotificationView notifyView = new PHNotificationView(appActivity, "more_games");
			FrameLayout rl = (FrameLayout) appActivity.findViewById(R.id.root);
			rl.addView(notifyView);
			int msgBackgroundColor = 0xFFF20AFF;
			notifyView.setBackgroundColor(msgBackgroundColor);
			notifyView.refresh();
		}
	});
    }
	   
    public static void HideMoreGamesNotification()
	{ 	    
    }
	
	/**
	 * The request is not stored, so Destroy and CancelContent cannot cancel it.
	 */
	public static void ReportGameOpen()
	{
		PHPublisherOpenRequest request = new PHPublisherOpenRequest(appActivity);
    	request.send();
	}
	
	
    /**
     * Each flag is a distinct power of two so several can be ORed into DelegateState and tested
     * with &; the same values are sent as Message.what.
     */
    class DelegateAction
    {
    	public final static int DID_DISMISS_CONTENT = 0x01;
    	public final static int DID_FAIL = 0x02;
    	public final static int CONTENT_DID_FAIL = 0x04;
    	public final static int WILL_GET_CONTENT = 0x08;
    	public final static int WILL_DISPLAY_CONTENT = 0x10;
    	public final static int DID_DISPLAY_CONTENT = 0x20;
    	public final static int REQUEST_SUCCEEDED = 0x40;
    	public final static int REQUEST_FAILD = 0x80;
    }
    
    /**
     * Receives the content request callbacks; every one records its flag, and only fetch, failure
     * and dismissal also notify actionHandler.
     */
    private static class PHDelegate implements PHPublisherContentRequest.ContentDelegate,
    										   PHPublisherContentRequest.FailureDelegate,
    										   PHPublisherContentRequest.PurchaseDelegate,
    										   PHPublisherContentRequest.RewardDelegate 
    {
 	
    	@Override
    	public void willGetContent(PHPublisherContentRequest paramPHPublisherContentRequest)
    	{
    		DelegateState |= DelegateAction.WILL_GET_CONTENT;
    		if(actionHandler != null)
    		{
    			Message m = new Message();
    			m.what = DelegateAction.WILL_GET_CONTENT;
    			// handleMessage is called directly rather than sendMessage, so the handler's code
    			// runs at once on the callback's thread instead of being queued on the handler's
    			// looper.
    			actionHandler.handleMessage(m);
    		}
    		
    		if(DEBUG)
    		{
    			Log.i(TAG, "willGetContent()");
    		}    		
    	}
    	
    	@Override
    	public void willDisplayContent(PHPublisherContentRequest paramPHPublisherContentRequest, PHContent paramPHContent)
    	{
    		// Display and request-result callbacks only record their flag and log; subscribers
    		// must poll GetDelageteState to see them.
    		DelegateState |= DelegateAction.WILL_DISPLAY_CONTENT;
    		if(DEBUG)
    		{
    			Log.i(TAG, "willDisplayContent()");
    		}    		
    	}
    	
    	@Override
    	public void didDisplayContent(PHPublisherContentRequest paramPHPublisherContentRequest, PHContent paramPHContent)
    	{
    		DelegateState |= DelegateAction.DID_DISPLAY_CONTENT;
    		if(DEBUG)
    		{
    			Log.i(TAG, "didDisplayContent()");
    		}    		
    	}
    	

    	@Override
    	public void requestSucceeded(PHAPIRequest paramPHAPIRequest, JSONObject paramJSONObject)
    	{
    		DelegateState |= DelegateAction.REQUEST_SUCCEEDED;
    		if(DEBUG)
    		{
    			Log.i(TAG, "requestSucceeded()");
    		}     		    		
    	}
    	
    	@Override
    	public void requestFailed(PHAPIRequest paramPHAPIRequest, Exception paramException)
    	{
    		// Flag 0x80, the highest bit used, so DelegateState stays within 0x00..0xFF.
    		DelegateState |= DelegateAction.REQUEST_FAILD;
    		if(DEBUG)
    		{
    			Log.i(TAG, "requestFailed()");
    		}     
    	}
    	
    	@Override   		
    	public void contentDidFail(PHPublisherContentRequest paramPHPublisherContentRequest, Exception paramException)
    	{    		
    		DelegateState |= DelegateAction.CONTENT_DID_FAIL;
    		if(actionHandler != null)
    		{
    			Message m = new Message();
    			m.what = DelegateAction.CONTENT_DID_FAIL;
    			// Handler sees what = 0x04 here, distinct from DID_FAIL (0x02) sent by didFail.
    			actionHandler.handleMessage(m);
    		}
    		
    		if(DEBUG)
    		{
    			Log.i(TAG, "contentDidFail()");
    		}    		    		
    	}
    	
     	@Override		
    	public void didDismissContent(PHPublisherContentRequest paramPHPublisherContentRequest, PHPublisherContentRequest.PHDismissType dismissType)
    	{    		
    		DelegateState |= DelegateAction.DID_DISMISS_CONTENT;
    		if(actionHandler != null)
    		{
    			Message m = new Message();
    			m.what = DelegateAction.DID_DISMISS_CONTENT;
    			// Dismissal sends what = 0x01.
    			actionHandler.handleMessage(m);
    		}
    		
    		if(DEBUG)
    		{
    			Log.i(TAG, "didDismissContent()");
    		}  	
    	}  		
    	    	
    	@Override
    	public void didFail(PHPublisherContentRequest paramPHPublisherContentRequest, String message)
    	{    		
    		DelegateState |= DelegateAction.DID_FAIL;
    		if(actionHandler != null)
    		{
    			Message m = new Message();
    			m.what = DelegateAction.DID_FAIL;
    			actionHandler.handleMessage(m);
    		}
    		
    		if(DEBUG)
    		{
    			Log.i(TAG, "didDismissContent()");
    		}  
    	}

		@Override
		public void unlockedReward(PHPublisherContentRequest paramPHPublisherContentRequest, PHReward paramPHReward)
		{
			if(DEBUG)
    		{
    			// Only logs; the reward itself is not passed on.
    			Log.i(TAG, "unlockedReward(): " + paramPHPublisherContentRequest);
    		}  			     		    
    	}
		
		@Override
		public void shouldMakePurchase(PHPublisherContentRequest paramPHPublisherContentRequest, PHPurchase paramPHPurchase)
		{
			if(DEBUG)
    		{
    			Log.i(TAG, "shouldMakePurchase(): " + paramPHPublisherContentRequest);
    		} 			
			
			// The stored purchase lets a later purchaseResult call report the outcome; until then
			// a second offer overwrites it.
			purchase = paramPHPurchase;
			MakePurchase(purchase.product);	
		}    	
    };
	
    /**
     * Callers test single events with a mask, e.g. (GetDelageteState() &
     * DelegateAction.DID_DISMISS_CONTENT) != 0.
     */
    public static int GetDelageteState()
    {
    	return DelegateState;
    }
    
    /**
     * Does nothing when no purchase is pending, so repeated result calls after one report are
     * ignored.
     */
    public static void purchaseResultCanceled()
    {   
    	if(purchase != null)
		{  		
    		if(DEBUG)
    		{
    			Log.i(TAG, "purchaseResultCanceled()");
    		}   
    		
    		reportPurchase(PHPurchase.Resolution.Cancel);  
		}
    }
    
    public static void purchaseResultCompleted()
    {   	
    	if(purchase != null)
		{  		
    		if(DEBUG)
    		{
    			Log.i(TAG, "purchaseResultCompleted()");
    		}   
    		reportPurchase(PHPurchase.Resolution.Buy);
		}    	
    }
    
    public static void purchaseResultFailed()
    {    	   	
    	if(purchase != null)
		{  		
    		if(DEBUG)
    		{
    			Log.i(TAG, "purchaseResultFailed()");
    		}   
    		reportPurchase(PHPurchase.Resolution.Error);
		}        	
    }
    
    /**
     * Reports the resolution on the purchase, sends an IAP tracking request with it, then clears
     * it; clearing makes further result calls no-ops until the next shouldMakePurchase.
     */
    private static void reportPurchase(PHPurchase.Resolution reportRes)
    {    	
    	if(purchase != null)
		{  		    		
    		purchase.reportResolution(reportRes, appActivity);
    		PHPublisherIAPTrackingRequest request = new PHPublisherIAPTrackingRequest(appActivity, purchase);
    		request.send();
    		purchase = null;	
		}
    }
    
    /**
     * Implemented in native code; shouldMakePurchase passes it the product id of the offered
     * purchase.
     */
    private static native void MakePurchase(String productID);
    
	//Delegate receiving content request callbacks
	private static PHDelegate phdelegate = new PHDelegate();
};
