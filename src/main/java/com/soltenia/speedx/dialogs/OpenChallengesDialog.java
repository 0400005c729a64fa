/*
 * Shows the player's open challenges, fetched page by page from the backend, and lets the player
 * accept one whose stake the current balance covers. downloadChallenges installs a fresh adapter
 * and requests the first page. The scroll listener calls downloadMore once the last row is visible
 * and a cursor remains. Backend callbacks are moved onto the UI thread, where they append rows,
 * store the next cursor and switch between the progress, error and empty views. Pouch updates
 * refresh the balance text and re-render rows so stake colours follow the balance.
 */
package com.soltenia.speedx.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.BackendLink;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.utils.HideAfterAnimation;
import com.norlania.speedx3d.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenChallengesDialog extends SpeedxDialog implements AdapterView.OnItemClickListener, Pouch.UpdateListener
{
	OpenChallengesAdapter challenges;
	/**
	 * Flipped on every challenge row rendered, so alternating getView calls get the dark
	 * background; it follows render order, not list position.
	 */
	private boolean flipColor = false;
	ListView list;
	/**
	 * Fades out the full-panel progress view; the attached HideAfterAnimation listener receives
	 * that view.
	 */
	private AlphaAnimation hideAnim;
	private AlphaAnimation showAnim;

	public OpenChallengesDialog(GameActivity context, boolean ShowAd)
	{
		super(context, true, ShowAd);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DisplayMetrics dm = new DisplayMetrics();
		this.gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		setTitle(R.string.title_open_challenges);
		// The ad is only loaded here; onStart shows it.
		if (showAd)
			this.glMoPub.LoadAd();
		setContent(getLayoutInflater().inflate(R.layout.open_challenges, null));
		
		this.list = (ListView)findViewById(R.id.list);
		this.list.setOnItemClickListener(this);
		// Each row fades in over 300 ms, and each row starts 0.1 of that duration (30 ms) after
		// the previous one.
		setListLayoutAnimation();

		// Setup animations
		hideAnim = new AlphaAnimation(1.0f, 0.0f);
		hideAnim.setDuration(300l);
		hideAnim.setAnimationListener(new HideAfterAnimation(findViewById(R.id.progress)));
		showAnim = new AlphaAnimation(0.0f, 1.0f);
		showAnim.setDuration(300l);
		
		
		// Retries the first page on the current adapter. The refresh button below instead builds a
		// new adapter.
		findViewById(R.id.error_retry).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Retry downloading
				challenges.downaload();
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.error).setVisibility(View.GONE);
			}
		});
		
		((TextView) findViewById(R.id.empty_message)).setText(getContext().getResources().getString(R.string.open_challenges_not_found, BackendLink.getInstance().GetOneHourChallenges()));
				
		setTypeface();

		this.list.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScrollStateChanged(AbsListView list, int scrollState)
			{
				// Checked only when scrolling stops. With 20 rows and no footer, getCount is 20,
				// so a last visible position of 19 asks for the next page. While a request runs,
				// canDownload is false, so the extra footer row cannot trigger a second request.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					int totalCount = OpenChallengesDialog.this.challenges.getCount();
					int lastItem = list.getLastVisiblePosition();
					
					if (OpenChallengesDialog.this.challenges.canDownload() && lastItem == totalCount-1)
						OpenChallengesDialog.this.challenges.downloadMore();
				}
			}
			
			@Override
			public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
		
		findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				Log.i("Button", "Refresh");
				downloadChallenges();
			}
		});

		findViewById(R.id.get_credits).setVisibility(View.INVISIBLE);
		findViewById(R.id.get_credits_icon).setVisibility(View.GONE);
		
		// The dialog itself is the pouch listener, so balance changes reach onUpdate and onSync.
		Storage.getPouch().addUpdateListener(this);
	}
	
	@Override
	protected void onStart()
	{
		// Every start reloads the list from scratch.
		downloadChallenges();
		if (glMoPub != null && showAd)
			glMoPub.ShowAd();
		gameActivity.hideAd();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (glMoPub != null)
			glMoPub.HideAd();
		gameActivity.slideInAd();
	}
	
	public void downloadChallenges()
	{
		// Create the adapter that will return a view for each item  
		this.list.setAdapter(this.challenges = new OpenChallengesAdapter());
		// Download the list
		this.challenges.downaload();
		((TextView)findViewById(R.id.balance)).setText(getContext().getResources().getString(R.string.current_balance, Storage.getPouch().getBalance()));
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.error).setVisibility(View.GONE);
		findViewById(R.id.empty_message).setVisibility(View.GONE);
		findViewById(R.id.error_refresh).setVisibility(View.GONE);
	}
	
	private void handlePouchUpdate()
	{
		// Pouch callbacks may arrive off the UI thread, so view updates are posted.
		// notifyDataSetChanged recolours stakes against the new balance.
		gameActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run()
			{
				((TextView) findViewById(R.id.balance)).setText(getContext().getResources().getString(R.string.current_balance, Storage.getPouch().getBalance()));
				OpenChallengesDialog.this.challenges.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onUpdate(Pouch old, Pouch pouch)
	{
		handlePouchUpdate();
	}

	@Override
	public void onSync(Pouch pouch)
	{
		handlePouchUpdate();
	}
	@Override
	public void onItemClick(AdapterView<?> list, View item, int position, long id)
	{
		Resources r = gameActivity.getResources();
		// The adapter returns null for the loading or error footer row, so tapping it does nothing
		// here.
		Challenge c = (Challenge)list.getItemAtPosition(position);
		if (c == null)
			return;
		// When the stake exceeds the balance, the player is offered credits instead of accepting
		// the challenge.
		if (c.stake > Storage.getPouch().getBalance())
		{	
			new MessageDialog(gameActivity, 
					Integer.valueOf(R.drawable.ic_challenges_dlg),
					r.getString(R.string.title_accept_challenge), 
					Html.fromHtml(r.getString(R.string.accept_challenge_credits, c.stake, Storage.getPouch().getBalance())),
					r.getString(R.string.alert_button_yes), 
					r.getString(R.string.alert_button_no),
					new DialogInterface.OnClickListener()
					{	
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The yes choice opens the credits screen and closes this dialog; the
							// no choice reloads the list.
							if (DialogInterface.BUTTON1 == which)
							{
								gameActivity.showGetCredits(false);
								OpenChallengesDialog.this.dismiss();
							}
							if (DialogInterface.BUTTON2 == which)
							{
								downloadChallenges();
							}
						}
					}).show();
		}
		else
		{
			// Acceptance is handed to the activity by challenge id.
			this.gameActivity.acceptChallenge(c.id);
		}
	}
	
	private void setTypeface()
	{
		((TextView) findViewById(R.id.balance)).setTypeface(tf);
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		int count = header.getChildCount();
		// Every child of the header is cast to TextView, so any other child type would throw
		// ClassCastException.
		for (int i = 0; i < count; i++)
			((TextView)header.getChildAt(i)).setTypeface(tf);
		((TextView) findViewById(R.id.progress_text)).setTypeface(tf);
		((TextView) findViewById(R.id.empty_message)).setTypeface(tf);
		((Button)findViewById(R.id.error_retry)).setTypeface(tf);
		((TextView) findViewById(R.id.error_text)).setTypeface(tf);
		((Button)findViewById(R.id.error_refresh)).setTypeface(tf);
	}
	
	private void setListLayoutAnimation()
	{
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		this.list.setLayoutAnimation(new LayoutAnimationController(anim, 0.1f));
	}
	
	/**
	 * One challenge row parsed from the backend JSON; stake is compared against the pouch balance
	 * both when drawing and when clicking.
	 */
	private static class Challenge
	{
		public long id;
		public String contender;
		public boolean direct;
		public boolean rematch;
		public int difficulty;
		public int stake;
		public int contenderResult;
	}
	
	/**
	 * Holds the loaded challenges plus at most one footer row, which is a spinner while loading or
	 * a retry row after an error. A null cursor means no further page can be requested.
	 */
	private class OpenChallengesAdapter extends BaseAdapter implements BackendLink.ChallengesListCallback
	{
		private String cursor;
		private boolean downloading;
		private boolean error;
		private ArrayList<Challenge> items = new ArrayList<Challenge>();
		
		public boolean canDownload()
		{
			return !downloading && !error && cursor != null;
		}
		
		/**
		 * Types: 0 is a challenge row, 1 is the loading footer, 2 is the error footer. A position
		 * past the rows with neither flag set throws.
		 */
		@Override
		public int getItemViewType(int position)
		{
			if (position < items.size())
				return 0;
			if (downloading)
				return 1;
			if (error)
				return 2;
			throw new RuntimeException();
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 3;
		}
		
		@Override
		public int getCount()
		{
			// With no rows the count is 0 even while loading, so the first page shows the
			// panel-level progress rather than a footer. With 10 rows and a request running it is
			// 11.
			return !items.isEmpty() ? items.size() + (downloading || error ? 1 : 0) : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{	
			View v;
			if (position >= items.size())
			{
				// For the footer, error is checked before downloading.
				if (error)
					v = getErrorView(position, convertView);
				else if (downloading)
					v = getDownloadingView(position, convertView);
				else throw new RuntimeException("Invalid list state !");
			}
			else
			{	
				// Monospace fonts are set only when a row is first inflated; recycled rows keep
				// them.
				if (convertView == null)
				{
					convertView = getLayoutInflater().inflate(R.layout.open_challenge_item, null);
					((TextView)convertView.findViewById(R.id.contender_name)).setTypeface(Typeface.MONOSPACE);
					((TextView)convertView.findViewById(R.id.stake)).setTypeface(Typeface.MONOSPACE);
					((TextView)convertView.findViewById(R.id.contender_score)).setTypeface(Typeface.MONOSPACE);
				}
				Challenge c = items.get(position);

				((TextView)convertView.findViewById(R.id.contender_name)).setText(c.contender);
				((TextView)convertView.findViewById(R.id.contender_score)).setText(Integer.toString(c.contenderResult));
				if (c.direct)
					((ImageView)convertView.findViewById(R.id.type_mark)).setImageResource(c.rematch ? R.drawable.mark_rematch : R.drawable.mark_direct);
				else					
					((ImageView)convertView.findViewById(R.id.type_mark)).setImageResource(R.drawable.mark_open);
				
				// Red marks a stake the balance cannot cover, the same test onItemClick applies.
				if (c.stake > Storage.getPouch().getBalance())
					((TextView)convertView.findViewById(R.id.stake)).setTextColor(Color.rgb(170, 34, 34));
				else
					((TextView)convertView.findViewById(R.id.stake)).setTextColor(gameActivity.getResources().getColorStateList(android.R.color.primary_text_dark));
				((TextView)convertView.findViewById(R.id.stake)).setText(gameActivity.getResources().getString(R.string.item_price, c.stake));
				
				ImageView diff = ((ImageView)convertView.findViewById(R.id.difficulty));
				// Only values 0 to 4 set an icon; any other value leaves whatever image a recycled
				// row already had.
				switch (c.difficulty)
				{
					case 0:
						diff.setImageResource(R.drawable.diff_casual);
						break;
					case 1:
						diff.setImageResource(R.drawable.diff_easy);
						break;
					case 2:
						diff.setImageResource(R.drawable.diff_standard);
						break;
					case 3:
						diff.setImageResource(R.drawable.diff_extreme);
						break;
					case 4:
						diff.setImageResource(R.drawable.diff_pure);
						break;
				}
				
				if (flipColor)
					convertView.setBackgroundColor(0xff2f2f2f);
				flipColor = !flipColor;
				
				v = convertView;
			}
			return v;
		}

		private View getErrorView(int position, View convertView)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.open_challenge_error_item, null);
				((TextView)convertView.findViewById(R.id.error_text)).setTypeface(tf);
				Button retry = (Button)convertView.findViewById(R.id.retry_button);
				retry.setTypeface(tf);
				// Requests the next page with the cursor kept from the last successful response.
				retry.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						downloadMore();
					}
				});
			}
			return convertView;
		}
		
		private View getDownloadingView(int position, View convertView)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.open_challenge_downloading_item, null);
				((TextView)convertView.findViewById(R.id.progress_text)).setTypeface(tf);
			}
			return convertView;
		}
		
		public void downaload()
		{
			// Clearing the cursor makes the request start from the first page; the rows already
			// held are not cleared here.
			this.downloading = true;
			this.error = false;
			this.cursor = null;
			BackendLink.getInstance().listChallenges(gameActivity, gameActivity.getPlayerId(), cursor, this);
			this.notifyDataSetChanged();
		}
		
		/**
		 * Keeps the cursor so the backend continues after the last page. notifyDataSetChanged adds
		 * the spinner footer, and the scroll brings it into view.
		 */
		public void downloadMore()
		{
			this.downloading = true;
			this.error = false;
			BackendLink.getInstance().listChallenges(gameActivity, gameActivity.getPlayerId(), cursor, this);
			this.notifyDataSetChanged();
			// Scroll to last item
			list.smoothScrollToPosition(OpenChallengesDialog.this.challenges.getCount()-1);
		}


		@Override
		public void onChallengesListReceived(final JSONObject result)
		{
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Taken before appending, so it is true only for the response to a fresh
					// adapter.
					boolean firstRequest = items.isEmpty();
					downloading = false;
					error = false;
					try
					{
						String newCursor = null;
						ArrayList<Challenge> newChallenges = new ArrayList<Challenge>();
						// Without a cursor field, newCursor stays null, canDownload turns false
						// and paging stops.
						if (result.has("cursor"))
							newCursor = result.getString("cursor");
						JSONArray challengesArray = result.getJSONArray("challenges");
						final int count = challengesArray.length();
						for (int i = 0; i < count; i++)
						{
							JSONObject data = challengesArray.getJSONObject(i);
							Challenge c = new Challenge();
							c.id = data.getLong("id");
							// A missing alias falls back to a placeholder name. Any other missing
							// required field throws and is caught below, which sets error and
							// drops the whole page. Neither items nor cursor change in that case.
							try {
								c.contender = data.getString("contenderAlias");
							} catch ( JSONException e) {
								c.contender = "player_x";
							}
							c.direct = data.getBoolean("direct");
							c.rematch = data.optBoolean("rematch", false);
							c.difficulty = data.getInt("difficulty");
							c.stake = data.getInt("stake");
							c.contenderResult = data.getInt("contenderResult");
							newChallenges.add(c);
						}

						cursor = newCursor;
						items.addAll(newChallenges);
						// Can only be true when the first page returned no challenges; then the
						// empty message and refresh button appear.
						if (items.isEmpty())
						{
							findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
							findViewById(R.id.empty_message).startAnimation(showAnim);
							findViewById(R.id.error_refresh).setVisibility(View.VISIBLE);
						}
						findViewById(R.id.error).setVisibility(View.GONE);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
						error = true;
					}
					// On the first page the panel progress fades out, and the error panel appears
					// if parsing failed. Later pages turn off the layout animation so existing
					// rows do not fade in again.
					if (firstRequest)
					{
						setListLayoutAnimation();
						findViewById(R.id.progress).startAnimation(hideAnim);
						if (error)
						{
							findViewById(R.id.error).setVisibility(View.VISIBLE);
							findViewById(R.id.error).startAnimation(showAnim);
						}
					}
					else
					{
						list.setLayoutAnimation(null);
					}
					((TextView)findViewById(R.id.balance)).setText(getContext().getResources().getString(R.string.current_balance, Storage.getPouch().getBalance()));
					((TextView) findViewById(R.id.empty_message)).setText(getContext().getResources().getString(R.string.open_challenges_not_found, BackendLink.getInstance().GetOneHourChallenges()));
					// Redraws the rows and adds or removes the footer according to the new flags.
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onError()
		{
			gameActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// With no rows the panel-level error view is shown. Otherwise the error flag
					// makes the list show a retry footer instead.
					findViewById(R.id.progress).setVisibility(View.GONE);
					if (items.isEmpty())
						findViewById(R.id.error).setVisibility(View.VISIBLE);
					downloading = false;
					error = true;
					notifyDataSetChanged();
				}
			});
		}
	}
}
