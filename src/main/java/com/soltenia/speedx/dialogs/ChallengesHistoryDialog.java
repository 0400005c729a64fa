/*
 * Shows the player's challenge history, fetched from the backend. onStart installs a fresh adapter
 * and starts a download with the progress view visible. BackendLink later calls the adapter back
 * with onChallengesListReceived or onError, and both post their work to the UI thread. The success
 * path turns each JSON entry into a Challenge seen from the player's side (challenge owner or
 * contestant), then shows the empty or error view and fades out the progress view. Tapping a lost
 * challenge that is not itself a rematch opens the create-challenge screen for a rematch, and the
 * retry button repeats the download.
 */
package com.soltenia.speedx.dialogs;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltenia.speedx.BackendLink;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.User;
import com.soltenia.speedx.utils.HideAfterAnimation;
import com.norlania.speedx3d.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesHistoryDialog extends SpeedxDialog {

	private AlphaAnimation hideAnim;
	private AlphaAnimation showAnim;
	/**
	 * Defaults to true and is set to false on the first start; the rematch_info view is hidden
	 * either way.
	 */
	private static final String KEY_SHOW_REMATCH_INFO = "__rematch_info";
	
	ListView list;
	ChallengesHistoryAdapter history;
	
	public ChallengesHistoryDialog(GameActivity context) {
		super(context, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.title_challenges_history);
		setContent(getLayoutInflater().inflate(R.layout.challenges_history, null));
		
		list =(ListView) findViewById(R.id.list);
		setListLayoutAnimation();
		
		// Fades out the progress view, and the listener hides it when the fade ends; showAnim
		// fades in the empty message.
		hideAnim = new AlphaAnimation(1, 0);
		hideAnim.setDuration(300);
		hideAnim.setAnimationListener(new HideAfterAnimation(findViewById(R.id.progress)));
		showAnim = new AlphaAnimation(0, 1);
		showAnim.setDuration(300);
		
		// Retry clears the rows, requests the history again, and swaps the error view for the
		// progress view.
		findViewById(R.id.error_retry).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				history.downaload();
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
				findViewById(R.id.error).setVisibility(View.GONE);
			}
		});
		
		((TextView)findViewById(R.id.empty_message)).setText(R.string.challenges_history_not_found);
		setTypeface();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new adapter on each start drops rows left over from the last time the dialog was
		// shown.
		list.setAdapter(history = new ChallengesHistoryAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View item, int position,
					long id) {
				Challenge c = (Challenge) list.getItemAtPosition(position);
				// Only lost challenges that aren't already rematches can be rematched; the
				// original id, difficulty and stake are passed along.
				if (c.lost && !c.rematch) {
					// - create challenge by rematch
					User user = new User(c.opponentId);
					user.name = c.opponent;
					gameActivity.showCreateChallenge(user, c.id, c.difficulty, c.stake);
				}
			}
		});
		history.downaload();
		// Progress stays visible and the error, empty and refresh views stay hidden until a
		// backend callback changes them.
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.error).setVisibility(View.GONE);
		findViewById(R.id.empty_message).setVisibility(View.GONE);
		findViewById(R.id.error_refresh).setVisibility(View.GONE);
		
		SharedPreferences preferences = 
				PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean showRematchInfo = preferences.getBoolean(
				KEY_SHOW_REMATCH_INFO, true);
		if (showRematchInfo){
			SharedPreferences.Editor editor;
			editor = preferences.edit();
			editor.putBoolean(KEY_SHOW_REMATCH_INFO, false);
			editor.commit();
		}
		findViewById(R.id.rematch_info).setVisibility(View.GONE);
	}

	private void setTypeface(){
		ViewGroup header = (ViewGroup) findViewById(R.id.header);
		// Every TextView directly inside the header gets the dialog typeface; other child views
		// are skipped.
		for (int i = 0, count = header.getChildCount(); i < count; i++){
			View child = header.getChildAt(i);
			if (child instanceof TextView){
				((TextView)child).setTypeface(tf);
			}
		}
		((TextView)findViewById(R.id.progress_text)).setTypeface(tf);
		((TextView)findViewById(R.id.empty_message)).setTypeface(tf);
		((Button)findViewById(R.id.error_retry)).setTypeface(tf);
		((TextView)findViewById(R.id.error_text)).setTypeface(tf);
	}
	
	private  class ChallengesHistoryAdapter extends BaseAdapter 
		implements BackendLink.ChallengesHistoryCallback {

		private ArrayList<Challenge> items = new ArrayList<Challenge>();
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for positions past the end of the list instead of throwing.
			return position < items.size() ?
					items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.history_item, null);
				((TextView)convertView.findViewById(R.id.opponent_name)).setTypeface(Typeface.MONOSPACE);
				((TextView)convertView.findViewById(R.id.stake)).setTypeface(Typeface.MONOSPACE);
				((TextView)convertView.findViewById(R.id.status)).setTypeface(Typeface.MONOSPACE);
			}
			Challenge c = items.get(position);
			Resources r = gameActivity.getResources();
			
			((TextView)convertView.findViewById(R.id.opponent_name)).setText(c.opponent);
			((TextView)convertView.findViewById(R.id.status)).setText(c.status);
			// The player's own score always comes first: for example, with contender 120 and
			// contestant 90, the contestant sees "90/120".
			if (c.challangeOwner)
				((TextView)convertView.findViewById(R.id.score)).setText(c.contenderScore+"/"+c.contestantScore);
			else 
				((TextView)convertView.findViewById(R.id.score)).setText(c.contestantScore+"/"+c.contenderScore);
			// The four combinations of direct and rematch each pick their own mark.
			if (c.direct){
				if (c.rematch)
					((ImageView)convertView.findViewById(R.id.type_mark))
						.setImageResource(R.drawable.mark_rematch);
				else
					((ImageView)convertView.findViewById(R.id.type_mark))
						.setImageResource(R.drawable.mark_direct);
			}
			else {
				if (c.rematch)
					((ImageView)convertView.findViewById(R.id.type_mark))
						.setImageResource(R.drawable.mark_open_rematch);
				else
					((ImageView)convertView.findViewById(R.id.type_mark))
						.setImageResource(R.drawable.mark_open);
			}
			((TextView)convertView.findViewById(R.id.stake))
				.setText(r.getString(R.string.item_price,c.stake));
			ImageView diff = (ImageView)convertView.findViewById(R.id.difficulty);
			// Difficulty levels 0 to 4 map to icons; any other value leaves whatever image the
			// recycled row already had.
			switch (c.difficulty){
			case 0: diff.setImageResource(R.drawable.diff_casual); break;
			case 1: diff.setImageResource(R.drawable.diff_easy); break;
			case 2: diff.setImageResource(R.drawable.diff_standard); break;
			case 3: diff.setImageResource(R.drawable.diff_extreme); break;
			case 4: diff.setImageResource(R.drawable.diff_pure); break;
			}
			
			// A challenge with no background is set to transparent, so a recycled row doesn't keep
			// the previous row's pattern.
			if (c.bg == null)
				convertView.setBackgroundColor(getContext().getResources().getColor(
						android.R.color.transparent));
			else 
				convertView.setBackgroundDrawable(c.bg);
			
			return convertView;
		}

		/**
		 * Clears the rows and notifies the list at once, so the list is empty while the request is
		 * in flight.
		 */
		public void downaload(){
			items.clear();
			BackendLink.getInstance()
				.challengesHistory(gameActivity, gameActivity.getPlayerId(), this);
			notifyDataSetChanged();
		}
		
		@Override
		public void onChallengesListReceived(final JSONObject result) {
			gameActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Entries are parsed into a separate list and added only after the whole
						// array has been read, so a JSON error partway through adds no rows and
						// shows the error view.
						ArrayList<Challenge> newChallenges = new ArrayList<Challenge>();
						String playerId = gameActivity.getPlayerId();
						Resources r = gameActivity.getResources();

						JSONArray challengesArray
							= result.getJSONArray("challenges");
						int count = challengesArray.length();
						for (int i = 0; i < count; i++) {

							JSONObject data = challengesArray.getJSONObject(i);
							Challenge c = new Challenge();

							String contenderId = data.getString("contender");
							String contestantId = data.optString("contestant");

							c.id = data.getLong("id");
							c.lost = false;
							c.contenderScore = data.getInt("contenderResult");
							c.contestantScore = 0;

							// The player owns the challenge when their id matches the contender
							// id.
							if (playerId.equals(contenderId)) {
								/*
								 * - I am challenge owner 
								 */
								c.challangeOwner = true;

								// A missing contestantResult means nobody has played against the
								// challenge yet: it is pending, the contestant score stays 0,
								// opponentId stays null, and the opponent is the alias or "?".
								if (!data.has("contestantResult")) { 
									/*
									 * - no contestant found
									 */
									c.status = r.getString(R.string.challenges_history_status_pending);
									c.opponent = data.optString("contestantAlias", "?");
								} else {
									c.contestantScore = data.getInt("contestantResult");
									// From the owner's side a lower contender score is a loss; for
									// example, 80 against 95 is lost with pattern2. A tie gets no
									// background.
									if (c.contenderScore < c.contestantScore) {
										c.lost = true;
										c.status = r.getString(R.string.challenges_history_status_lost); 
										c.bg = r.getDrawable(R.drawable.pattern2);
									} else if (c.contenderScore > c.contestantScore) {
										c.status = r.getString(R.string.challenges_history_status_won);
										c.bg = r.getDrawable(R.drawable.pattern1);
									} else {
										c.status = r.getString(R.string.challenges_history_status_tie);
									}

									c.opponentId = contestantId;
									// A missing alias falls back to "player_x".
									try {
										c.opponent = data.getString("contestantAlias");
									} catch (JSONException e) {
										c.opponent = "player_x";
									}
								}
							} else { //- I am contestant
								c.challangeOwner = false;
								// On the contestant side contestantResult is required, and the
								// comparison is the mirror image: a higher contestant score wins.
								c.contestantScore = data.getInt("contestantResult");
								if (c.contenderScore < c.contestantScore) {
									c.status = r.getString(R.string.challenges_history_status_won);
									c.bg = r.getDrawable(R.drawable.pattern1);
								} else if (c.contenderScore > c.contestantScore) {
									c.lost = true;
									c.status = r.getString(R.string.challenges_history_status_lost);
									c.bg = r.getDrawable(R.drawable.pattern2);
								} else {
									c.status = r.getString(R.string.challenges_history_status_tie);
								}

								c.opponentId = contenderId;
								try {
									c.opponent = data.getString("contenderAlias");
								} catch (JSONException e) {
									c.opponent = "player_x";
								}
							}

							c.direct = data.getBoolean("direct");
							// optBoolean treats a missing rematch flag as false; direct,
							// difficulty and stake are required.
							c.rematch = data.optBoolean("rematch");
							c.difficulty = data.getInt("difficulty");
							c.stake = data.getInt("stake");

							newChallenges.add(c);
						}
						
						items.addAll(newChallenges);
						// The empty message fades in only when nothing at all was loaded.
						if (items.isEmpty()){
							findViewById(R.id.empty_message).setVisibility(View.VISIBLE);
							findViewById(R.id.empty_message).startAnimation(showAnim);
						}
						
						findViewById(R.id.error).setVisibility(View.GONE);
					} catch (Throwable e) {
						e.printStackTrace();
						findViewById(R.id.error).setVisibility(View.VISIBLE);
					}
					
					findViewById(R.id.progress)
						.startAnimation(hideAnim);
					notifyDataSetChanged();
					// A new layout animation is set so the rows fade in again when the list
					// redraws.
					setListLayoutAnimation();
				}
			});
		}

		@Override
		public void onError() {
			gameActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					findViewById(R.id.progress).setVisibility(View.GONE);
					if (items.isEmpty())
						findViewById(R.id.error).setVisibility(View.VISIBLE);
					notifyDataSetChanged();
				}
			});
		}
	}
	
	private void setListLayoutAnimation(){
		AlphaAnimation anim 
			= new AlphaAnimation(0, 1);
		anim.setDuration(300);
		list.setLayoutAnimation(new LayoutAnimationController(
				anim, 0.1f
			) );
	}
	
	/**
	 * One history row, already resolved to the player's point of view; id, difficulty and stake
	 * are reused when a rematch is created.
	 */
	private static class Challenge {
		
		public boolean challangeOwner;
		public String opponent;
		public String opponentId;
		public int difficulty;
		public String status;
		public int stake;
		public boolean lost;
		public boolean direct;
		public boolean rematch;
		public Drawable bg;
		public int contestantScore;
		public int contenderScore;
		public long id;
		
	}
	
}
