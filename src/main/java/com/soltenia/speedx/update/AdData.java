/*
 * Holds one ad placement's settings and its running call counter.
 */
package com.soltenia.speedx.update;

class AdData
{
	public int isActive;
    public int startValue;
    public int frequency;
    public int reset;
    public int currentValue;
}
