package com.soltenia.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.soltenia.speedx.utils.Base64Serializer;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Storage is used to save local data between executions. It has an API for saving and loading {@link Serializable} objects,
 * and stores them encrypted in the default shared preferences.
 * <p>
 * It also holds the shared {@link Pouch} data.
 */
public class Storage {

    private static final String TAG = "Storage";

    /**
     * Key for the global pouch data stored locally.
     */
    private static final String KEY_UID = "__install__info__";

    /**
     * Current amount of total ad-free games
     */
    private static final String KEY_AD_FREE = "__adfree__";

    private static Object lock = new Object();

    private static Context ctx;
    private static Pouch pouch;

    /**
     * Initializes storage and loads or creates the pouch.
     */
    public static void init(Context ctx) {

        synchronized (lock) {

            // Only the first context is kept. Later calls are ignored until shutdown or
            // getPouchSafe clears ctx.
            if (Storage.ctx == null) {
                Storage.ctx = ctx;
                pouch = (Pouch) load(KEY_UID);
                if (pouch == null) {
                    pouch = new Pouch();
                    Log.d(TAG, "New pouch created -> " + pouch);
                } else {
                    Log.d(TAG, "Pouch loaded -> " + pouch);
                }
            }
        }
    }

    /**
     * Removes all pouch listeners and disconnects storage from the context.
     */
    public static void shutdown() {
        synchronized (lock) {
            if (isConnected()) {
                pouch.removeAllListeners();
                ctx = null;
                pouch = null;
            }
        }
    }

    /**
     * Returns true iff storage is connected to application context, and can be used to store
     * data properly.
     */
    public static boolean isConnected() {

        synchronized (lock) {

            return ctx != null;
        }
    }

    /**
     * Saves data into storage with a given tag.
     *
     * @param tag key for this value
     * @param data an object to be stored
     */
    public static void save(String tag, Serializable data) {

        String encodedData = null;
        synchronized (lock) {

            if (isConnected()) {

                // Encryption happens under the lock, but the preference write below does not. The
                // write uses ctx read again outside the lock.
                encodedData = Base64Serializer.serializeSecure(data, getKey());
            }
        }

        if (encodedData != null) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(tag, encodedData);
            editor.commit();
        }
    }

    /**
     * Fetches a {@link Serializable} data from preferences by key.
     *
     * @param tag key
     * @return object which was previously saved with this key or null
     */
    public static Object load(String tag) {

        // Needs a connected context. getKey dereferences ctx before the try in the private load.
        Object out = load(tag, getKey());
        return out;
    }

    /**
     * Returns a pouch loaded from global preferences
     * @return unique pouch for this install
     */
    public static Pouch getPouch() {

        return pouch;
    }

    /**
     * Returns the pouch, re-initializing storage if it is bound to a different context.
     * @param ctx context for storage, not used if storage is already configured with it
     * @return pouch
     */
    public static Pouch getPouchSafe(Context ctx) {

        synchronized (lock) {
            // Compares contexts by reference. A different context drops the current binding so
            // that init reloads the pouch.
            if (Storage.ctx != ctx) {
                Storage.ctx = null;
                Storage.init(ctx);
            }

            return pouch;
        }
    }

    /**
     * Returns false if ads are temporarily disabled.
     */
    public static boolean areAdsEnabled() {
        // Ads are on only while no ad-free games are queued. A negative counter also counts as
        // enabled.
        return getAdFreeCounter() <= 0;
    }

    /**
     * Adds or subtracts counter for ad-free game sessions.
     * @param inc, 1 if ads should be suppressed for a single game, -1 if single ad-free game was
     *            already played.
     */
    public static void updateAdFreeCounter(int inc) {
        // Read-then-write without the lock, so two concurrent updates can lose one increment.
        save(KEY_AD_FREE, getAdFreeCounter() + inc);
    }

    /**
     * @return current amount of ad free games enqueued for the player, zero if nothing is stored.
     */
    private static int getAdFreeCounter() {

        Integer adFreeData = (Integer) load(KEY_AD_FREE);
        int adFreeCounter = adFreeData == null ? 0 : adFreeData;
        return adFreeCounter;
    }

    /**
     * Fetches a {@link Serializable} data from preferences by key and decrypts it.
     *
     * @param tag key
     * @param key key to decrypt with
     * @return object which was previously saved with this key or null
     */
    private static Object load(String tag, byte[] key) {

        Object o = null;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            String encodedData = preferences.getString(tag, null);
            if (encodedData != null) {

                o = Base64Serializer.deserializeSecure(encodedData, key);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return o;
    }

    private Storage() {}

    /**
     * Builds a 32 byte key from the device id, or from a random id stored in preferences when there is none.
     */
    private static byte[] getKey() {

        String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            aid = prefs.getString("__install__id__", null);
            if (aid == null) {
                final SecureRandom r = new SecureRandom();
                final String seed = "qwertyuiopasdfghjklzxcvbnm1234567890";
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < 32; ++i) {
                    str.append(seed.charAt(r.nextInt(seed.length())));
                }
                aid = str.toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("__install__id__", aid);
                editor.commit();
            }
        }

        // The id bytes are truncated or zero-padded to exactly 32 bytes. Changing the id source
        // makes previously stored values unreadable.
        byte[] binary = aid.getBytes();
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; ++i) {
            if (i < binary.length) {
                key[i] = binary[i];
            } else {
                key[i] = 0;
            }
        }
        return key;
    }

}
