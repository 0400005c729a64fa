package com.soltenia.speedx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.utils.HideAfterAnimation;
import com.norlania.speedx3d.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

/**
 * Splash activity that shows an optional epilepsy warning and the logos, optionally requests a
 * launch ad, then starts GameActivity and finishes itself.
 */
public class Launcher extends Activity implements AdListener
{
    private static final boolean INTERSTITIAL_AD = false;
    

    // booleans determining the startup behaviour of the app
    // in each possible case
    boolean epilepsyWarning = false;
    /**
     * Set once the launch ad has been requested; on a later resume the logo sequence is skipped
     * and the splash simply ends.
     */
    boolean interstitialAdState = false;

    private Handler handler = new Handler();
    private Runnable cb1, cb2, cb3;
    private InterstitialAd interstitialAd;
    /**
     * Never set to true in the shown code, so endSplash always goes straight to startGame.
     */
    private boolean interstitialAdReady = false;
    private Activity activity = null;

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        setContentView(R.layout.launcher);
        
        activity = this;
        
        TapjoyLog.enableLogging(false); 
        TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(), "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The warning shows on first launch only: the default is true, and the stored value is
        // cleared to false right after it is read.
        epilepsyWarning = prefs.getBoolean(getString(R.string.key_epilepsy_warning), true);
        SharedPreferences.Editor sedit = prefs.edit();
        sedit.putBoolean(getString(R.string.key_epilepsy_warning), false);
        sedit.commit();

        // Init storage right away
        Storage.init(getApplicationContext());


        // Every listed message code ends the splash the same way, after the 2 second delay in
        // dissmisSplash.
        Handler chartboostHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case GLChartBoost.DelegateAction.DID_CLOSE_MORE_APPS:
                    case GLChartBoost.DelegateAction.DID_FAIL_TO_LOAD_MORE_APPS:
                    case GLChartBoost.DelegateAction.DID_CLOSE_INTERSTITIAL:
                    case GLChartBoost.DelegateAction.DID_FAIL_TO_LOAD_INTERSTITIAL:
                    case GLChartBoost.DelegateAction.DID_CLICK_INTERSTITIAL:
                        dissmisSplash();
                    break;
                }
            }
        };            
        GLChartBoost.SetHandler(chartboostHandler);            
            
        Handler playhavenHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                
                    case GLPlayHaven.DelegateAction.DID_DISMISS_CONTENT:
                        // Only reacts to the "launch" placement requested in onResume; other
                        // placements are ignored.
                        if (GLPlayHaven.GetPlacementName().compareTo("launch") == 0) {
                            // Bit 0x20 of the delegate state blocks the fallback to ChartBoost
                            // more-apps.
                            if(( GLPlayHaven.GetDelageteState() & GLPlayHaven.DelegateAction.DID_DISPLAY_CONTENT ) == 0) {
                                GLChartBoost.Initialize(activity);
                                GLChartBoost.ShowMoreApps();
                                dissmisSplash();
                            }
                        }                
                    break;
                    case GLPlayHaven.DelegateAction.CONTENT_DID_FAIL:
                        if (GLPlayHaven.GetPlacementName().compareTo("launch") == 0) {
                            GLChartBoost.Initialize(activity);
                            GLChartBoost.ShowMoreApps();
                            dissmisSplash();
                        }
                    break;                
                    case GLPlayHaven.DelegateAction.WILL_GET_CONTENT:
                        // Gives the content 5 seconds; if by then no state bit other than 8 is
                        // set, the request is cancelled so the splash cannot hang.
                        handler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                Log.i( "Playhaven","Playhaven state:" + GLPlayHaven.GetDelageteState());
                                if((GLPlayHaven.GetDelageteState() & ~GLPlayHaven.DelegateAction.WILL_GET_CONTENT)==0) {
                                    Log.i( "Playhaven","Cancel Playhaven add");
                                    GLPlayHaven.CancelContent();
                                    dissmisSplash();
                                }
                            }},5000);
                
                    break;
                }
            }
        };               
        
        
        GLPlayHaven.SetHandler(playhavenHandler);        
        GLPlayHaven.Initialize(activity, "YOUR_PLAYHAVEN_TOKEN", "YOUR_PLAYHAVEN_SECRET");
        

    }

    /**
     * Handles the back press event, that is the user has pressed the back button
     * while in the launcher activity. We need to remove all starting callbacks
     */
    @Override
    public void onBackPressed()
    {
        // cb3 is removed as well, so no pending endSplash from the ad path or the final delay
        // can run.
        handler.removeCallbacks(cb1);
        handler.removeCallbacks(cb2);
        handler.removeCallbacks(cb3);
        super.onBackPressed();
    }

    /**
     * Handles the activitys pause event. We need to remove all the callbacks
     * and delayed executables as they could lead to crashes otherwise views 
     * could be accessed when the activity is dying.
     */
    @Override
    public void onPause()
    {
        // Removing callbacks that were never posted, including null ones, is a no-op, so this is
        // harmless before onResume has run.
        handler.removeCallbacks(cb1);
        handler.removeCallbacks(cb2);
        handler.removeCallbacks(cb3);
        super.onPause();
    }
    

    
    /**
     * Handles the activities resume event. If the epilepsy warning should
     * be shown, it is displayed first and followed by the logos; otherwise
     * the logos are shown right away. After the logos, PlayHaven content is
     * requested when ads are enabled, otherwise the splash ends.
     * If the content has already been requested, the splash ends after
     * a short delay.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        final View logo1 = findViewById(R.id.logo1);
        final View logo2 = findViewById(R.id.logo2);
        final View warning = findViewById(R.id.epilepsy_warning);

        
        // Ad is not being shown, continue as normal
        if (!interstitialAdState)
        {
            if (epilepsyWarning) // Epilepsy warning is activated, show warning
            {
                logo1.setVisibility(View.INVISIBLE);
                logo2.setVisibility(View.INVISIBLE);
                
                final AlphaAnimation out1 = createOutAnim(warning);
                final AlphaAnimation in = new AlphaAnimation(0, 1);
                in.setDuration(400);
                
                // Scheduling actions to be done when animation ends
    
                handler.postDelayed(cb1 = new Runnable() {
                    public void run()
                    {
                        warning.startAnimation(out1); // Setting up animatins to be played
                        logo1.setVisibility(View.VISIBLE);
                        logo1.startAnimation(in);
                    }
                }, 3000);
                handler.postDelayed(cb2 = new Runnable() {
                    public void run()
                    {
                        logo1.setVisibility(View.INVISIBLE);
                        logo2.setVisibility(View.VISIBLE);
                        
                        if( Storage.areAdsEnabled() ) {
                            GLPlayHaven.ReportGameOpen();
                            GLPlayHaven.RequestContent("launch");
                            interstitialAdState = true;  
                        } else {
                            // Without ads logo2 stays up 2 s more, so the no-warning splash lasts
                            // 5 s and the warning splash 8 s.
                            handler.postDelayed(cb3 = new Runnable() {
                                public void run()
                                {
                                    endSplash();
                                }
                            }, 2000);                                
                        }    
                        
                    }
                }, 6000);
            }
            else
            {

                warning.setVisibility(View.INVISIBLE);
                
                final AlphaAnimation in = new AlphaAnimation(0, 1);
                in.setDuration(400);
                
                logo2.setVisibility(View.INVISIBLE);
                
                // No-warning path: logo1 for 3 s, then logo2 as above.
                handler.postDelayed(cb1 = new Runnable() {
                    public void run()
                    {
                        logo1.setVisibility(View.INVISIBLE);
                        logo2.setVisibility(View.VISIBLE);
                        
                        if( Storage.areAdsEnabled() ) {
                            GLPlayHaven.ReportGameOpen();
                            GLPlayHaven.RequestContent("launch");
                            interstitialAdState = true;  
                        } else {
                            handler.postDelayed(cb2 = new Runnable() {
                                public void run()
                                {
                                    endSplash();
                                }
                            }, 2000);                                
                        }    
                        
                    }
                }, 3000);
            }
        }
        else
        {
            handler.removeCallbacks(cb3);
            handler.postDelayed(cb3 = new Runnable() {
                public void run()
                {
                    endSplash();
                }
            }, 2000);
        }
    }

    /**
     * Closing the interstitial continues into the game.
     */
    @Override
    public void onDismissScreen(Ad ad) {
        startGame();
    }    
    
    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {}

    @Override
    public void onLeaveApplication(Ad ad) {}

    @Override
    public void onPresentScreen(Ad ad) {}

    
    @Override
    public void onReceiveAd(Ad ad)
    {
        // Clears readiness even when an ad arrives, so interstitialAd.show() in endSplash is never
        // reached by the shown code.
        interstitialAdReady = false;
    }
    
    /**
     * Shared 2 second delay before leaving the splash; a later call replaces an earlier post.
     */
    private void dissmisSplash() {
        handler.removeCallbacks(cb3);
        handler.postDelayed(cb3 = new Runnable() {
            public void run()
            {
                endSplash();
            }
        }, 2000);            
    }
    
    private void endSplash()
    {
        if (interstitialAdReady) {
            interstitialAd.show(); 
        }
        else {
            startGame();
        }
    }
    
    private void startGame()
    {
        Intent i = new Intent(this,  GameActivity.class);
        startActivity(i);
        // finish() removes the launcher so back from the game does not return to the splash.
        finish();
    }
    
    /**
     * Creates an AlphaAnimation that is used to fade the warning
     * out. The duration is 400 milliseconds.
     * @param target View on which the animation will be performed
     * @return AlphaAnimation
     */
    private AlphaAnimation createOutAnim(View target)
    {
        final AlphaAnimation out = new AlphaAnimation(1, 0);
        out.setDuration(400);
        out.setAnimationListener(new HideAfterAnimation(target, View.INVISIBLE));
        
        return out;
    }
    
}
