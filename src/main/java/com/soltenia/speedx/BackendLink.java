/*
 * Sends game profile and challenge requests to a remote JSON backend and applies the replies to
 * local game state. Each public request method builds a JSON body and hands it to execute, which
 * queues the POST on one background thread, so requests run one at a time in call order. A reply
 * goes to the caller's callback, if one was given. Otherwise it is routed by action to handlers
 * that sync the pouch, upgrades and stages, start challenge runs, or show errors on the
 * GameActivity passed in as context. One shared instance holds the executor, HTTP client and
 * shutdown flag, and after shutdown getInstance builds a fresh one.
 */
package com.soltenia.speedx;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrades;
import com.norlania.speedx3d.R;
import com.tapjoy.TapjoyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendLink {
	private static final String TAG = "BackendLink";
	private static final boolean VERBOSE = false;
	
	/**
	 * Each constant's name is sent as the last segment of the request URI, so renaming a constant
	 * changes the endpoint it calls.
	 */
	public static enum Action {
		profile_login,
		profile_get,
		profile_update,
		profile_update_pouch,
		profile_clear_adfree,
		profile_update_adfree,
		profile_synchronize,
		profile_check_challenges_status,
		profile_activate_appleads,
		
		challenge_create, challenge_open, challenge_info, challenge_accept, challenge_finish,
		challenges_list, challenges_history,
		
		contest_score
	};
	
	/**
	 * Default base address. The "speedx.backend_uri" system property overrides it, and the action
	 * name is appended with no separator, so an override must end with a slash.
	 */
	private static final String BACKEND_URI = "https://game-backend.example/";
	/**
	 * Shared link. shutdown sets this to null, so the next getInstance call creates a new link
	 * with a fresh executor and client.
	 */
	private static BackendLink instance;
	
	private ExecutorService service;
	private HttpClient client;
	/**
	 * Set by shutdown and never cleared. login and update return early when it is set, and replies
	 * that arrive after it are not applied to game state.
	 */
	private boolean shutdown;
	
	/**
	 * Taken from the most recent profile_update reply, and 0 until one arrives.
	 */
	private int oneHourChallenges;
	/**
	 * Highest multiplayer score seen in profile_update replies. It is only ever raised, and each
	 * raise is also submitted to the multiplayer leaderboard.
	 */
	private int multiplayerScore;
	
	/**
	 * Returns false for the clear-ad-free, pouch-update and challenges-status actions, so their
	 * failures never show a generic or connection error. Server error codes 1 and 4 still show
	 * their messages for every action.
	 */
	private static boolean allowErrorMsg(Action a) {
		return
			Action.profile_clear_adfree != a &&
			Action.profile_update_pouch != a &&
            Action.profile_check_challenges_status != a
			;
	}
    
    
    /**
     * Base type for reply listeners. onError runs on the worker thread when the request fails or
     * the reply carries an "error" object.
     */
    public static interface Callback {
        public void onError();
    }

	/**
	 * execute casts the callback to this type for challenge_finish, so the reply is delivered
	 * through this method on the worker thread.
	 */
	public static interface ChallengeFinishCallback extends Callback {
	    public void onChallengeStatusReceived(JSONObject response);
	}

	public static interface ChallengesListCallback extends Callback {
        public void onChallengesListReceived(JSONObject response);
    }	

	/**
	 * Has the same method name as the list callback but is a separate type, because execute picks
	 * the cast by action.
	 */
	public static interface ChallengesHistoryCallback extends Callback {
        public void onChallengesListReceived(JSONObject response);
    }	

	/**
	 * Created only when activateAppLeads asks for a gift. Its empty onError means failures of that
	 * request are not shown.
	 */
	public static class ProfileActivateAppleadsCallback implements Callback {
	    public void onError() {

        }

	    /**
	     * Runs on the worker thread while the link's lock is held. optBoolean yields false when
	     * "activate" is missing, and when the flag is true the context is cast to GameActivity.
	     */
	    public void onProfileActivateAppleads(Context context, JSONObject result) {
	        boolean gift = result.optBoolean("activate");
	        if (gift) {
                GameActivity act = (GameActivity) context;
                act.notifyAppLeadsActivated();
	        }
	    }
	}
	
	/**
	 * Synchronized on the class, so concurrent first calls still create only one link.
	 */
	public static synchronized BackendLink getInstance() {
		if (null == instance) {
			instance = new BackendLink();
		}
		return instance;
	}
	
	/**
	 * Uploads the whole local profile plus any previous id and alias, and the reply is handled by
	 * handeLoginResponse. With clearLocalData, the local pouch, upgrades and stages are wiped
	 * before the payload is built, so the server receives them empty.
	 */
	public void login(final Context context, String playerId, String playerAlias,
	        String oldPlayerId, final String oldPlayerAlias, boolean clearLocalData) {
	    try {
	        synchronized (this) {
	            // Returns silently when shut down or when Storage reports no connection. Holding
	            // the lock keeps shutdown from interleaving between this check and the queueing.
	            if (shutdown || !Storage.isConnected()) {
	                return;
	            }
	            if (clearLocalData) {
	                Storage.getPouch().clear();
	                Upgrades.clear();
	                Stages.clear();
	            }
	            JSONObject data = createPlayerData(context, playerId, playerAlias, oldPlayerId, oldPlayerAlias);
	            execute(context, Action.profile_login, data, null);
	        }
	    } catch (JSONException ex) {
	        // JSON errors are rethrown unchecked, and every request method below does the same.
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * Sends the same payload as login but without any previous identity. The reply refreshes
	 * oneHourChallenges and multiplayerScore.
	 */
	public void update(final Context context, String playerId, String playerAlias) {
        try {
            synchronized (this) {
                if (shutdown || !Storage.isConnected()) {
                    return;
                }
                JSONObject data = createPlayerData(context, playerId, playerAlias, null, null);
                execute(context, Action.profile_update, data, null);
            }
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
    
	/**
	 * Applies the remote profile locally first, then reports this device's id as the owner of
	 * playerId. Unlike login, it checks neither the shutdown flag nor the connection before
	 * queueing. The context must be a GameActivity.
	 */
	public void synchronize(final Context context, String playerId, JSONObject remoteProfile) {
	    try {
	        syncPlayer((GameActivity) context, remoteProfile);
    	    JSONObject data = new JSONObject();
    	    Log.i("glGooglePlay", "playerId: "+playerId+", uuid: "+TapjoyUtil.getDeviceId(context));
    	    data.put("playerId", playerId);
    	    data.put("uuid", TapjoyUtil.getDeviceId(context));
    	    execute(context, Action.profile_synchronize, data, null);
	    } catch (JSONException ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * Sends both the previous and the new pouch. The server's resulting pouch is merged into the
	 * local one, and errors for this action are not shown.
	 */
	public void updatePouch(Context context, String playerId, Pouch old, Pouch pouch) {
	    try {
	        JSONObject data = createPouchUpdateData(context, playerId, old, pouch);
	        execute(context, Action.profile_update_pouch, data, null);
	    } catch (JSONException ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * A null peer leaves out the contestant fields. A successful reply starts the run with
	 * contender set to true.
	 */
	public void createChallenge(Context context, String playerId, User peer, int difficulty, int stake) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("playerId", playerId);
	        if (peer != null) {
	            data.put("contestant", peer.resourceID());
	            data.put("contestantAlias", peer.name);
	        }
	        data.put("difficulty", difficulty);
	        data.put("stake", stake);
	        execute(context, Action.challenge_create, data, null);
	    } catch (JSONException ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * Same as createChallenge, but peer must not be null and "rematch" carries the original
	 * challenge id.
	 */
	public void createRematch(Context context, String playerId, User peer, long originalId, int difficulty, int stake) {
        try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);
            data.put("contestant", peer.resourceID());
            data.put("contestantAlias", peer.name);
            data.put("difficulty", difficulty);
            data.put("stake", stake);
            data.put("rematch", originalId);
            execute(context, Action.challenge_create, data, null);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }	
		
	
	/**
	 * On success, the open challenges window is dismissed and the run starts with contender set to
	 * false.
	 */
	public void acceptChallenge(Context context, String playerId, long challengeId) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("playerId", playerId);
	        data.put("challengeId", challengeId);
	        execute(context, Action.challenge_accept, data, null);
	    } catch (JSONException ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * execute has no success case for challenge_open, so only errors from this request have any
	 * effect.
	 */
	public void openChallenge(Context context, long id, int result) {
	    try {
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("result", result);
            execute(context, Action.challenge_open, data, null);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	/**
	 * The status reply reaches cb on the worker thread. execute casts cb without checking, so it
	 * must be non-null.
	 */
	public void finishChallenge(Context context, long id, int result, final ChallengeFinishCallback cb) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("id", id);
	        data.put("result", result);
	        execute(context, Action.challenge_finish, data, cb);
	    } catch (JSONException ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * phase is sent under the key "cursor" only when it is non-null. The reply goes to cb on the
	 * worker thread.
	 */
	public void listChallenges(Context context, String playerId, String phase, final ChallengesListCallback cb) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("playerId", playerId);
	        if (phase != null) {
	            data.put("cursor", phase);
	        }
	        execute(context, Action.challenges_list, data, cb);
	    } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	/**
	 * The reply reaches cb on the worker thread through onChallengesListReceived.
	 */
	public void challengesHistory(Context context, final String playerId, final ChallengesHistoryCallback cb) {
	    try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);
            execute(context, Action.challenges_history, data, cb);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	

    /**
     * Returns the value cached by the latest profile_update reply, or 0 before any reply.
     */
    public int GetOneHourChallenges()
    {
        return oneHourChallenges;
    }
	
    public int GetMultiplayerScore()
    {
        return multiplayerScore;
    }
    
	
    
    /**
     * Failures of this action never show a message unless the server returns error code 1 or 4.
     */
    @Deprecated
	public void clearAdFree(final Context context, final String playerId) {
        try {
            JSONObject data = new JSONObject();
            data.put("playerId", playerId);
            execute(context, Action.profile_clear_adfree, data, null);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }
	
	/**
	 * The success reply is not applied to any local state.
	 */
	public void updateAdFree(final Context context, final String playerId, boolean adFree) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("playerId", playerId);
	        data.put("adFree", adFree);
	        execute(context, Action.profile_update_adfree, data, null);
	    } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	/**
	 * The reply is handled by handleCheckChallengesStatus, which can merge a server pouch. Errors
	 * for this action are not shown.
	 */
	public void checkChallengesStatus(Context context, String playerId) {
	    try {
	        JSONObject data = new JSONObject();
	        data.put("playerId", playerId);
	        execute(context, Action.profile_check_challenges_status, data, null);
	    } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	   /**
	    * Only errors from this request have an effect, since execute ignores the success reply for
	    * contest_score.
	    */
	   public void uploadContestScore(final Context context, final String playerID, int score) {
	        try {
	            JSONObject data = new JSONObject();
	            data.put("playerId", playerID);
	            data.put("score", score);
	            execute(context, Action.contest_score, data, null);
	        } catch (JSONException ex) {
	            throw new RuntimeException(ex);
	        }
	    }
	
	/**
	 * When gift is true, a ProfileActivateAppleadsCallback checks the reply's "activate" flag.
	 * When it is false, the reply is ignored and errors take the default path.
	 */
	public void activateAppLeads(Context context, String playerId, boolean gift) {
	    try {
    	    JSONObject data = new JSONObject();
    	    data.put("playerId", playerId); 
    	    if (gift) {
    	        ProfileActivateAppleadsCallback cb = new ProfileActivateAppleadsCallback();
    	        execute(context, Action.profile_activate_appleads, data, cb);
    	    } else {
    	        execute(context, Action.profile_activate_appleads, data, null);
    	    }
	    } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
	}
	
	/**
	 * shutdownNow tries to interrupt the running request and drops the queued ones. Replies that
	 * still complete skip the state updates because the flag is already set.
	 */
	public void shutdown() {
		synchronized(this) {
			shutdown = true;
			service.shutdownNow();
			instance = null;
		}
	}
	
	/**
	 * Queues one request on the single worker thread. The steps are: add packageId, POST, require
	 * status 200, read the body, parse it as JSON, then handle it as an error or dispatch it by
	 * action while holding the lock. Any exception along the way, including a bad cast, ends in
	 * the catch block.
	 */
	private void execute(final Context context, final Action request, final JSONObject data, final Callback cb) {
        service.execute(new Runnable() {
			public void run() {
				try {	
				    // This changes the caller's data object before it is sent.
				    data.put("packageId", context.getPackageName());
					HttpResponse response = client.execute(new JSONHttpPost(request.toString(), data));
					
					// Any status other than 200 becomes an IOException, so it takes the same catch
					// path as a network failure.
					if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
						throw new IOException("Server error " + String.valueOf(response.getStatusLine()));
					}
					
					HttpEntity entity = response.getEntity();
					BufferedReader in = new BufferedReader(
							new InputStreamReader( entity.getContent() , "utf-8")
					);
					
					StringBuilder buffer = new StringBuilder();
					String line;
					// readLine strips line breaks and the lines are joined without separators.
					// This is harmless here because JSON needs no line breaks between tokens.
					while(null != (line = in.readLine())) {
						buffer.append(line);
					}
					in.close();
					
					JSONObject result = new JSONObject(buffer.toString());
					// A reply containing "error" counts as a failure. A callback gets only
					// onError. Without a callback, a GameActivity gets a message chosen by the
					// error code. Any other context gets nothing.
					if (result.has("error")) {
					    if (cb != null) {
					        cb.onError();

					    } else if (context instanceof GameActivity) {
					        JSONObject error = result.getJSONObject("error");
    						// Code 4 (already accepted) and code 1 (insufficient funds) are shown
    						// for every action. Code 5 shows the server's "msg", and any other
    						// code shows a generic error, both only for actions allowed by
    						// allowErrorMsg.
    						switch(error.getInt("code")) {
    							case 4: {
    							    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    							        public void onClick(DialogInterface dialog, int which) {
    							            // Only the negative button refreshes the open
    							            // challenges window.
    							            if (DialogInterface.BUTTON_NEGATIVE == which) {
    							                ((GameActivity) context).refreshOpenChallengesWindow();
    							            }
    							        }
    							    };
    								((GameActivity) context).notifyError(context.getResources().getString(R.string.error_already_accepted), listener);
    								break;
    							}
    							case 1:
                                    ((GameActivity) context).notifyError(context.getResources().getString(R.string.error_insufficient_funds), null);
                                    break;
    							case 5:
    							    if (BackendLink.allowErrorMsg(request)) {
    							        ((GameActivity) context).notifyError(error.getString("msg"), null);
    							    }
    							    break;
    							default:
    							    if (BackendLink.allowErrorMsg(request)) {
    							        ((GameActivity) context).notifyError(null, null);
    							    }
    							    break;
    						}
    						return;
					    }
					    return;
					}
					
					
					// This is the same lock used by login, update and shutdown, so no state is
					// changed once shutdown has returned.
					synchronized(BackendLink.this) {
						if (!shutdown) {
							switch(request) {
							    case profile_login:
							        handeLoginResponse((GameActivity) context,result);
							        break;
							        
							    case profile_update:
							        // getInt throws when a key is missing, which sends the reply
							        // to the catch path.
							        oneHourChallenges = result.getInt("oneHourChallenges");
							        // Example: with 120 stored, a reply of 150 stores 150 and
							        // submits it, while a reply of 100 keeps 120 and submits
							        // nothing.
							        if (result.getInt("multiplayerScore") > multiplayerScore)
							        {
							            multiplayerScore = result.getInt("multiplayerScore");
                                        ((GameActivity)context).submitScore(((GameActivity)context).getString(R.string.leaderboard_multiplayer), result.getInt("multiplayerScore"));	
							        }
							        break;
							        
							    case profile_update_pouch:
							        Pouch pouch = new Pouch(result.getJSONObject("pouch"));
							        Storage.getPouch().sync(pouch);
							        break;

							    case profile_check_challenges_status:
                                    handleCheckChallengesStatus((GameActivity) context,result);
                                    break;
							    case profile_activate_appleads:
							        if (cb != null) {
							            ((ProfileActivateAppleadsCallback) cb).onProfileActivateAppleads(context,result);
							        }
							        break;

                                case challenge_create:
                                    handeChallengeStartRunResponse((GameActivity) context, result, true);
                                    break;
							        
                                // The open challenges window is dismissed before the run starts
                                // with contender set to false.
                                case challenge_accept:
                                    ((GameActivity) context).dissmisOpenChallengesWindow();
                                    handeChallengeStartRunResponse((GameActivity) context, result, false);
                                    break;
							        
                                // These casts assume the caller passed the matching callback type.
                                // A mismatched or null callback throws here and ends in the catch
                                // block.
                                case challenge_finish:
                                    ((ChallengeFinishCallback) cb).onChallengeStatusReceived(result);
                                    break;
                                    
                                case challenges_list:
                                    ((ChallengesListCallback) cb).onChallengesListReceived(result);
                                    break;

                                case challenges_history:
                                    ((ChallengesHistoryCallback) cb).onChallengesListReceived(result);
                                    break;
							}
						}
					}
					
				} catch(Exception e) {
					// A callback takes over error reporting. Without one, only actions allowed by
					// allowErrorMsg show the connection error, and only on a GameActivity.
					e.printStackTrace();
                    if (cb != null) {
                        cb.onError();
                    } else {
                        if (BackendLink.allowErrorMsg(request) && context instanceof GameActivity) {
                            ((GameActivity) context).notifyConnectionError();
                        }
                    }
				}
			};
		});
	}
	
	/**
	 * Moves to the UI thread. If the server profile's uuid matches this device's id, the remote
	 * profile is applied at once. Otherwise the whole reply is handed to notifyProfileSync.
	 */
	private static void handeLoginResponse(final GameActivity activity, final JSONObject result) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                String uuid = TapjoyUtil.getDeviceId(activity);
                try {
                    JSONObject player = result.getJSONObject("player");
                    if (player == null) {
                        activity.notifyConnectionError();
                    } else {
                        String remoteUUID = player.getString("uuid");
                        if (uuid.equals(remoteUUID)) {
                            syncPlayer(activity, result);
                        } else {
                            activity.notifyProfileSync(result);
                        }
                    }
                } catch (JSONException ex) {
                    // A missing "player" or "uuid" key ends here as a connection error.
                    activity.notifyConnectionError();
                }
            }
        });
    }
	
    /**
     * Moves to the UI thread. When the reply has both "finishedChallengesPrize" and "pouch", the
     * server pouch is merged into local storage. A malformed pouch is skipped silently. syncPlayer
     * also passes login replies here.
     */
    private static void handleCheckChallengesStatus(final GameActivity activity, final JSONObject result) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (result.has("directChallengesPending")) {
                    result.optInt("directChallengesPending");
                    result.optInt("rematchChallengesPending", 0);
                }
                
                if (result.has("finishedChallengesPrize")) {
                    result.optInt("finishedChallengesPrize");
                    if (result.has("pouch")) {
                        try {
                            Pouch pouch = new Pouch(result.getJSONObject("pouch"));
                            Storage.getPouchSafe(activity).sync(pouch);
                        } catch (JSONException ex) {}
                    }
                }
            }
        });
	    
	}
    
    /**
     * Reads the challenge parameters, takes the stake from the pouch, builds a run config and asks
     * the activity to start it. contender is true for created challenges and false for accepted
     * ones.
     */
    private static void handeChallengeStartRunResponse(final GameActivity activity, final JSONObject result, final boolean contender) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                JSONObject challenge;
                try {
                    challenge = result.getJSONObject("challenge");
                    if (challenge == null) {
                        activity.notifyConnectionError();
                    } else {
                        int difficulty = challenge.getInt("difficulty");
                        long id = challenge.getLong("id");
                        long rseed = challenge.getLong("rseed");
                        int stake = challenge.getInt("stake");
                        int contenderResult = challenge.getInt("contenderResult");
                        // Spends no more than the current balance. With a balance of 30 and a
                        // stake of 50, 30 is spent. With a balance of 80, 50 is spent.
                        Storage.getPouch().spendCredits(Math.min(Storage.getPouch().getBalance(), stake));
                        ChallengeModeConfig cfg = ChallengeModeConfig.create(
                                difficulty, contender, id, rseed, contenderResult, -1, stake);
                        activity.notifyRunChallenge(cfg);
                    }
                } catch (JSONException ex) {
                    activity.notifyConnectionError();
                }
            }
        });
    }
    
	/**
	 * Builds the profile body: id, optional alias, device id, pouch, and an "unlockables" object
	 * with the stage and upgrade arrays and the ad-free flag. Old id and alias are added only when
	 * non-null, which is how login reports a previous identity.
	 */
	private static JSONObject createPlayerData(Context context, String playerId, String playerAlias,
	        String oldPlayerId, String oldPlayerAlias) throws JSONException {
	    JSONObject data = new JSONObject();
        data.put("id", playerId);
        if (playerAlias != null) {
            data.put("alias", playerAlias);
        }
        data.put("uuid", TapjoyUtil.getDeviceId(context));
        data.put("pouch", Storage.getPouch().toJSON());
		
        JSONObject unlockables = new JSONObject();
        unlockables.put("stages", toJSONArray(Stages.getData()));
        unlockables.put("upgrades", toJSONArray(Upgrades.getData()));
        // Inverted: adFree is true when Storage reports that ads are disabled.
        unlockables.put("adFree", !Storage.areAdsEnabled());
        data.put("unlockables", unlockables);
		
        if (oldPlayerId != null) {
            data.put("oldId", oldPlayerId);
        }
        if (oldPlayerAlias != null) {
            data.put("oldAlias", oldPlayerAlias);
        }
        
        return data;
	}
    
    /**
     * Both old and pouch must be non-null, since toJSON is called on each.
     */
    private static JSONObject createPouchUpdateData(Context context, String playerId, Pouch old, Pouch pouch) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("playerId", playerId);
        data.put("old", old.toJSON());
        data.put("pouch", pouch.toJSON());
        return data;
    }
    
	/**
	 * Copies each int in order, so [2, 0, 5] becomes [2, 0, 5] and an empty array gives an empty
	 * JSONArray.
	 */
	private static JSONArray toJSONArray(int[] arr) {
		JSONArray json = new JSONArray();
		for (int i=0, n=arr.length; i<n; json.put(arr[i++]));
		return json;
	}
    
	/**
	 * Inverse of toJSONArray. getInt throws JSONException when an element cannot be read as an
	 * int.
	 */
	private static int[] toIntArray(JSONArray json) throws JSONException {
		int[] arr = new int[json.length()];
		for (int i=0, n=arr.length; i<n; i++) {
			arr[i] = json.getInt(i);
		}
		return arr;
	}
	
	/**
	 * Does nothing unless Storage is connected. It applies the reply's "player" object: merges the
	 * pouch, replaces upgrades only when present, and replaces stages, which must be present. It
	 * then notifies login and processes any challenge status fields in the same reply.
	 */
	private static void syncPlayer(GameActivity activity, JSONObject result) throws JSONException {
        if (Storage.isConnected()) {
            JSONObject profileData = result.getJSONObject("player");
            Pouch pouch = new Pouch(profileData.getJSONObject("pouch"));
            Storage.getPouch().sync(pouch);
            
            JSONObject unlockablesData = profileData.getJSONObject("unlockables");
            if (unlockablesData.has("upgrades")) {
                int[] u = toIntArray(unlockablesData.getJSONArray("upgrades"));
                Upgrades.sync(u);
            }
            
            // This runs one way only: a remote false never turns ads back on locally.
            if (unlockablesData.optBoolean("adFree", false) && Storage.areAdsEnabled()) {
                // if remote state has ad free, disable ads locally
                Storage.updateAdFreeCounter(1);
            }
            // A missing "stages" array throws JSONException after the pouch and upgrades have
            // already been applied.
            int[] s = toIntArray(unlockablesData.getJSONArray("stages"));
            Stages.sync(s);
            activity.notifyLoggedIn();
            
            handleCheckChallengesStatus(activity, result);
        }
    }
    
	/**
	 * A POST whose URI is the base address plus the action name and whose body is the data as
	 * UTF-8 JSON.
	 */
	private class JSONHttpPost extends HttpPost {
		
		public JSONHttpPost(String request, JSONObject data) throws IOException, URISyntaxException {
			super();
			// Example: with the default base, profile_login posts to the base address followed
			// directly by "profile_login".
			setURI(new URI(System.getProperty("speedx.backend_uri", BACKEND_URI) + request));
			setHeader("Content-Type", "application/json;charset=utf-8");
			setEntity(new StringEntity(data.toString(), "utf-8"));
		}
	}
	
	/**
	 * A single-thread executor runs requests one at a time. The client allows 10 s to connect and
	 * 15 s between reads, with a 64 KiB socket buffer.
	 */
	private BackendLink() {
		service = Executors.newSingleThreadExecutor();
		shutdown = false;
		
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpConnectionParams.setSocketBufferSize(params, 65536);
		client = new DefaultHttpClient(params);
		
	}
}
