package com.soltenia.speedx.gamedata;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * One purchasable upgrade: its resource key prefix, its level prices, and how many levels are
 * bought and unlocked.
 */
public class Upgrade {
	
	/** Identifier of the package holding resources */
	private static final String CLS = "com.norlania.speedx3d";
	
	/**
	 * Prefix for the string ids name, name_desc, name_long_desc and the drawable id ic_name.
	 */
	public final String name;//name and icon string-resources identifier prefix
	public final int levels;//number of upgrade levels
	public final int[] prices;//prices of the upgrade levels
	
	/** number of active upgrade levels : starts from 0 up to {@link #levels} */
	public int activeLevels;
	/** number of unlocked upgrade levels : starts from 0 up to {@link #levels} */
	public int unlockedLevels;

	/**
	 * prices is held as passed, not copied, so the caller's array and this object share the same
	 * values.
	 */
	public Upgrade(String name, int levels, int... prices) {
		this.name = name;
		this.levels = levels;
		this.prices = prices;
	}

	/**
	 * @param resources
	 * @return localized name of this upgrade
	 */
	public String getName(Resources resources) {
		// Lookup uses the fixed package name, not the running package; a missing id yields 0 and
		// is only logged, then passed on.
		int id = resources.getIdentifier(name, "string", CLS);
		if (id == 0) System.out.println("NAME ID NOT FOUND: " + name);
		return resources.getString(id);
	}

	/**
	 * @param resources
	 * @return localized description of this upgrade
	 */
	public String getDescription(Resources resources) {
		int id = resources.getIdentifier(name + "_desc", "string", CLS);
		if (id == 0) System.out.println("DESC ID NOT FOUND: " + name);
		return resources.getString(id);
	}

	/**
	 * @param resources
	 * @return localized extended description of this upgrade
	 */
	public String getLongDesc(Resources resources) {
		int id = resources.getIdentifier(name + "_long_desc", "string", CLS);
		if (id == 0) System.out.println("LONG DESC ID NOT FOUND: " + name);
		return resources.getString(id);
	}

	/**
	 * @param resources
	 * @return icon of this upgrade
	 */
	public Drawable getIcon(Resources resources) {
		int id = resources.getIdentifier("ic_" + name, "drawable", CLS);
		if (id == 0) System.out.println("ICON ID NOT FOUND: " + name);
		return resources.getDrawable(id);
	}

	/**
	 * True when every unlocked level is already bought, e.g. active 1 and unlocked 1; a fresh
	 * upgrade with both at 0 also counts as locked.
	 */
	public boolean isLocked() {
		return activeLevels == unlockedLevels;
	}

	/** @return true if this upgrade cannot be increased any more */
	public boolean isMaxed() {
		return activeLevels >= levels;
	}

	/** @return price for the next level of this upgrade */
	public int getPrice() {
		// activeLevels is the index of the next level, so level 2 of strong_shields costs
		// prices[1], 20 by default.
		return isMaxed() ? 0 : prices[activeLevels];
	}

}
