/*
 * Keeps a player's credit account as three counters whose balance is credits plus tapCredits minus
 * spentCredits. Each local change clones the old state, saves this object through Storage under
 * KEY_POUCH and then tells registered listeners, which are transient and so left out of
 * serialization. Points earned through TapjoyConnect are read by update, spent on the server and
 * added to tapCredits in the spend callback. sync merges another pouch by taking the larger of
 * each counter.
 */
package com.soltenia.speedx.gamedata;

import android.util.Log;

import com.soltenia.speedx.GameActivity;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Pouch implements Serializable, Cloneable{

	private static final String TAG = "Pouch";
    private static final long serialVersionUID = 1L;
	static final String KEY_POUCH = "__install__info__";

	public static interface UpdateListener {
		void onUpdate(Pouch oldPouch, Pouch newPouch);
		void onSync(Pouch pouch);
	}
	
	public Pouch() {
	}
	
	/**
	 * All three keys must be present as ints; a missing or non-int value surfaces as a
	 * RuntimeException wrapping the JSONException.
	 */
	public Pouch(JSONObject json) {
		try {
			credits = json.getInt("credits");
			tapCredits = json.getInt("tapCredits");
			spentCredits = json.getInt("spentCredits");
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private transient ArrayList<UpdateListener> listeners;
	
    private int credits;
    private int tapCredits;
    private int spentCredits;

   
    public void spendTapjoyCredits(final int totalCredits)
    {
    	TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(totalCredits, new TapjoySpendPointsNotifier()
			{

				public void getSpendPointsResponse(final String currencyName, final int pointTotal) 
				{
	                Log.i(TAG, ">> spend " + totalCredits + " pouch credits " + currencyName);

					// totalCredits, the amount asked for, is what gets added; pointTotal from the
					// response is not used.
					if(totalCredits > 0)
					{
						((GameActivity)GameActivity.activity).showGooglePlayConnectionMessage("credits tapjoy", totalCredits);
					}
					
					tapCredits += totalCredits;
				}

				public void getSpendPointsResponseFailed(final String error) {
					Log.e(TAG, ">> " + error);
				}

			
			});  
    	
		
    }

   
    public int getBalance() {
      // Example: credits 10, tapCredits 4, spentCredits 5 gives a balance of 9.
      return (credits + tapCredits) - spentCredits;
    }


    public void addCredits(int count, final String msg) {
    	if (msg != null && count > 0)
    	{
    		((GameActivity)GameActivity.activity).showGooglePlayConnectionMessage(msg, count);
    	}
		// The clone is taken before the change so listeners receive both the old and the new
		// state.
		final Pouch old = clone();
	    credits += count;
	    save();
	    notifyUpdate(old);
    }   
    
    public void spendCredits(int count) {
    	// Spending more than the balance throws; spending exactly the balance leaves it at zero.
    	if(count> getBalance())
    	{
    		throw new IllegalArgumentException("Amount to spend is bigger than current balance! (" + count + " > " + getBalance() + ") -> " + credits + " + " + tapCredits + " - " + spentCredits);
    	}
		
		final Pouch old = clone();
	    spentCredits += count;
	    save();
	    notifyUpdate(old);
    }
    
    public void update() {

        Log.d(TAG, "Requesting update from tapjoy");
    	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
			
			public void getUpdatePointsFailed(String error) {
				Log.e(TAG, ">> " + error);
			};

			
			public void getUpdatePoints(String currencyName, int pointTotal) {					
				
				// The clone is taken before the spend request; tapCredits only grows later, when
				// the spend callback runs.
				final Pouch old = Pouch.this.clone();
				spendTapjoyCredits(pointTotal);  
				save();
		        notifyUpdate(old);
		        Log.d(TAG, "Update from tapjoy: " + pointTotal + "(curent = " + tapCredits + ")");
		    }
			});
    }
  
    public void sync(Pouch newPouch) {
        Log.d(TAG, "Syncing " + this + " / " +  newPouch);
    	// Merges only when the other pouch has the higher balance, taking the larger of each
    	// counter. Example: this 10/0/5 (balance 5) and new 8/4/0 (balance 12) merge to 10/4/5,
    	// balance 9.
    	if(getBalance() < newPouch.getBalance()) {
    		credits = Math.max(newPouch.credits, credits);
    		tapCredits = Math.max(newPouch.tapCredits, tapCredits);
    		spentCredits = Math.max(newPouch.spentCredits, spentCredits);
    		save();
    		notifySync();
    	}
    }
    
    /**  Attention: This can lead to illegal state if sync from server will try to increase values */
    public void clear() {
    	credits = 0;
    	tapCredits = 0;
    	spentCredits = 0;
    }
    
    public void addUpdateListener(UpdateListener l) {
    	// Locks on this, the same monitor notifyUpdate and notifySync use when copying the list.
    	synchronized (this) {
        	if (listeners == null)
        		listeners = new ArrayList<Pouch.UpdateListener>();
			listeners.add(l);
		}
    }
    
    public boolean hasListeners() {
    	synchronized (this) {
			return listeners != null && !listeners.isEmpty();
		}
    }
    
    public void removeAllListeners() {
    	synchronized(this) {
    		synchronized(this) {
    			if(listeners == null || listeners.isEmpty())
    				return;
    			listeners.clear();
    		}
    	}
    }

    public JSONObject toJSON() {
    	JSONObject json = new JSONObject();
		try {
			json.put("credits", credits); 
			json.put("tapCredits", tapCredits);
			json.put("spentCredits", spentCredits);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
    	return json;
    }
    
    public Pouch clone() {
    	try {
			// Object.clone copies fields shallowly, so the copy shares this pouch's listeners
			// list.
			return (Pouch) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException();
		}
    }
    
    public String toString() {
    	return super.toString() + " [credits: " + credits + ", tapCredits: " + tapCredits + ", spentCredits: " + spentCredits + "] balance = " + getBalance();
    }
    
    private void save() {
        Log.d(TAG, "Saving pouch " + toString());
    	Storage.save(KEY_POUCH, this);
    }

    private void notifyUpdate(Pouch old) {
    	ArrayList<UpdateListener> copyOfListeners;
    	synchronized (this) {
    		// Listeners are copied under the lock and called outside it, so a listener may add
    		// listeners without disturbing the loop.
    		if(listeners == null || listeners.isEmpty())
    			return;
    		copyOfListeners = new ArrayList<Pouch.UpdateListener>(listeners);
		}
    
    	for (final UpdateListener l : copyOfListeners) {
			l.onUpdate(old, this);
		}
    }
    
    private void notifySync() {
    	ArrayList<UpdateListener> copyOfListeners;
    	synchronized (this) {
    		if(listeners == null || listeners.isEmpty())
    			return;
    		copyOfListeners = new ArrayList<Pouch.UpdateListener>(listeners);
		}
    
    	for (final UpdateListener l:copyOfListeners) {
			l.onSync(this);
		}
    }
}
