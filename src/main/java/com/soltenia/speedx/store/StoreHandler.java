/*
 * Keeps the in-app shop catalogue (product ids, credit amounts, prices and descriptions for four
 * credit packs and one ad-removal item) in static fields and maps, and relays billing callbacks to
 * a single registered PurchaseObserver. The catalogue starts from built-in defaults.
 * UpdateItemsDecription replaces it from an XML document supplied by AppUpdater and saves it to
 * default shared preferences, or reloads it from those preferences when no document is available.
 * purchaseResponse applies a purchase state change to the Storage pouch, reports balance and
 * ad-free changes to BackendLink, and then notifies the observer. Item objects hold only an id and
 * look up their display data in the shared maps, so UpdateItemsDecription rebuilds them whenever
 * the ids change.
 */
package com.soltenia.speedx.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soltenia.speedx.BackendLink;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.update.AppUpdater;
import com.norlania.speedx3d.R;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StoreHandler {

  /**
   * The product ids are not final because UpdateItemsDecription reassigns them; every map key and
   * Item built afterwards uses the new values.
   */
  private static String SMALL_PACK_ID = "com.norlania.speedx3d.25credits";
  private static String MEDIUM_PACK_ID = "com.norlania.speedx3d.80credits";
  private static String LARGE_PACK_ID = "com.norlania.speedx3d.200credits";
  private static String HUGE_PACK_ID = "com.norlania.speedx3d.500credits";
  private static String REMOVE_ADS_ID = "com.norlania.speedx3d.removeads";

  /**
   * Shop order runs from the largest pack to the smallest. The array object is kept and its slots
   * are replaced in place, so a caller already holding it from getItemList sees the updated items.
   */
  private static Item[] ITEMS = new Item[] {
    new Item(HUGE_PACK_ID),
    new Item(LARGE_PACK_ID),
    new Item(MEDIUM_PACK_ID),
    new Item(SMALL_PACK_ID)
  };
  /**
   * A separate one-entry list lets the ad-removal item be offered apart from the credit packs.
   */
  private static Item[] ITEMS_REMOVE_ADS = new Item[] { new Item(REMOVE_ADS_ID) };
  
  /**
   * The three maps are keyed by the current product ids. The references are final, but
   * UpdateItemsDecription clears and refills their contents, so a lookup for a pack returns null
   * between a clear and its refill.
   */
  private static final HashMap<String, Integer> CREDITS_IN_PACK;
  private static final HashMap<String, String> PACK_PRICE;
  private static final HashMap<String, String> PACK_DESCRIPTION;
  static {
    CREDITS_IN_PACK = new HashMap<String, Integer>();
    CREDITS_IN_PACK.put(SMALL_PACK_ID, 25);
    CREDITS_IN_PACK.put(MEDIUM_PACK_ID, 80);
    CREDITS_IN_PACK.put(LARGE_PACK_ID, 200);
    CREDITS_IN_PACK.put(HUGE_PACK_ID, 500);
    // The ad-removal item needs an entry here because purchaseResponse unboxes this value, for
    // example in Math.min on a refund, and a missing key would give null and throw
    // NullPointerException; 0 means the item grants no credits.
    CREDITS_IN_PACK.put(REMOVE_ADS_ID, 0);
    PACK_PRICE = new HashMap<String, String>();
    PACK_PRICE.put(SMALL_PACK_ID, "$1.99");
    PACK_PRICE.put(MEDIUM_PACK_ID, "$4.99");
    PACK_PRICE.put(LARGE_PACK_ID, "$9.99");
    PACK_PRICE.put(HUGE_PACK_ID, "$19.99");
    PACK_PRICE.put(REMOVE_ADS_ID, "$99.99");
    PACK_DESCRIPTION = new HashMap<String, String>();
    // These strings are display text only; no credit amount is computed from them.
    PACK_DESCRIPTION.put(SMALL_PACK_ID,  "25 + 10% extra");
    PACK_DESCRIPTION.put(MEDIUM_PACK_ID, "60 + 30% extra");
    PACK_DESCRIPTION.put(LARGE_PACK_ID,  "125 + 50% extra");
    PACK_DESCRIPTION.put(HUGE_PACK_ID,   "250 + 100% extra");
    PACK_DESCRIPTION.put(REMOVE_ADS_ID,  "ads free item");
  }



	
    private static final String TAG = "StoreHandler";
    /**
     * There is a single observer slot, and register replaces whatever was in it.
     */
    private static PurchaseObserver sPurchaseObserver;

    /**
     * register and unregister synchronize on the class, which is the same lock purchaseResponse
     * holds while notifying.
     */
    public static synchronized void register(PurchaseObserver observer) { sPurchaseObserver = observer; }

    /**
     * Clears the slot without comparing the argument to the registered observer.
     */
    public static synchronized void unregister(PurchaseObserver observer) { sPurchaseObserver = null; }

    public static void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }
    
    /**
     * Launching the buy page needs the observer; when none is registered, the request is only
     * logged.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver == null) {
            Log.d(TAG, "UI is not running");
        } else {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }
    
    // Applies a purchase state change to the player's pouch, syncs it with
    // the backend and notifies the observer.
    public static void purchaseResponse(final Context context,
            final Consts.PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime,
            final String developerPayload) {
    	
      Storage.init(context);
      // The ad flag is captured before any change so the comparison after the pouch update can
      // tell whether this call flipped it.
      boolean currentAdsEnabled = Storage.areAdsEnabled();
      
      Log.d(TAG, "Received product state change " + purchaseState + " " + productId);
      
      
      // Read from default preferences; this is null if no id was ever stored, and it is passed to
      // BackendLink as is.
      String pid = getPlayerId(context);
      
      // The clone is taken before any change so the old and new pouches can be compared and both
      // sent to the backend.
      Pouch oldPouch = Storage.getPouch().clone();
      if (Consts.PurchaseState.PURCHASED == purchaseState) {
        ((GameActivity) GameActivity.activity).trackPageView("/shop/"+productId+"_success");
        // The amount comes from the current map, so buying the 80-credit pack id adds 80 and the
        // ad-removal id adds 0.
        Storage.getPouch().addCredits(CREDITS_IN_PACK.get(productId), "credits shop");
        if (isAdFreeItem(productId)) {
          Storage.updateAdFreeCounter(1);
        }
        
      } else if (Consts.PurchaseState.REFUNDED == purchaseState ||
          Consts.PurchaseState.CANCELED == purchaseState) {
        // The debit is capped at the current balance so the pouch does not go below zero; a
        // refunded 200-credit pack with a balance of 150 spends 150 and leaves 0.
        int debitAmount = Math.min(CREDITS_IN_PACK.get(productId), 
                                   Storage.getPouch().getBalance());
        Storage.getPouch().spendCredits(debitAmount);
        
        isAdFreeItem(productId);
      }
     
      // The backend pouch update is sent only when the balance actually moved and the pouch has no
      // listeners; an ad-removal purchase adds 0 credits, so it sends none.
      if (oldPouch.getBalance() != Storage.getPouch().getBalance()
          && !Storage.getPouch().hasListeners()) {
        BackendLink.getInstance().updatePouch(context, pid, oldPouch, Storage.getPouch());
      }

      // The ad-free state is sent only when it changed during this call, and the value sent is the
      // inverse of the ads-enabled flag.
      if (currentAdsEnabled != Storage.areAdsEnabled()) {
        BackendLink.getInstance().updateAdFree(context, pid, !Storage.areAdsEnabled());
      }
      
      // Holding the class lock keeps register and unregister from swapping the observer between
      // the null check and the call.
      synchronized(StoreHandler.class) {
          if (sPurchaseObserver != null) {
              sPurchaseObserver.postPurchaseStateChange(purchaseState, productId,
                      purchaseTime, developerPayload);
          }           
      }
    }

    /**
     * Returns the shared array itself, so changes made by a caller or by UpdateItemsDecription are
     * seen by every holder.
     */
    public static Item[] getItemList() {
    	return ITEMS;
    }
    
    public static Item[] getRemoveAdsItemList() {
    	return ITEMS_REMOVE_ADS;
    }
    
    // Forwards the response code of a RequestPurchase request to the observer.
    public static void responseCodeReceived(Context context,
            BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request.mProductId,
                    request.mDeveloperPayload, responseCode);
        }
    }

    // Forwards the response code of a RestoreTransactions request to the observer.
    public static void responseCodeReceived(Context context,
            BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }
    
    /**
     * Compares against the current REMOVE_ADS_ID, so an id loaded from XML or preferences matches
     * after an update; a null productId gives false.
     */
    public static boolean isAdFreeItem(String productId) {
      return REMOVE_ADS_ID.equals(productId);
    }
    
    /**
     * Returns null when the "__of_player_id__" key is absent.
     */
    private static synchronized String getPlayerId(Context context) {
      return PreferenceManager.getDefaultSharedPreferences(context).getString(
          "__of_player_id__", null);
    }
    
	/**
	 * Display values are looked up at call time, so an Item shows current data only while its id
	 * is still a key in the maps.
	 */
	public static class Item {
		
		private String id;
		
		/**
		 * Leaves id null; getDescription then returns null.
		 */
		public Item() {
			
		}
		
		private Item(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getName(Context ctx) {
			// The credit count for this id is formatted into the item_credits_pack string
			// resource, for example 80 for the medium pack.
			return ctx.getResources().getString(R.string.item_credits_pack, CREDITS_IN_PACK.get(this.getId()));
		}
		
		public String getDescription(Context ctx) {
			// The chain returns the same entry a direct PACK_DESCRIPTION.get(getId()) would, since
			// the map keys are exactly these five ids; any other id falls through to null.
			if (HUGE_PACK_ID.equals(getId())) return PACK_DESCRIPTION.get(HUGE_PACK_ID);
			else if (LARGE_PACK_ID.equals(getId())) return PACK_DESCRIPTION.get(LARGE_PACK_ID);
			else if (MEDIUM_PACK_ID.equals(getId())) return PACK_DESCRIPTION.get(MEDIUM_PACK_ID);
			else if (SMALL_PACK_ID.equals(getId())) return PACK_DESCRIPTION.get(SMALL_PACK_ID);
			else if (REMOVE_ADS_ID.equals(getId())) return PACK_DESCRIPTION.get(REMOVE_ADS_ID);
			return null;
		}
		
		public String getPrice(Context ctx) {
			return PACK_PRICE.get(getId());
		}
		
	}

	/**
	 * Expects at least five CashItem elements in a fixed order (0 small, 1 medium, 2 large, 3
	 * huge, 4 ad removal), each with Id, Value, Price and Description children. A missing element
	 * makes item() return null and throws NullPointerException, and a non-numeric Value throws
	 * NumberFormatException after the ids have already been reassigned.
	 */
	public static void UpdateItemsDecription(Context context) {
		Document doc = AppUpdater.GetXmlDoc();
		if (doc != null) {
			// The ids are reassigned first because every map key and Item below is built from
			// them.
			SMALL_PACK_ID = ((Element) doc.getElementsByTagName("CashItem").item(0)).getElementsByTagName("Id").item(0).getTextContent();
			MEDIUM_PACK_ID = ((Element) doc.getElementsByTagName("CashItem").item(1)).getElementsByTagName("Id").item(0).getTextContent();
			LARGE_PACK_ID = ((Element) doc.getElementsByTagName("CashItem").item(2)).getElementsByTagName("Id").item(0).getTextContent();
			HUGE_PACK_ID = ((Element) doc.getElementsByTagName("CashItem").item(3)).getElementsByTagName("Id").item(0).getTextContent();
			REMOVE_ADS_ID = ((Element) doc.getElementsByTagName("CashItem").item(4)).getElementsByTagName("Id").item(0).getTextContent();
			
			// Each map is cleared before refilling so entries under old ids do not remain.
			CREDITS_IN_PACK.clear();
			Element item = ((Element) doc.getElementsByTagName("CashItem").item(0));
			// Value text is parsed as an int, so "80" gives 80 credits for the small-pack slot.
			CREDITS_IN_PACK.put(SMALL_PACK_ID, Integer.parseInt(item.getElementsByTagName("Value").item(0).getTextContent()));
			item = ((Element) doc.getElementsByTagName("CashItem").item(1));
			CREDITS_IN_PACK.put(MEDIUM_PACK_ID, Integer.parseInt(item.getElementsByTagName("Value").item(0).getTextContent()));
			item = ((Element) doc.getElementsByTagName("CashItem").item(2));
			CREDITS_IN_PACK.put(LARGE_PACK_ID, Integer.parseInt(item.getElementsByTagName("Value").item(0).getTextContent()));
			item = ((Element) doc.getElementsByTagName("CashItem").item(3));
			CREDITS_IN_PACK.put(HUGE_PACK_ID, Integer.parseInt(item.getElementsByTagName("Value").item(0).getTextContent()));
			item = ((Element) doc.getElementsByTagName("CashItem").item(4));
			CREDITS_IN_PACK.put(REMOVE_ADS_ID, Integer.parseInt(item.getElementsByTagName("Value").item(0).getTextContent()));

			PACK_PRICE.clear();
			item = ((Element) doc.getElementsByTagName("CashItem").item(0));
			PACK_PRICE.put(SMALL_PACK_ID, item.getElementsByTagName("Price").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(1));
			PACK_PRICE.put(MEDIUM_PACK_ID, item.getElementsByTagName("Price").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(2));
			PACK_PRICE.put(LARGE_PACK_ID, item.getElementsByTagName("Price").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(3));
			PACK_PRICE.put(HUGE_PACK_ID, item.getElementsByTagName("Price").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(4));
			PACK_PRICE.put(REMOVE_ADS_ID, item.getElementsByTagName("Price").item(0).getTextContent());

			PACK_DESCRIPTION.clear();
			item = ((Element) doc.getElementsByTagName("CashItem").item(0));
			PACK_DESCRIPTION.put(SMALL_PACK_ID, item.getElementsByTagName("Description").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(1));
			PACK_DESCRIPTION.put(MEDIUM_PACK_ID, item.getElementsByTagName("Description").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(2));
			PACK_DESCRIPTION.put(LARGE_PACK_ID, item.getElementsByTagName("Description").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(3));
			PACK_DESCRIPTION.put(HUGE_PACK_ID, item.getElementsByTagName("Description").item(0).getTextContent());
			item = ((Element) doc.getElementsByTagName("CashItem").item(4));
			PACK_DESCRIPTION.put(REMOVE_ADS_ID, item.getElementsByTagName("Description").item(0).getTextContent());
			
			// The Items are rebuilt into the same arrays so they carry the new ids.
			ITEMS[0] = new Item(HUGE_PACK_ID);
		    ITEMS[1] = new Item(LARGE_PACK_ID);
		    ITEMS[2] = new Item(MEDIUM_PACK_ID);
		    ITEMS[3] = new Item(SMALL_PACK_ID);
		    ITEMS_REMOVE_ADS[0] = new Item(REMOVE_ADS_ID);
		    
		    // Everything is saved so that the branch without a document can restore this catalogue
		    // later.
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putString(context.getString(R.string.key_credits_small_pack_id), SMALL_PACK_ID);
			editor.putString(context.getString(R.string.key_credits_medium_pack_id), MEDIUM_PACK_ID);
			editor.putString(context.getString(R.string.key_credits_large_pack_id), LARGE_PACK_ID);
			editor.putString(context.getString(R.string.key_credits_huge_pack_id), HUGE_PACK_ID);
			editor.putString(context.getString(R.string.key_credits_remove_ads_id), REMOVE_ADS_ID);
			editor.putInt(context.getString(R.string.key_credits_small_pack_value), CREDITS_IN_PACK.get(SMALL_PACK_ID));
			editor.putInt(context.getString(R.string.key_credits_medium_pack_value), CREDITS_IN_PACK.get(MEDIUM_PACK_ID));
			editor.putInt(context.getString(R.string.key_credits_large_pack_value), CREDITS_IN_PACK.get(LARGE_PACK_ID));
			editor.putInt(context.getString(R.string.key_credits_huge_pack_value), CREDITS_IN_PACK.get(HUGE_PACK_ID));
			editor.putInt(context.getString(R.string.key_credits_remove_ads_value), CREDITS_IN_PACK.get(REMOVE_ADS_ID));
			editor.putString(context.getString(R.string.key_credits_small_pack_price), PACK_PRICE.get(SMALL_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_medium_pack_price), PACK_PRICE.get(MEDIUM_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_large_pack_price), PACK_PRICE.get(LARGE_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_huge_pack_price), PACK_PRICE.get(HUGE_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_remove_ads_price), PACK_PRICE.get(REMOVE_ADS_ID));
			editor.putString(context.getString(R.string.key_credits_small_pack_description), PACK_DESCRIPTION.get(SMALL_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_medium_pack_description), PACK_DESCRIPTION.get(MEDIUM_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_large_pack_description), PACK_DESCRIPTION.get(LARGE_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_huge_pack_description), PACK_DESCRIPTION.get(HUGE_PACK_ID));
			editor.putString(context.getString(R.string.key_credits_remove_ads_description), PACK_DESCRIPTION.get(REMOVE_ADS_ID));

			// commit writes the preferences synchronously before returning.
			editor.commit();

		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// With no document, the catalogue is loaded from the preferences saved earlier. Each
			// default equals the built-in value, so when nothing was saved the result matches the
			// static initializer.
			SMALL_PACK_ID = settings.getString(context.getString(R.string.key_credits_small_pack_id), "com.norlania.speedx3d.25credits");
			MEDIUM_PACK_ID = settings.getString(context.getString(R.string.key_credits_medium_pack_id), "com.norlania.speedx3d.80credits");
			LARGE_PACK_ID = settings.getString(context.getString(R.string.key_credits_large_pack_id), "com.norlania.speedx3d.200credits");
			HUGE_PACK_ID = settings.getString(context.getString(R.string.key_credits_huge_pack_id), "com.norlania.speedx3d.500credits");
			REMOVE_ADS_ID = settings.getString(context.getString(R.string.key_credits_remove_ads_id), "com.norlania.speedx3d.removeads");
			
			// Cleared and refilled under the ids just loaded, the same way as in the XML branch.
			CREDITS_IN_PACK.clear();
			CREDITS_IN_PACK.put(SMALL_PACK_ID, settings.getInt(context.getString(R.string.key_credits_small_pack_value), 25));
			CREDITS_IN_PACK.put(MEDIUM_PACK_ID, settings.getInt(context.getString(R.string.key_credits_medium_pack_value), 80));
			CREDITS_IN_PACK.put(LARGE_PACK_ID, settings.getInt(context.getString(R.string.key_credits_large_pack_value), 200));
			CREDITS_IN_PACK.put(HUGE_PACK_ID, settings.getInt(context.getString(R.string.key_credits_huge_pack_value), 500));
			CREDITS_IN_PACK.put(REMOVE_ADS_ID, settings.getInt(context.getString(R.string.key_credits_remove_ads_value), 0));

			PACK_PRICE.clear();
			PACK_PRICE.put(SMALL_PACK_ID, settings.getString(context.getString(R.string.key_credits_small_pack_price), "$1.99"));
			PACK_PRICE.put(MEDIUM_PACK_ID, settings.getString(context.getString(R.string.key_credits_medium_pack_price), "$4.99"));
			PACK_PRICE.put(LARGE_PACK_ID, settings.getString(context.getString(R.string.key_credits_large_pack_price), "$9.99"));
			PACK_PRICE.put(HUGE_PACK_ID, settings.getString(context.getString(R.string.key_credits_huge_pack_price), "$19.99"));
			PACK_PRICE.put(REMOVE_ADS_ID, settings.getString(context.getString(R.string.key_credits_remove_ads_price), "$99.99"));

			PACK_DESCRIPTION.clear();
			PACK_DESCRIPTION.put(SMALL_PACK_ID,  settings.getString(context.getString(R.string.key_credits_small_pack_description), "25 + 10% extra"));
			PACK_DESCRIPTION.put(MEDIUM_PACK_ID, settings.getString(context.getString(R.string.key_credits_medium_pack_description), "60 + 30% extra"));
			PACK_DESCRIPTION.put(LARGE_PACK_ID,  settings.getString(context.getString(R.string.key_credits_large_pack_description), "125 + 50% extra"));
			PACK_DESCRIPTION.put(HUGE_PACK_ID,   settings.getString(context.getString(R.string.key_credits_huge_pack_description), "250 + 100% extra"));
			PACK_DESCRIPTION.put(REMOVE_ADS_ID,  settings.getString(context.getString(R.string.key_credits_remove_ads_description), "ads free item"));
			
			// Rebuilt here as well so the Items match the restored ids.
			ITEMS[0] = new Item(HUGE_PACK_ID);
		    ITEMS[1] = new Item(LARGE_PACK_ID);
		    ITEMS[2] = new Item(MEDIUM_PACK_ID);
		    ITEMS[3] = new Item(SMALL_PACK_ID);
		    ITEMS_REMOVE_ADS[0] = new Item(REMOVE_ADS_ID);
		}
	}
	
}
