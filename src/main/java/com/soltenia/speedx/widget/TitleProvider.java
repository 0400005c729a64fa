/*
 * Supplies a display title string for each position index.
 */
package com.soltenia.speedx.widget;

public interface TitleProvider {
	
	public String getTitle(int position);
	
}
