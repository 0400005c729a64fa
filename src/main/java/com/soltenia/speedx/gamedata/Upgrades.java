/*
 * Keeps one shared static table of seven upgrades and manages their bought levels, unlock levels
 * and prices. Bought levels are loaded from Storage by init, merged with profile data by sync
 * (which never lowers a level), written back by save, and reset by clear. Unlock levels are raised
 * by unlockUpgrades from the number of races, and the class's static initialiser runs it once with
 * zero. Prices come from the updater's XML document when it is available and are cached in shared
 * preferences, or they are restored from that cache. Array position ties everything together:
 * saved arrays, profile data and XML elements are all matched to upgrades by index.
 */
package com.soltenia.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltenia.speedx.update.AppUpdater;
import com.norlania.speedx3d.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Upgrades {

	/**
	 * The order here is the index used by getData, sync, init and UpdateItemsDecription, so
	 * reordering entries would misalign saved levels and XML prices. Each prices array has exactly
	 * levels entries, and UpdateItemsDecription overwrites those arrays in place.
	 */
	private static Upgrade[] upgrades = {
			new Upgrade("flow_control",		2, 15, 30),
			new Upgrade("strong_shields",	3, 15, 20, 35),
			new Upgrade("add_shield_slot",	2, 25, 40),
			new Upgrade("shields_recharger",3, 20, 25, 35),
			new Upgrade("tachyon_torpedo",	3, 15, 30, 45),
			new Upgrade("phase_shift",		2, 25, 55),
			new Upgrade("tachyon_boost",	2, 10, 15)};

	static { unlockUpgrades(0); }

	// ----------------------------------------------------------------------
	// DATA IO
	
	private static String UPGRADES_DATA_KEY = "__upgrades_status__";

	/**
	 * @return current upgrades data to save in storage
	 */
	public static int[] getData() {
		// Builds one slot per upgrade in table order, for example [1, 0, 2, 0, 0, 0, 0]. Only
		// bought levels are stored, because unlock levels are recomputed by unlockUpgrades.
		int[] upgradesStatus = new int[upgrades.length];
		for (int i = 0; i < upgrades.length; i++) {
			upgradesStatus[i] = upgrades[i].activeLevels;
		}
		return upgradesStatus;
	}
	
	/**
	 * Fills game upgrades data with maximum ever purchased upgrades
	 * @param data data loaded from profile
	 */
	public static void sync(int[] data) {
		boolean dirty = false;
		// The loop stops at the shorter array. Extra profile entries are ignored, and upgrades
		// with no matching entry keep their current level.
		for (int i = 0; i < upgrades.length && i < data.length; i++) {
			int prev = upgrades[i].activeLevels;
			// Takes the higher value, so a profile can only raise a level. For example, current 2
			// with data 1 stays 2, while current 0 with data 2 becomes 2.
			upgrades[i].activeLevels = Math.max(data[i], upgrades[i].activeLevels);
			if (upgrades[i].activeLevels < 0) {
				upgrades[i].activeLevels = 0;
			}
			// The flag records whether any level moved, so storage is written only when the merge
			// changed something.
			dirty = dirty || upgrades[i].activeLevels != prev;
		}
		if (dirty) {
			save();
		}
	}
	
	public static void save() {
		// Persists only the bought levels from getData under the fixed key; the read side is init.
		Storage.save(UPGRADES_DATA_KEY, getData());
	}

	public static void init(Context context) {
		// The cast assumes the key holds an int[] written by save. A null result means nothing was
		// saved, and the levels are left as they are.
		int[] upgradesStatus = (int[])Storage.load(UPGRADES_DATA_KEY);
		if (upgradesStatus != null) {
			for (int i = 0; i < upgrades.length && i < upgradesStatus.length; i++) {
				// Unlike sync, this overwrites the level, so a stored value can lower it. Negative
				// values are raised to 0, but there is no cap at levels.
				upgrades[i].activeLevels = upgradesStatus[i];
				if (upgrades[i].activeLevels < 0) {
					upgrades[i].activeLevels = 0;
				}
			}
		}
	}

	/**
	 * Resets only bought levels. Unlock levels stay as they are, and nothing is saved until save
	 * is called.
	 */
	public static void clear() {
		for (int i = 0; i < upgrades.length; i++) {
			upgrades[i].activeLevels = 0;
		}
	}

	// ----------------------------------------------------------------------
	
	public static boolean canBuy() {
		// True when some upgrade has an unlocked level that has not been bought yet, for example
		// active 1 with unlocked 2.
		for (int i = 0; i < upgrades.length; i++) {
			if (upgrades[i].activeLevels < upgrades[i].unlockedLevels) return true;
		}
		return false;
	}

	public static boolean hasBoughtUpgrades() {
		for (int i = 0; i < upgrades.length; i++) {
			if (upgrades[i].activeLevels > 0) return true;
		}
		return false;
	}

	public static int getUpgradesCount() { 
		return upgrades.length;
	}
	
	/**
	 * Indexes the array directly, so a position outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Upgrade getUpgrade(int position) { 
		return upgrades[position];
	}
	
	public static Upgrade getUpgrade(String name) { 
		// Matching ignores case. The method returns null when no upgrade has that name, and a null
		// argument throws NullPointerException.
		for (int i = 0; i < upgrades.length; i++) {
			if (name.equalsIgnoreCase(upgrades[i].name)) return upgrades[i];
		}
		return null;
	}
	
	/**
	 * Calculates unlocked levels for all upgrades
	 * for given number of unlocked races
	 * @return true if any new level got unlocked
	 */
	public static boolean unlockUpgrades(int racesCount) { 
		// Thresholds are cumulative and unlock levels only rise. Starting fresh, a count of 15
		// raises shields_recharger to 2, strong_shields to 2 and phase_shift to 1, and returns
		// true. Calling again with 15 returns false. Each call is written before the || so that
		// short-circuiting never skips it.
		boolean unlocked = false;
		// These first-level unlocks ignore the returned flag, so they are never reported as new.
		// The static initialiser has already applied them anyway.
		setUnlockedLevel("flow_control", 1);
		setUnlockedLevel("add_shield_slot", 1);
		setUnlockedLevel("shields_recharger", 1);
		setUnlockedLevel("tachyon_torpedo", 1);
		setUnlockedLevel("tachyon_boost", 1);
		setUnlockedLevel("strong_shields", 1);
		if (racesCount >= 7) {
			unlocked = setUnlockedLevel("shields_recharger", 2) || unlocked;
		}
		if (racesCount >= 12) {
			unlocked = setUnlockedLevel("strong_shields", 2) || unlocked;
		}
		if (racesCount >= 15) {
			unlocked = setUnlockedLevel("phase_shift", 1) || unlocked;
		}
		if (racesCount >= 20) {
			unlocked = setUnlockedLevel("flow_control", 2) || unlocked;
		}
		if (racesCount >= 24) {
			unlocked = setUnlockedLevel("strong_shields", 3) || unlocked;
		}
		if (racesCount >= 26) {
			unlocked = setUnlockedLevel("tachyon_torpedo", 2) || unlocked;
		}
		if (racesCount >= 33) {
			unlocked = setUnlockedLevel("add_shield_slot", 2) || unlocked;
		}
		if (racesCount >= 36) {
			unlocked = setUnlockedLevel("phase_shift", 2) || unlocked;
		}
		if (racesCount >= 38) {
			unlocked = setUnlockedLevel("tachyon_boost", 2) || unlocked;
		}
		if (racesCount >= 40) {
			unlocked = setUnlockedLevel("tachyon_torpedo", 3) || unlocked;
		}
		if (racesCount >= 42) {
			unlocked = setUnlockedLevel("shields_recharger", 3) || unlocked;
		}
		if (unlocked) {
			System.out.println("NEW UNLOCKS ON RACE " + racesCount);
		}
		return unlocked;
	}

	/**
	 * Never lowers a level and reports true only on a real increase. An unknown name makes
	 * getUpgrade return null, which throws NullPointerException here.
	 */
	private static boolean setUnlockedLevel(String name, int level) {
		boolean unlocked;
		Upgrade upgrade = getUpgrade(name);
		if (upgrade.unlockedLevels < level) {
			upgrade.unlockedLevels = level;
			unlocked = true;
		} else {
			unlocked = false;
		}
		return unlocked;
	}

	
	/** Updates upgrades prices from the updater's XML document, or restores the saved ones */
	public static void UpdateItemsDecription(Context context) {
		// A null document sends control to the fallback branch, which reads cached prices from
		// preferences.
		Document xmlDoc = AppUpdater.GetXmlDoc();
		if (xmlDoc != null)
		{
			//Load prices for upgrades
			Element upgrade_el = null;
			NodeList nodelist_price = null;
			
			// The nth Upgrade element maps to upgrades[n], and its Price children map in order to
			// prices[0], prices[1] and so on. A missing node throws NullPointerException and
			// non-numeric text throws NumberFormatException. Either one stops the method after
			// earlier prices were already changed but before anything is committed.
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(0);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[0].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[0].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(1);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[1].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[1].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			upgrades[1].prices[2] = Integer.parseInt(nodelist_price.item(2).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(2);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[2].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[2].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(3);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[3].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[3].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			upgrades[3].prices[2] = Integer.parseInt(nodelist_price.item(2).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(4);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[4].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[4].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			upgrades[4].prices[2] = Integer.parseInt(nodelist_price.item(2).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(5);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[5].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[5].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			
			upgrade_el = (Element) xmlDoc.getElementsByTagName("Upgrade").item(6);
			nodelist_price = upgrade_el.getElementsByTagName("Price");
			upgrades[6].prices[0] = Integer.parseInt(nodelist_price.item(0).getTextContent());
			upgrades[6].prices[1] = Integer.parseInt(nodelist_price.item(1).getTextContent());
			
			//Save prices to preferences for future use
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Each key is read from a string resource. The same keys, in the same index order, are
			// read back in the else branch.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(context.getString(R.string.key_upgrade_flow_control_price_0), upgrades[0].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_flow_control_price_1), upgrades[0].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_fractal_shields_price_0), upgrades[1].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_fractal_shields_price_1), upgrades[1].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_fractal_shields_price_2), upgrades[1].prices[2]);
			editor.putInt(context.getString(R.string.key_upgrade_shields_modulator_price_0), upgrades[2].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_shields_modulator_price_1), upgrades[2].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_shield_recharger_price_0), upgrades[3].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_shield_recharger_price_1), upgrades[3].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_shield_recharger_price_2), upgrades[3].prices[2]);
			editor.putInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_0), upgrades[4].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_1), upgrades[4].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_2), upgrades[4].prices[2]);
			editor.putInt(context.getString(R.string.key_upgrade_phase_shift_price_0), upgrades[5].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_phase_shift_price_1), upgrades[5].prices[1]);
			editor.putInt(context.getString(R.string.key_upgrade_tachyon_boost_price_0), upgrades[6].prices[0]);
			editor.putInt(context.getString(R.string.key_upgrade_tachyon_boost_price_1), upgrades[6].prices[1]);
			// commit writes synchronously, so the cached prices are on disk before the method
			// returns.
			editor.commit();
		}
		else
		{
			// Each default equals the price given in the table's constructor call, so when no
			// values are cached the initial prices are restored.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			upgrades[0].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_flow_control_price_0), 15);
			upgrades[0].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_flow_control_price_1), 30);
			upgrades[1].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_fractal_shields_price_0), 15);
			upgrades[1].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_fractal_shields_price_1), 20);
			upgrades[1].prices[2] = prefs.getInt(context.getString(R.string.key_upgrade_fractal_shields_price_2), 35);
			upgrades[2].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_shields_modulator_price_0), 25);
			upgrades[2].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_shields_modulator_price_1), 40);
			upgrades[3].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_shield_recharger_price_0), 20);
			upgrades[3].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_shield_recharger_price_1), 25);
			upgrades[3].prices[2] = prefs.getInt(context.getString(R.string.key_upgrade_shield_recharger_price_2), 35);
			upgrades[4].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_0), 15);
			upgrades[4].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_1), 30);
			upgrades[4].prices[2] = prefs.getInt(context.getString(R.string.key_upgrade_tachyon_torpedo_price_2), 45);
			upgrades[5].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_phase_shift_price_0), 25);
			upgrades[5].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_phase_shift_price_1), 55);
			upgrades[6].prices[0] = prefs.getInt(context.getString(R.string.key_upgrade_tachyon_boost_price_0), 10);
			upgrades[6].prices[1] = prefs.getInt(context.getString(R.string.key_upgrade_tachyon_boost_price_1), 15);
		}
	}
	
	//-----------------------------------------------------------------------
	//NO INSTANCES
	private Upgrades() {}

}
