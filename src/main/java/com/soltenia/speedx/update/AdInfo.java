/*
 * Decides, for each of four ad placements, whether an ad should be shown on a given call, using a
 * per-placement counter kept in the default SharedPreferences. CreateAdInfo must run first. It
 * stores the Activity, builds the static AdData array and reloads each saved counter and reset
 * number. It then takes the active flag, start value and frequency from the XML document when one
 * is given, and otherwise from earlier saved settings or built-in fallbacks. GetAd then tests one
 * placement, advances its counter and persists all counters through SaveAdInfo, and all of this
 * state is static and shared by every caller.
 */
package com.soltenia.speedx.update;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norlania.speedx3d.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdInfo
{
	/**
	 * Placement ids double as indices into adDataArray and as the position of the matching
	 * Placement element in the XML document.
	 */
	public static final int SPLASH = 0;
    public static final int PLAYER_DEATH = 1;
    public static final int RETURN_TO_MAIN_MENU = 2;
    public static final int EXIT = 3;
    
    /**
     * Array length, one more than the highest placement id above.
     */
    public static final int NUMBER_OF_AD_PLACE = 4;
    
    /**
     * Slots stay null until CreateAdInfo fills them, so calling GetAd before that throws
     * NullPointerException.
     */
    private static AdData[] adDataArray = new AdData[NUMBER_OF_AD_PLACE];
    /**
     * Used to resolve preference key strings and to reach the default SharedPreferences again in
     * SaveAdInfo.
     */
    private static Activity activity = null;
    
    /**
     * Saved counters are read in every case, and the XML branch clears a counter only when its
     * Reset number rises, so a config change can restart a placement's sequence without clearing
     * it on every launch.
     */
    public static void CreateAdInfo(Activity activity, Document xmlDoc)
    {
    	AdInfo.activity = activity;
    	for(int i = 0; i < NUMBER_OF_AD_PLACE; ++i)
    	{
    		adDataArray[i] = new AdData();
    	}
    	
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		//Get saved data
		adDataArray[SPLASH].currentValue = sharedPreferences.getInt(activity.getString(R.string.key_start_game_ad_current_value), 0);
		// This saved reset number is the one stored by the last XML load, and any new Reset value
		// is compared against it below.
		adDataArray[SPLASH].reset = sharedPreferences.getInt(activity.getString(R.string.key_start_game_ad_reset), 0);
		
		adDataArray[PLAYER_DEATH].currentValue = sharedPreferences.getInt(activity.getString(R.string.key_game_over_ad_current_value), 0);
		adDataArray[PLAYER_DEATH].reset = sharedPreferences.getInt(activity.getString(R.string.key_game_over_ad_reset), 0);
		
		adDataArray[RETURN_TO_MAIN_MENU].currentValue = sharedPreferences.getInt(activity.getString(R.string.key_return_to_main_menu_ad_current_value), 0);
		adDataArray[RETURN_TO_MAIN_MENU].reset = sharedPreferences.getInt(activity.getString(R.string.key_return_to_main_menu_ad_reset), 0);
		
		adDataArray[EXIT].currentValue = sharedPreferences.getInt(activity.getString(R.string.key_exit_ad_current_value), 0);
		adDataArray[EXIT].reset = sharedPreferences.getInt(activity.getString(R.string.key_exit_ad_reset), 0);
		
    	// Each Placement is taken by position, so the XML must list them in id order. A missing
    	// element or child tag gives a NullPointerException and non-numeric text a
    	// NumberFormatException, both thrown before anything is committed.
    	if(xmlDoc != null)
    	{
    		// New Reset values are held apart from adDataArray[i].reset so the saved values stay
    		// available for the comparisons further down.
    		int[] reset = new int[4];
    		
    		//Start Game
    		Element element = (Element) xmlDoc.getElementsByTagName("Placement").item(SPLASH);
            
            //Is active
            adDataArray[SPLASH].isActive = Integer.parseInt(element.getElementsByTagName("Active").item(0).getTextContent());
            
            //Start value
            adDataArray[SPLASH].startValue = Integer.parseInt(element.getElementsByTagName("StartValue").item(0).getTextContent());
            
            //Frequency
            adDataArray[SPLASH].frequency = Integer.parseInt(element.getElementsByTagName("Frequency").item(0).getTextContent());
            
            //Reset
            reset[SPLASH] = Integer.parseInt(element.getElementsByTagName("Reset").item(0).getTextContent());
            
    		
    		//Game Over
    		element = (Element) xmlDoc.getElementsByTagName("Placement").item(PLAYER_DEATH);
            
            //Is active
            adDataArray[PLAYER_DEATH].isActive = Integer.parseInt(element.getElementsByTagName("Active").item(0).getTextContent());
            
            //Start value
            adDataArray[PLAYER_DEATH].startValue = Integer.parseInt(element.getElementsByTagName("StartValue").item(0).getTextContent());
            
            //Frequency
            adDataArray[PLAYER_DEATH].frequency = Integer.parseInt(element.getElementsByTagName("Frequency").item(0).getTextContent());
            
            //Reset
            reset[PLAYER_DEATH] = Integer.parseInt(element.getElementsByTagName("Reset").item(0).getTextContent());
            
    		//Return to main menu
    		element = (Element) xmlDoc.getElementsByTagName("Placement").item(RETURN_TO_MAIN_MENU);
            
            //Is active
            adDataArray[RETURN_TO_MAIN_MENU].isActive = Integer.parseInt(element.getElementsByTagName("Active").item(0).getTextContent());
            
            //Start value
            adDataArray[RETURN_TO_MAIN_MENU].startValue = Integer.parseInt(element.getElementsByTagName("StartValue").item(0).getTextContent());
            
            //Frequency
            adDataArray[RETURN_TO_MAIN_MENU].frequency = Integer.parseInt(element.getElementsByTagName("Frequency").item(0).getTextContent());
            
            //Reset
            reset[RETURN_TO_MAIN_MENU] = Integer.parseInt(element.getElementsByTagName("Reset").item(0).getTextContent());
    		
    		//Exit
            element = (Element) xmlDoc.getElementsByTagName("Placement").item(EXIT);
            
            //Is active
            adDataArray[EXIT].isActive = Integer.parseInt(element.getElementsByTagName("Active").item(0).getTextContent());
            
            //Start value
            adDataArray[EXIT].startValue = Integer.parseInt(element.getElementsByTagName("StartValue").item(0).getTextContent());
            
            //Frequency
            adDataArray[EXIT].frequency = Integer.parseInt(element.getElementsByTagName("Frequency").item(0).getTextContent());
            
            //Reset
            reset[EXIT] = Integer.parseInt(element.getElementsByTagName("Reset").item(0).getTextContent());
    		
    		//Save new data
			editor.putInt(activity.getString(R.string.key_start_game_ad_active), adDataArray[SPLASH].isActive);
			editor.putInt(activity.getString(R.string.key_start_game_ad_start_value), adDataArray[SPLASH].startValue);
			editor.putInt(activity.getString(R.string.key_start_game_ad_frequency), adDataArray[SPLASH].frequency);
			// The new reset number is stored even when it is lower than the saved one, so the next
			// load compares against it.
			editor.putInt(activity.getString(R.string.key_start_game_ad_reset), reset[SPLASH]);
			// Only a strictly larger number restarts the counter: saved 2 and XML 3 sets
			// currentValue to 0, while 2 and 2 keeps the saved count. The zeroed counter reaches
			// preferences only at the next SaveAdInfo call.
			if(reset[SPLASH] > adDataArray[SPLASH].reset)
			{
				adDataArray[SPLASH].currentValue = 0;
			}
			
			editor.putInt(activity.getString(R.string.key_game_over_ad_active), adDataArray[PLAYER_DEATH].isActive);
			editor.putInt(activity.getString(R.string.key_game_over_ad_start_value), adDataArray[PLAYER_DEATH].startValue);
			editor.putInt(activity.getString(R.string.key_game_over_ad_frequency), adDataArray[PLAYER_DEATH].frequency);
			editor.putInt(activity.getString(R.string.key_game_over_ad_reset), reset[PLAYER_DEATH]);
			if(reset[PLAYER_DEATH] > adDataArray[PLAYER_DEATH].reset)
			{
				adDataArray[PLAYER_DEATH].currentValue = 0;
			}
			
			editor.putInt(activity.getString(R.string.key_return_to_main_menu_ad_active), adDataArray[RETURN_TO_MAIN_MENU].isActive);
			editor.putInt(activity.getString(R.string.key_return_to_main_menu_ad_start_value), adDataArray[RETURN_TO_MAIN_MENU].startValue);
			editor.putInt(activity.getString(R.string.key_return_to_main_menu_ad_frequency), adDataArray[RETURN_TO_MAIN_MENU].frequency);
			editor.putInt(activity.getString(R.string.key_return_to_main_menu_ad_reset), reset[RETURN_TO_MAIN_MENU]);
			if(reset[RETURN_TO_MAIN_MENU] > adDataArray[RETURN_TO_MAIN_MENU].reset)
			{
				adDataArray[RETURN_TO_MAIN_MENU].currentValue = 0;
			}
			
			editor.putInt(activity.getString(R.string.key_exit_ad_active), adDataArray[EXIT].isActive);
			editor.putInt(activity.getString(R.string.key_exit_ad_start_value), adDataArray[EXIT].startValue);
			editor.putInt(activity.getString(R.string.key_exit_ad_frequency), adDataArray[EXIT].frequency);
			editor.putInt(activity.getString(R.string.key_exit_ad_reset), reset[EXIT]);
			if(reset[EXIT] > adDataArray[EXIT].reset)
			{
				adDataArray[EXIT].currentValue = 0;
			}
    	}
    	else
    	{
    		// Without XML the last saved settings are used, and the fallbacks apply only when
    		// nothing was saved yet. For example, the splash fallback of start 1 and frequency 1
    		// shows no ad on the first call and an ad on every call after.
    		adDataArray[SPLASH].isActive = sharedPreferences.getInt(activity.getString(R.string.key_start_game_ad_active), 1);
    		adDataArray[SPLASH].startValue = sharedPreferences.getInt(activity.getString(R.string.key_start_game_ad_start_value), 1);
    		adDataArray[SPLASH].frequency = sharedPreferences.getInt(activity.getString(R.string.key_start_game_ad_frequency), 1);
    		
    		adDataArray[PLAYER_DEATH].isActive = sharedPreferences.getInt(activity.getString(R.string.key_game_over_ad_active), 1);
    		// The game-over fallbacks differ: start 0 and frequency 3 show an ad on calls 1, 4, 7
    		// and so on, since counter values 0, 3 and 6 pass the check in GetAd.
    		adDataArray[PLAYER_DEATH].startValue = sharedPreferences.getInt(activity.getString(R.string.key_game_over_ad_start_value), 0);
    		adDataArray[PLAYER_DEATH].frequency = sharedPreferences.getInt(activity.getString(R.string.key_game_over_ad_frequency), 3);
    		
    		adDataArray[RETURN_TO_MAIN_MENU].isActive = sharedPreferences.getInt(activity.getString(R.string.key_return_to_main_menu_ad_active), 1);
    		adDataArray[RETURN_TO_MAIN_MENU].startValue = sharedPreferences.getInt(activity.getString(R.string.key_return_to_main_menu_ad_start_value), 1);
    		adDataArray[RETURN_TO_MAIN_MENU].frequency = sharedPreferences.getInt(activity.getString(R.string.key_return_to_main_menu_ad_frequency), 1);
    		
    		adDataArray[EXIT].isActive = sharedPreferences.getInt(activity.getString(R.string.key_exit_ad_active), 1);
    		adDataArray[EXIT].startValue = sharedPreferences.getInt(activity.getString(R.string.key_exit_ad_start_value), 1);
    		adDataArray[EXIT].frequency = sharedPreferences.getInt(activity.getString(R.string.key_exit_ad_frequency), 1);
    	
    	}
    	
    	// Runs for both branches; in the branch without XML nothing was put into the editor, so
    	// nothing new is written.
    	editor.commit();
    }
    
    /**
     * Writes only the four counters, since settings and reset numbers are persisted by
     * CreateAdInfo. commit writes synchronously, so this blocks the caller until the write
     * finishes.
     */
    public static void SaveAdInfo()
    {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt(activity.getString(R.string.key_start_game_ad_current_value), adDataArray[SPLASH].currentValue);
		editor.putInt(activity.getString(R.string.key_game_over_ad_current_value), adDataArray[PLAYER_DEATH].currentValue);
		editor.putInt(activity.getString(R.string.key_return_to_main_menu_ad_current_value), adDataArray[RETURN_TO_MAIN_MENU].currentValue);
		editor.putInt(activity.getString(R.string.key_exit_ad_current_value), adDataArray[EXIT].currentValue);
		
		editor.commit();
    }
    
    /**
     * Returns whether placement id should show an ad now. id must be one of the four placement
     * constants, and other values throw ArrayIndexOutOfBoundsException. The counter advances on
     * every call, including for inactive placements and for calls below the start value.
     */
    public static boolean GetAd(int id)
    {
    	boolean returnValue = false;
    	// Any nonzero isActive enables the placement. With startValue 2, the first two calls
    	// (counter 0 and 1) never show an ad.
    	if(adDataArray[id].isActive != 0 && adDataArray[id].currentValue >= adDataArray[id].startValue)
    	{
    		Log.i("GetAd", "id: " + id + ", currentValue: " + adDataArray[id].currentValue + ", startValue: " + adDataArray[id].startValue + ", frequency: " + adDataArray[id].frequency);
    		// Ads fall on counter values startValue, startValue + frequency and so on, so start 1
    		// with frequency 2 shows at 1, 3 and 5. A frequency of 0 makes this remainder throw
    		// ArithmeticException.
    		if((adDataArray[id].currentValue - adDataArray[id].startValue)%adDataArray[id].frequency == 0)
        	{
        		returnValue = true;
        	}
    	}
    	// Incremented after the check, so the value tested equals the number of earlier calls for
    	// this placement.
    	++adDataArray[id].currentValue;
    	// Persisting on each call keeps the count across restarts, where CreateAdInfo reads it
    	// back.
    	SaveAdInfo();
    	return returnValue;
    }
    	
}
