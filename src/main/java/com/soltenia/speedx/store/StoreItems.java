/*
 * Keeps the catalog of in-app purchase packs: five product IDs in static fields, plus maps from
 * each ID to its credit count, price text and description. Item wraps one ID and looks up its
 * name, description and price in those maps each time it is asked, so it reflects whatever the
 * maps hold at that moment. UpdateItemsDecription rewrites every ID, map entry and array slot. It
 * takes them from the XML document returned by AppUpdater and saves them to default shared
 * preferences, or, when no document is available, reloads them from those preferences. Until that
 * method runs, the built-in values from the static initializers apply.
 */
package com.soltenia.speedx.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltenia.speedx.update.AppUpdater;
import com.norlania.speedx3d.R;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StoreItems {
	
	/**
	 * These ID fields are not final; UpdateItemsDecription reassigns all five, so reading one
	 * before and after that call can give different strings, and the maps are keyed by whichever
	 * values were current when they were filled.
	 */
	public static String SMALL_PACK_ID = "com.norlania.speedx3d.25credits";
	public static String MEDIUM_PACK_ID = "com.norlania.speedx3d.80credits";
	public static String LARGE_PACK_ID = "com.norlania.speedx3d.200credits";
	public static String HUGE_PACK_ID = "com.norlania.speedx3d.500credits";
	public static String REMOVE_ADS_ID = "com.norlania.speedx3d.removeads";
	
	/**
	 * Credit packs ordered largest first (huge, large, medium, small); UpdateItemsDecription
	 * refills the same four slots in the same order. Static initializers run in textual order, so
	 * the ID fields above are already set here.
	 */
	public static Item[] ITEMS = {
		new Item(HUGE_PACK_ID),
		new Item(LARGE_PACK_ID),
		new Item(MEDIUM_PACK_ID),
		new Item(SMALL_PACK_ID),
	};
	
	/**
	 * A separate one-slot array, so the ad-removal product is not listed among the credit packs in
	 * ITEMS.
	 */
	public static Item[] ITEMS_REMOVE_ADS = {
		new Item(REMOVE_ADS_ID),
	};
	
	/**
	 * Credits granted per product ID; the ad-removal product maps to 0, so it adds no credits when
	 * looked up here.
	 */
	public static final HashMap<String, Integer> CREDITS_IN_PACK = new HashMap<String, Integer>();
	static {
		CREDITS_IN_PACK.put(SMALL_PACK_ID, 25);
		CREDITS_IN_PACK.put(MEDIUM_PACK_ID, 80);
		CREDITS_IN_PACK.put(LARGE_PACK_ID, 200);
		CREDITS_IN_PACK.put(HUGE_PACK_ID, 500);
		CREDITS_IN_PACK.put(REMOVE_ADS_ID, 0);
	}
	
	/**
	 * Prices are display strings, not numbers, and are shown as given.
	 */
	public static final HashMap<String, String> PACK_PRICE = new HashMap<String, String>();
	static {
		PACK_PRICE.put(SMALL_PACK_ID, "$1.99");
		PACK_PRICE.put(MEDIUM_PACK_ID, "$4.99");
		PACK_PRICE.put(LARGE_PACK_ID, "$9.99");
		PACK_PRICE.put(HUGE_PACK_ID, "$19.99");
		PACK_PRICE.put(REMOVE_ADS_ID, "$99.99");
	}
	/**
	 * Description text per product ID, returned by Item.getDescription.
	 */
	public static final HashMap<String, String> PACK_DESCRIPTION = new HashMap<String, String>();
	static {
		PACK_DESCRIPTION.put(SMALL_PACK_ID, "25 + 10% extra");
		PACK_DESCRIPTION.put(MEDIUM_PACK_ID, "60 + 30% extra");
		PACK_DESCRIPTION.put(LARGE_PACK_ID, "125 + 50% extra");
		PACK_DESCRIPTION.put(HUGE_PACK_ID, "250 + 100% extra");
		PACK_DESCRIPTION.put(REMOVE_ADS_ID, "ads free item");
	}
	
	/**
	 * Compares against the current REMOVE_ADS_ID, so after an update replaces that ID, the old
	 * string no longer matches; a null id gives false because equals(null) is false.
	 */
	public static boolean isAdFreeItem(String id) {
		return REMOVE_ADS_ID.equals(id);
	}
	
	/**
	 * An Item stores only its ID; name, description and price are read from the static maps on
	 * each call, so they change when the maps are reloaded.
	 */
	public static class Item {
		private String id;
		
		/**
		 * Leaves id null; HashMap accepts a null key, so the lookups below then find nothing and
		 * return null rather than throwing.
		 */
		public Item() { }
		public Item(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
		
		/**
		 * Formats the item_credits_pack string resource with this ID's credit count, e.g. 25 for
		 * the default small pack; an ID missing from CREDITS_IN_PACK passes null as the format
		 * argument.
		 */
		public String getName(Context ctx) {
			return ctx.getResources().getString(R.string.item_credits_pack, CREDITS_IN_PACK.get(getId()));
		}
		
		/**
		 * Matches the ID against the five current ID fields and returns that ID's PACK_DESCRIPTION
		 * entry, which is the same value a direct lookup would give; any other ID falls through to
		 * null.
		 */
		public String getDescription(Context ctx) {
			if (HUGE_PACK_ID.equals(getId())) {
				return PACK_DESCRIPTION.get(StoreItems.HUGE_PACK_ID);
			} else if (LARGE_PACK_ID.equals(getId())) {
				return PACK_DESCRIPTION.get(StoreItems.LARGE_PACK_ID);
			} else if (MEDIUM_PACK_ID.equals(getId())) {
				return PACK_DESCRIPTION.get(StoreItems.MEDIUM_PACK_ID);
			} else if (SMALL_PACK_ID.equals(getId())) {
				return PACK_DESCRIPTION.get(StoreItems.SMALL_PACK_ID);
			} else if (REMOVE_ADS_ID.equals(getId())) {
				return PACK_DESCRIPTION.get(StoreItems.REMOVE_ADS_ID);
			}
			return null;
		}

		/**
		 * Null when the ID has no entry in PACK_PRICE.
		 */
		public String getPrice(Context ctx) {
			return PACK_PRICE.get(getId());
		}
	}

	/**
	 * Refreshes the whole catalog from the update document or from saved preferences; either
	 * branch replaces the five IDs, all three maps and every array slot.
	 */
	public static void UpdateItemsDecription(Context context)
	{
		// A null document selects the else branch, which restores the last saved values or the
		// built-in ones.
		Document doc = AppUpdater.GetXmlDoc();
        if (doc != null)
        {
            // CashItem elements are taken by document position: 0 small, 1 medium, 2 large, 3
            // huge, 4 ad removal, and the first Id child of each is used. With fewer than five
            // CashItem elements, item() returns null and the cast call throws, leaving the IDs
            // only partly replaced.
            SMALL_PACK_ID = ((Element)doc.getElementsByTagName("CashItem").item(0)).getElementsByTagName("Id").item(0).getTextContent();
            MEDIUM_PACK_ID = ((Element)doc.getElementsByTagName("CashItem").item(1)).getElementsByTagName("Id").item(0).getTextContent();
            LARGE_PACK_ID = ((Element)doc.getElementsByTagName("CashItem").item(2)).getElementsByTagName("Id").item(0).getTextContent();
            HUGE_PACK_ID = ((Element)doc.getElementsByTagName("CashItem").item(3)).getElementsByTagName("Id").item(0).getTextContent();
            REMOVE_ADS_ID = ((Element)doc.getElementsByTagName("CashItem").item(4)).getElementsByTagName("Id").item(0).getTextContent();

            // Cleared so that entries under the old IDs do not remain; this must follow the ID
            // assignments above so that the new keys are the new IDs.
            CREDITS_IN_PACK.clear();
            Element smallItem = (Element)doc.getElementsByTagName("CashItem").item(0);
            // Value text goes through Integer.parseInt, so non-numeric text or surrounding
            // whitespace throws NumberFormatException while the map is only partly refilled.
            CREDITS_IN_PACK.put(SMALL_PACK_ID, Integer.parseInt(smallItem.getElementsByTagName("Value").item(0).getTextContent()));
            Element meduimItem = (Element)doc.getElementsByTagName("CashItem").item(1);
            CREDITS_IN_PACK.put(MEDIUM_PACK_ID, Integer.parseInt(meduimItem.getElementsByTagName("Value").item(0).getTextContent()));
            Element largeItem = (Element)doc.getElementsByTagName("CashItem").item(2);
            CREDITS_IN_PACK.put(LARGE_PACK_ID, Integer.parseInt(largeItem.getElementsByTagName("Value").item(0).getTextContent()));
            Element HugeItem = (Element)doc.getElementsByTagName("CashItem").item(3);
            CREDITS_IN_PACK.put(HUGE_PACK_ID, Integer.parseInt(HugeItem.getElementsByTagName("Value").item(0).getTextContent()));
            Element RemoveAdsItem = (Element)doc.getElementsByTagName("CashItem").item(4);
            CREDITS_IN_PACK.put(REMOVE_ADS_ID, Integer.parseInt(RemoveAdsItem.getElementsByTagName("Value").item(0).getTextContent()));


            // Price text is stored exactly as found in the Price element.
            PACK_PRICE.clear();
            Element smallItemPrice = (Element)doc.getElementsByTagName("CashItem").item(0);
            PACK_PRICE.put(SMALL_PACK_ID, smallItemPrice.getElementsByTagName("Price").item(0).getTextContent());
            Element meduimItemPrice = (Element)doc.getElementsByTagName("CashItem").item(1);
            PACK_PRICE.put(MEDIUM_PACK_ID, meduimItemPrice.getElementsByTagName("Price").item(0).getTextContent());
            Element largeItemPrice = (Element)doc.getElementsByTagName("CashItem").item(2);
            PACK_PRICE.put(LARGE_PACK_ID, largeItemPrice.getElementsByTagName("Price").item(0).getTextContent());
            Element HugeItemPrice = (Element)doc.getElementsByTagName("CashItem").item(3);
            PACK_PRICE.put(HUGE_PACK_ID, HugeItemPrice.getElementsByTagName("Price").item(0).getTextContent());
            Element RemoveAdsItemPrice = (Element)doc.getElementsByTagName("CashItem").item(4);
            PACK_PRICE.put(REMOVE_ADS_ID, RemoveAdsItemPrice.getElementsByTagName("Price").item(0).getTextContent());


            // Description text is taken from each CashItem's first Description child, in the same
            // position order as the IDs.
            PACK_DESCRIPTION.clear();
            Element smallDecription = (Element)doc.getElementsByTagName("CashItem").item(0);
            PACK_DESCRIPTION.put(SMALL_PACK_ID, smallDecription.getElementsByTagName("Description").item(0).getTextContent());
            Element meduimDecription = (Element)doc.getElementsByTagName("CashItem").item(1);
            PACK_DESCRIPTION.put(MEDIUM_PACK_ID, meduimDecription.getElementsByTagName("Description").item(0).getTextContent());
            Element largeDecription = (Element)doc.getElementsByTagName("CashItem").item(2);
            PACK_DESCRIPTION.put(LARGE_PACK_ID, largeDecription.getElementsByTagName("Description").item(0).getTextContent());
            Element hugeDecription = (Element)doc.getElementsByTagName("CashItem").item(3);
            PACK_DESCRIPTION.put(HUGE_PACK_ID, hugeDecription.getElementsByTagName("Description").item(0).getTextContent());
            Element removeadsDecription = (Element)doc.getElementsByTagName("CashItem").item(4);
            PACK_DESCRIPTION.put(REMOVE_ADS_ID, removeadsDecription.getElementsByTagName("Description").item(0).getTextContent());

            // Slots are replaced in place rather than with a new array, so any code holding a
            // reference to ITEMS or ITEMS_REMOVE_ADS sees the new items.
            ITEMS[0] = new Item(HUGE_PACK_ID);
            ITEMS[1] = new Item(LARGE_PACK_ID);
            ITEMS[2] = new Item(MEDIUM_PACK_ID);
            ITEMS[3] = new Item(SMALL_PACK_ID);
            ITEMS_REMOVE_ADS[0] = new Item(REMOVE_ADS_ID);

            // Persist the downloaded values so they can be restored when no update document is available
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Every ID, credit count, price and description is written under its own
            // string-resource key so the else branch can read them back under the same keys.
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(context.getString(R.string.key_credits_small_pack_id), StoreItems.SMALL_PACK_ID);
            editor.putString(context.getString(R.string.key_credits_medium_pack_id), StoreItems.MEDIUM_PACK_ID);
            editor.putString(context.getString(R.string.key_credits_large_pack_id), StoreItems.LARGE_PACK_ID);
            editor.putString(context.getString(R.string.key_credits_huge_pack_id), StoreItems.HUGE_PACK_ID);
            editor.putString(context.getString(R.string.key_credits_remove_ads_id), StoreItems.REMOVE_ADS_ID);

            // The Integer from the map is unboxed for putInt; these lookups use the IDs just
            // assigned, which are the keys filled above.
            editor.putInt(context.getString(R.string.key_credits_small_pack_value), StoreItems.CREDITS_IN_PACK.get(StoreItems.SMALL_PACK_ID));
            editor.putInt(context.getString(R.string.key_credits_medium_pack_value), StoreItems.CREDITS_IN_PACK.get(StoreItems.MEDIUM_PACK_ID));
            editor.putInt(context.getString(R.string.key_credits_large_pack_value), StoreItems.CREDITS_IN_PACK.get(StoreItems.LARGE_PACK_ID));
            editor.putInt(context.getString(R.string.key_credits_huge_pack_value), StoreItems.CREDITS_IN_PACK.get(StoreItems.HUGE_PACK_ID));
            editor.putInt(context.getString(R.string.key_credits_remove_ads_value), StoreItems.CREDITS_IN_PACK.get(StoreItems.REMOVE_ADS_ID));

            editor.putString(context.getString(R.string.key_credits_small_pack_price), StoreItems.PACK_PRICE.get(StoreItems.SMALL_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_medium_pack_price), StoreItems.PACK_PRICE.get(StoreItems.MEDIUM_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_large_pack_price), StoreItems.PACK_PRICE.get(StoreItems.LARGE_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_huge_pack_price), StoreItems.PACK_PRICE.get(StoreItems.HUGE_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_remove_ads_price), StoreItems.PACK_PRICE.get(StoreItems.REMOVE_ADS_ID));

            editor.putString(context.getString(R.string.key_credits_small_pack_description), StoreItems.PACK_DESCRIPTION.get(StoreItems.SMALL_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_medium_pack_description), StoreItems.PACK_DESCRIPTION.get(StoreItems.MEDIUM_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_large_pack_description), StoreItems.PACK_DESCRIPTION.get(StoreItems.LARGE_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_huge_pack_description), StoreItems.PACK_DESCRIPTION.get(StoreItems.HUGE_PACK_ID));
            editor.putString(context.getString(R.string.key_credits_remove_ads_description), StoreItems.PACK_DESCRIPTION.get(StoreItems.REMOVE_ADS_ID));

            // commit writes synchronously on the calling thread before the method returns.
            editor.commit();
        }
        else
        {
            // Keys never saved return the defaults given here, which match the static initial
            // values, so the first run without a document rebuilds the built-in catalog.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SMALL_PACK_ID = prefs.getString(context.getString(R.string.key_credits_small_pack_id), "com.norlania.speedx3d.25credits");
            MEDIUM_PACK_ID = prefs.getString(context.getString(R.string.key_credits_medium_pack_id), "com.norlania.speedx3d.80credits");
            LARGE_PACK_ID = prefs.getString(context.getString(R.string.key_credits_large_pack_id), "com.norlania.speedx3d.200credits");
            HUGE_PACK_ID = prefs.getString(context.getString(R.string.key_credits_huge_pack_id), "com.norlania.speedx3d.500credits");
            REMOVE_ADS_ID = prefs.getString(context.getString(R.string.key_credits_remove_ads_id), "com.norlania.speedx3d.removeads");

            // Each map is cleared and refilled under the IDs just loaded, so keys from a previous
            // catalog do not remain.
            CREDITS_IN_PACK.clear();
            CREDITS_IN_PACK.put(SMALL_PACK_ID, prefs.getInt(context.getString(R.string.key_credits_small_pack_value), 25));
            CREDITS_IN_PACK.put(MEDIUM_PACK_ID, prefs.getInt(context.getString(R.string.key_credits_medium_pack_value), 80));
            CREDITS_IN_PACK.put(LARGE_PACK_ID, prefs.getInt(context.getString(R.string.key_credits_large_pack_value), 200));
            CREDITS_IN_PACK.put(HUGE_PACK_ID, prefs.getInt(context.getString(R.string.key_credits_huge_pack_value), 500));
            CREDITS_IN_PACK.put(REMOVE_ADS_ID, prefs.getInt(context.getString(R.string.key_credits_remove_ads_value), 0));

            PACK_PRICE.clear();
            PACK_PRICE.put(SMALL_PACK_ID, prefs.getString(context.getString(R.string.key_credits_small_pack_price), "$1.99"));
            PACK_PRICE.put(MEDIUM_PACK_ID, prefs.getString(context.getString(R.string.key_credits_medium_pack_price), "$4.99"));
            PACK_PRICE.put(LARGE_PACK_ID, prefs.getString(context.getString(R.string.key_credits_large_pack_price), "$9.99"));
            PACK_PRICE.put(HUGE_PACK_ID, prefs.getString(context.getString(R.string.key_credits_huge_pack_price), "$19.99"));
            PACK_PRICE.put(REMOVE_ADS_ID, prefs.getString(context.getString(R.string.key_credits_remove_ads_price), "$99.99"));

            PACK_DESCRIPTION.clear();
            PACK_DESCRIPTION.put(SMALL_PACK_ID, prefs.getString(context.getString(R.string.key_credits_small_pack_description), "25 + 10% extra"));
            PACK_DESCRIPTION.put(MEDIUM_PACK_ID, prefs.getString(context.getString(R.string.key_credits_medium_pack_description), "60 + 30% extra"));
            PACK_DESCRIPTION.put(LARGE_PACK_ID, prefs.getString(context.getString(R.string.key_credits_large_pack_description), "125 + 50% extra"));
            PACK_DESCRIPTION.put(HUGE_PACK_ID, prefs.getString(context.getString(R.string.key_credits_huge_pack_description), "250 + 100% extra"));
            PACK_DESCRIPTION.put(REMOVE_ADS_ID, prefs.getString(context.getString(R.string.key_credits_remove_ads_description), "ads free item"));

            // Same slot order as in the update branch, so ITEMS[0] is always the huge pack after
            // either path.
            ITEMS[0] = new Item(HUGE_PACK_ID);
            ITEMS[1] = new Item(LARGE_PACK_ID);
            ITEMS[2] = new Item(MEDIUM_PACK_ID);
            ITEMS[3] = new Item(SMALL_PACK_ID);
            ITEMS_REMOVE_ADS[0] = new Item(REMOVE_ADS_ID);
        }
	}
}
