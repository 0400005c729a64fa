/*
 * Shows the list of upgrades the player can buy, together with the current credit balance. Tapping
 * an enabled, affordable row opens a confirmation MessageDialog with this dialog as its listener,
 * so the buy button comes back to onClick. onClick raises the upgrade's level, spends the credits,
 * saves, and posts a message to the handler. Changes to the pouch also post a message to the
 * handler, and both kinds of message rewrite the balance text and rebind the rows. Tapping a row
 * the player can't afford, or tapping either "get credits" view, opens the credits screen instead.
 */
package com.soltenia.speedx.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrade;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.speedx.utils.HideAfterAnimation;
import com.norlania.speedx3d.R;

public class BuyUpgradesDialog extends SpeedxDialog implements android.content.DialogInterface.OnClickListener, Pouch.UpdateListener{

	/**
	 * Message codes for the handler below: a finished purchase, and a pouch change reported
	 * through the listener callbacks.
	 */
	private static final int MSG_UPGRADE_SUCCEEDED = 1;
	private static final int MSG_POUCH_UPDATED = 2;
	/**
	 * One image view per level, in order; getView loops over this array, so only the first three
	 * levels of an upgrade get an indicator.
	 */
	static int[] levelIconsIDs = new int[] { R.id.level1, R.id.level2, R.id.level3 };
	
	private ListView list;
	private UpgradesAdapter upgrades;
	/**
	 * Set when a row is tapped and read later in onClick, once the confirmation dialog returns.
	 */
	private Upgrade currentItem;
	
	public BuyUpgradesDialog(GameActivity context) {
		super(context, true);
		// Scales the height from full to zero; the listener attached in onCreate hides the header
		// when the animation ends.
		hideAnimation = new ScaleAnimation(1, 1, 1, 0);
		hideAnimation.setDuration(500);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Resources r = getContext().getResources();
		
		setContent(getLayoutInflater().inflate(R.layout.buy_upgrades, null));
		setTitle(R.string.title_buy_upgrades);
		setIcon(R.drawable.ic_upgrade_dlg);
		setIconVisible(true);
		
		list = (ListView)findViewById(R.id.list);
		list.setAdapter(upgrades = new UpgradesAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored before the confirmation opens so that onClick knows which upgrade was
				// confirmed.
				currentItem = (Upgrade)parent.getItemAtPosition(position);
				int price = currentItem.getPrice();
				// For example, with a price of 300 and a balance of 250 the confirmation is
				// skipped and the credits screen opens.
				if (Storage.getPouch().getBalance() >= price){
					Upgrade u = (Upgrade)parent.getItemAtPosition(position);
					MessageDialog dialog = new MessageDialog(gameActivity, 
							u.getName(r), u.getLongDesc(r), 
							r.getString(R.string.alert_button_buy),
							r.getString(R.string.alert_button_cancel),
							BuyUpgradesDialog.this);
					dialog.show();
				} else {
					gameActivity.showGetCredits(false);
				}
			}
		});
		
		findViewById(R.id.get_credits).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGetCreditsLink();
			}
		});
		
		findViewById(R.id.get_credits_icon).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onGetCreditsLink();
			}
		});
		
		hideAnimation.setAnimationListener(new HideAfterAnimation(findViewById(R.id.header)));
		
		setTypeface();
		// Registers for pouch changes made elsewhere, so the balance and the red or normal price
		// colours stay current while the dialog is open.
		Storage.getPouch().addUpdateListener(this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; cancel leaves everything unchanged.
		if (DialogInterface.BUTTON1 == which){ //- purchase
			int price = currentItem.getPrice();
			// Checked again because the balance may have changed while the confirmation was open.
			if (Storage.getPouch().getBalance() >= price){
				currentItem.activeLevels++;
				Storage.getPouch().spendCredits(price);
				Upgrades.save();
				
				// arg1 carries the new level count (for example 2 after buying from level 1) and
				// obj carries the upgrade, for purchase tracking.
				Message msg = handler.obtainMessage(MSG_UPGRADE_SUCCEEDED, 
						currentItem.activeLevels, 0, currentItem);
				handler.sendMessage(msg);
				
				gameActivity.trackPageView("/upgrades/" + currentItem.name);
			} 
		}
	}
	
	@Override
	public void onUpdate(Pouch old, Pouch pouch) {
		handler.sendEmptyMessage(MSG_POUCH_UPDATED);
	}
	
	@Override
	public void onSync(Pouch pouch) {
		handler.sendEmptyMessage(MSG_POUCH_UPDATED);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		((TextView)findViewById(R.id.balance))
			.setText(getContext().getResources()
				.getString(R.string.current_balance, Storage.getPouch().getBalance()));
		
		// Descriptions are rebuilt before notifyDataSetChanged so that the rebound rows show the
		// refreshed text.
		Upgrades.UpdateItemsDecription(getContext());
		upgrades.notifyDataSetChanged();
		
		gameActivity.showInterstitial("upgrades");
		gameActivity.trackPageView("/upgrades");
	}

	private void onGetCreditsLink(){
		gameActivity.showGetCredits(false);
	}
	
	private void setTypeface(){
		((TextView)findViewById(R.id.balance)).setTypeface(tf);
		((TextView)findViewById(R.id.get_credits)).setTypeface(tf);
	}
	
	/**
	 * Does the view updates for purchases and pouch callbacks on the looper of the thread that
	 * created the dialog.
	 */
	private Handler handler =  new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Resources r = gameActivity.getResources();
			switch (msg.what){
			case MSG_UPGRADE_SUCCEEDED:
				((TextView)findViewById(R.id.balance))
					.setText(r.getString(R.string.current_balance, 
						Storage.getPouch().getBalance()));
				Upgrade u = (Upgrade)msg.obj;
				gameActivity.trackUpgradePurchase(u.name, msg.arg1);
				upgrades.notifyDataSetChanged();
				break;
			case MSG_POUCH_UPDATED:
				// Pouch changes that arrive while the dialog is hidden are ignored; onStart
				// rewrites the balance when the dialog is shown again.
				if (BuyUpgradesDialog.this.isShowing()){
					((TextView)findViewById(R.id.balance))
						.setText(r.getString(R.string.current_balance, 
							Storage.getPouch().getBalance()));
					upgrades.notifyDataSetChanged();
				}
				break;
			}
		}
		
	};
	
	private ScaleAnimation hideAnimation;
	
	private class UpgradesAdapter extends BaseAdapter {

		
	    @Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
	    public boolean isEnabled(int position) {
	        Upgrade u = Upgrades.getUpgrade(position);
	        return !u.isLocked() && !u.isMaxed();
	    }

		@Override
		public int getCount() {
			return Upgrades.getUpgradesCount();
		}

		@Override
		public Object getItem(int position) {
			return Upgrades.getUpgrade(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Typefaces are set only when a row is inflated; recycled rows keep theirs.
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.upgrade_item, null);
				((TextView)convertView.findViewById(R.id.name)).setTypeface(tf);
				((TextView)convertView.findViewById(R.id.price)).setTypeface(tf);
				((TextView)convertView.findViewById(R.id.locked)).setTypeface(tf);
			}
			
			Resources r = getContext().getResources();
			Upgrade u = Upgrades.getUpgrade(position);
			
			if (u.isMaxed())
				((TextView)convertView.findViewById(R.id.price)).setText(R.string.item_price_maxed);
			else {
				((TextView)convertView.findViewById(R.id.price))
					.setText(r.getString(R.string.item_price, u.getPrice()));
				// Both colours are set explicitly because a recycled row may still have red text
				// from a previous position.
				if (u.getPrice() > Storage.getPouch().getBalance())
					((TextView)convertView.findViewById(R.id.price)).setTextColor(Color.rgb(170, 34, 34));
				else
					((TextView)convertView.findViewById(R.id.price)).setTextColor(
							r.getColorStateList(android.R.color.primary_text_dark));
			}
			
			if (u.isLocked())
				convertView.findViewById(R.id.mask).setVisibility(View.VISIBLE);
			else
				convertView.findViewById(R.id.mask).setVisibility(View.INVISIBLE);
			
			((TextView)convertView.findViewById(R.id.name)).setText(u.getName(r));
			((TextView)convertView.findViewById(R.id.desc)).setText(u.getDescription(r));
			((ImageView)convertView.findViewById(R.id.icon)).setImageDrawable(u.getIcon(r));
			
			// For example, with levels = 2 and activeLevels = 1, the first icon shows level_on,
			// the second shows level_off and the third is GONE.
			for (int i = 0; i < levelIconsIDs.length; i++){
				if ((i + 1) > u.levels)
					convertView.findViewById(levelIconsIDs[i]).setVisibility(View.GONE);
				else {
					convertView.findViewById(levelIconsIDs[i]).setVisibility(View.VISIBLE);
					if ((i + 1) <= u.activeLevels)
						((ImageView)convertView.findViewById(levelIconsIDs[i]))
							.setImageResource(R.drawable.level_on);
					else 
						((ImageView)convertView.findViewById(levelIconsIDs[i]))
							.setImageResource(R.drawable.level_off);
				}
			}
			
			return convertView;
		}
		
	}
	
}
