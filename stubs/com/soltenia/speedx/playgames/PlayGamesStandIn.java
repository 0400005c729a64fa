/*
 * Stand-in for the Google Play games service (sign-in, achievements, leaderboards), which cannot
 * be had here. It signs in one local player, remembered in its own preferences, and keeps what is
 * submitted while that player is signed in: the best score per board, the unlocked achievements,
 * the steps of incremental ones and the reported progress.
 */
package com.soltenia.speedx.playgames;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.TreeSet;
import java.util.UUID;

public class PlayGamesStandIn {

    private final SharedPreferences prefs;
    private volatile boolean signedIn;
    private final HashMap<String, Integer> scores = new HashMap<String, Integer>();
    private final HashMap<String, Integer> steps = new HashMap<String, Integer>();
    private final HashMap<String, String> progress = new HashMap<String, String>();
    private final TreeSet<String> unlocked = new TreeSet<String>();

    public PlayGamesStandIn(Context context) {
        prefs = context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
        signedIn = prefs.getBoolean("signed_in", false);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public synchronized void signIn() {
        if (!prefs.contains("player_id")) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString()).commit();
        }
        prefs.edit().putBoolean("signed_in", signedIn = true).commit();
    }

    public synchronized void signOut() {
        prefs.edit().putBoolean("signed_in", signedIn = false).commit();
    }

    /** Null while no player is signed in. */
    public String getPlayerId() {
        return signedIn ? prefs.getString("player_id", null) : null;
    }

    public String getPlayerName() {
        // Made from the local id here; Play Games gives the account's own display name.
        return signedIn ? "Player " + getPlayerId().substring(0, 6) : null;
    }

    public synchronized void submitScore(String board, int score) {
        // A higher score always wins here; Play Games boards may rank lower scores first.
        if (signedIn && (!scores.containsKey(board) || scores.get(board) < score)) {
            scores.put(board, score);
        }
    }

    public synchronized void unlockAchievement(String id) {
        if (signedIn) {
            unlocked.add(id);
        }
    }

    public synchronized void incrementAchievement(String id, int n) {
        if (signedIn) {
            // Steps add up without limit and never unlock; Play Games unlocks the achievement when
            // its steps reach the set total.
            steps.put(id, (steps.containsKey(id) ? steps.get(id) : 0) + n);
        }
    }

    public synchronized void setProgress(String key, String value) {
        if (signedIn) {
            progress.put(key, value);
        }
    }

    /** What the achievements screen shows. */
    public synchronized String getAchievements() {
        return "Unlocked: " + unlocked + "\nSteps: " + steps + "\nProgress: " + progress;
    }

    /** What the leaderboards screen shows. */
    public synchronized String getLeaderboards() {
        return "Best scores: " + scores;
    }
}
