/*
 * Shows a list of store items for buying credits, with up to four free-credit entries above them:
 * an offer wall, a video ad, a second offer wall and a Facebook page. onStart decides which free
 * entries appear, using the remote XML document when it is available and values cached in shared
 * preferences when it is not. It fills additionalItems and sets ADDITIONAL_ITEMS_COUNT, and
 * StoreItemsAdapter lists those entries first, then the store items. A click is routed by
 * comparing the chosen Item by reference against the four sentinel items; then it records a page
 * view and dismisses the dialog.
 */
package com.soltenia.speedx.dialogs;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.GLAdColony;
import com.soltenia.speedx.GLSupersonic;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.store.StoreHandler;
import com.soltenia.speedx.store.StoreHandler.Item;
import com.soltenia.speedx.update.AppUpdater;
import com.norlania.speedx3d.R;
import com.tapjoy.TapjoyConnect;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetCreditsDialog extends SpeedxDialog implements OnItemClickListener {

	/**
	 * Static, so it is shared by all instances. onStart resets it to 4 and subtracts one for each
	 * hidden entry, and the adapter uses it for both the row count and the offset into the store
	 * items.
	 */
	private static int ADDITIONAL_ITEMS_COUNT = 4;

	private ListView list;
	/**
	 * Filled by onStart in a fixed order: TAPJOY if shown, ADCOLONY always, SUPERSONIC if shown,
	 * FACEBOOK if shown.
	 */
	private Vector<Item> additionalItems = new Vector<Item>();
	private Item FACEBOOK;
	private Item TAPJOY;
	private Item ADCOLONY;
    private Item SUPERSONIC;
	/**
	 * A nonzero value shows the matching entry. Each field keeps its previous value if the XML has
	 * no matching Id.
	 */
	private int isTapjoy = 0;
	private int isSupersonic = 0;
	
	private boolean isFacebook = false;
	
	public GetCreditsDialog(GameActivity context) {
		super(context, false);
		// Each sentinel is a distinct anonymous Item, so reference equality tells it apart from
		// the store items and from the other sentinels.
		FACEBOOK = new Item() {};
		TAPJOY = new Item() {};
		ADCOLONY = new Item() {};
        SUPERSONIC = new Item() {};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StoreHandler.UpdateItemsDecription(getContext());

		DisplayMetrics dm = new DisplayMetrics();
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		setTitle(gameActivity.getString(R.string.item_select_title));
		View content = getLayoutInflater().inflate(R.layout.coins_shop, null);
		list = (ListView) content.findViewById(R.id.list);
		list.setBackgroundColor(Color.rgb(0x22, 0x22, 0x22));
		// The adapter is set here and again in onStart, and each time it reads
		// ADDITIONAL_ITEMS_COUNT as it stands at that moment.
		gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				list.setAdapter(new StoreItemsAdapter(StoreHandler.getItemList()));
			}
		});
		list.setOnItemClickListener(this);
		// Screens wider than 420 pixels get a 460 scaled-pixel content width; narrower ones get
		// 400.
		if (dm.widthPixels > 420) {
			setContent(content, (int)(460 * dm.scaledDensity));
		} else {
			setContent(content, (int)(400 * dm.scaledDensity));
		}
		findViewById(R.id.get_credits).setVisibility(View.INVISIBLE);
		findViewById(R.id.get_credits_icon).setVisibility(View.GONE);
		setTypeface();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Only the first dismiss, while the key is absent, stores 1 and refreshes the main menu;
		// later dismisses change nothing.
		Integer newOptionData = (Integer) Storage.load("__key_new_option_available__");
		if (newOptionData == null) {
			Storage.save("__key_new_option_available__", 1);
			gameActivity.refreshMainMenu();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		int currentBalance = Storage.getPouch().getBalance();
		((TextView) findViewById(R.id.balance)).setText( 
				getContext().getResources().getString(R.string.current_balance, currentBalance));

		gameActivity.showInterstitial("credits");
		
		// The first ShowItem element is checked for the Id "tapjoy" and the second for
		// "supersonic". Each matching Value is parsed as an int and then cached in preferences for
		// later opens without the document.
		Document xmlDoc = AppUpdater.GetXmlDoc();

		if (xmlDoc != null) {
			Element xmlElement = (Element)xmlDoc.getElementsByTagName("ShowItem").item(0);
			if (xmlElement.getElementsByTagName("Id").item(0).getTextContent().compareTo("tapjoy") == 0) {
				isTapjoy = Integer.parseInt(xmlElement.getElementsByTagName("Value").item(0).getTextContent());
			}
			xmlElement = (Element) xmlDoc.getElementsByTagName("ShowItem").item(1);
			if (xmlElement.getElementsByTagName("Id").item(0).getTextContent().compareTo("supersonic") == 0) {
				isSupersonic = Integer.parseInt(xmlElement.getElementsByTagName("Value").item(0).getTextContent());
			}

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gameActivity);
            Editor ed = prefs.edit();
            ed.putInt(gameActivity.getString(R.string.key_is_tapjoy), isTapjoy);
            ed.putInt(gameActivity.getString(R.string.key_is_supersonic), isSupersonic);
            ed.commit();
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gameActivity);
			// With no document and no cache, the TAPJOY entry defaults to shown and the SUPERSONIC
			// entry to hidden.
			int defVal = 1;
			isTapjoy = prefs.getInt(gameActivity.getString(R.string.key_is_tapjoy), defVal);
            isSupersonic = prefs.getInt(gameActivity.getString(R.string.key_is_supersonic), 0);
		}
		
		// Example: isTapjoy 1, isSupersonic 0 and a Facebook counter of 1 give 4 - 1 - 1 = 2, with
		// additionalItems holding TAPJOY and ADCOLONY.
		ADDITIONAL_ITEMS_COUNT = 4;
		additionalItems.clear();
		if (isTapjoy == 0) {
			ADDITIONAL_ITEMS_COUNT--;
		} else {
			additionalItems.add(TAPJOY);
		}
		additionalItems.add(ADCOLONY);
        if (isSupersonic == 0) {
            ADDITIONAL_ITEMS_COUNT--;
        } else {
            additionalItems.add(SUPERSONIC);
        }
		Log.i("aaa", "aaa: "+isTapjoy+" "+isSupersonic);
		Integer facebookData = (Integer) Storage.load("__key_add_credits_facebook__");
		// An absent counter counts as 1; only a stored 0 shows the Facebook entry.
		int facebookCounter = (facebookData != null) ? facebookData : 1;
		if (facebookCounter == 0){
			additionalItems.add(FACEBOOK);
			isFacebook = true;
		} else {
			ADDITIONAL_ITEMS_COUNT--;
			isFacebook = false;
		}
		
		// The adapter is rebuilt so the list picks up the new count and entries.
		gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				list.setAdapter(new StoreItemsAdapter(StoreHandler.getItemList()));
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> view, View item, int pos, long id) {
		Item storeItem = (Item)view.getItemAtPosition(pos);
		// Offline, no action is started, but the page view is still tracked and the dialog still
		// dismissed.
		if (gameActivity.isOnline()){
			if (TAPJOY == storeItem) {
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
	        } else if (ADCOLONY == storeItem) {
				GLAdColony.PlayVideoAd(null);
				// If no ads are available after the play attempt, an error message is shown.
				if (!GLAdColony.AreAdsAvailable()) {
					gameActivity.showGooglePlayConnectionMessage("Video ad error");
				}
	        }  else if (SUPERSONIC == storeItem) {
				GLSupersonic.ShowOfferWall();
			} else if (FACEBOOK == storeItem) {
				gameActivity.launchFacebookPage();
			} else {
				// Any item that is not a sentinel is a store item and is bought by its id.
				gameActivity.requestPurchase(storeItem.getId());
			}
		} else {
			gameActivity.showGooglePlayConnectionMessage("Offline");
		}
		gameActivity.trackPageView("/shop/" + storeItem.getName(gameActivity));
		dismiss();
	}
	
	public void setBalanceVisible(boolean b) {
		findViewById(R.id.balance_bar).setVisibility(b ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected View getFirstView() {
		// This is the first child currently laid out in the list, which is null if the list has no
		// children yet.
		return list.getChildAt(0);
	}
	
	private void setTypeface() {
		((TextView) findViewById(R.id.balance)).setTypeface(tf);
	}
	
	/**
	 * Maps list positions to the free entries first, then to the store items.
	 */
	private class StoreItemsAdapter extends BaseAdapter {

		private Item items[];
		
		public StoreItemsAdapter(Item... items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			// The store item count plus the number of free entries shown.
			return items.length + ADDITIONAL_ITEMS_COUNT;
		}

		@Override
		public Object getItem(int position) {
			// Positions below the count come from additionalItems; the rest are shifted. E.g. with
			// a count of 2, position 3 gives items[1].
			return (position < ADDITIONAL_ITEMS_COUNT ? additionalItems.elementAt(position) : 
				items[position - ADDITIONAL_ITEMS_COUNT]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item)getItem(position);
			// The typeface is set only when a row is first inflated. Recycled rows keep whatever
			// the last bind left, so every branch below resets the text colour, the description,
			// the image and the price visibility.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shop_item, null);
				((TextView) convertView.findViewById(R.id.textView1)).setTypeface(tf);
				((TextView) convertView.findViewById(R.id.price)).setTypeface(tf);
			}
			if (TAPJOY == item) {
				((TextView) convertView.findViewById(R.id.textView1)).
											setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits);
				TextView desc = (TextView)convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_tapjoy);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (ADCOLONY == item) {
				((TextView) convertView.findViewById(R.id.textView1)).
						setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_adcolony);
				TextView desc = (TextView)convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_adcolony);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_adcolony);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (SUPERSONIC == item && isSupersonic > 0) {
				((TextView) convertView.findViewById(R.id.textView1)).
						setTextColor(Color.rgb(0xff, 0xaf, 0x26));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_supersonic);
				TextView desc = (TextView)convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_supersonic);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_supersonic);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else if (FACEBOOK == item) {
				((TextView) convertView.findViewById(R.id.textView1)).setTextColor(Color.rgb(0xc6, 0x00, 0x00));
				((TextView) convertView.findViewById(R.id.textView1)).setText(R.string.item_free_credits_facebook);
				TextView desc = (TextView)convertView.findViewById(R.id.textView2);
				desc.setText(R.string.free_credits_descrition_facebook);
				desc.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_facebook);
				convertView.findViewById(R.id.price).setVisibility(View.INVISIBLE);
			} else {
				((TextView) convertView.findViewById(R.id.textView1)).
												setTextColor(Color.rgb(0xdd, 0xdd, 0xdd));
				((TextView) convertView.findViewById(R.id.textView1)).setText(item.getName(gameActivity));
				TextView desc = (TextView)convertView.findViewById(R.id.textView2);
				String descText = item.getDescription(gameActivity);
				// A store item without a description hides the second line instead of showing
				// empty text.
				if (descText == null) desc.setVisibility(View.GONE);
				else {
					desc.setText(descText);
					desc.setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
				((ImageView) convertView.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_market);
				((TextView) convertView.findViewById(R.id.price)).setText(item.getPrice(gameActivity));
				convertView.findViewById(R.id.price).setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}
