// Stand-in for the old AdMob SDK (com.google.ads): banner sizes.
package com.google.ads;

public class AdSize {
    /**
     * These carry no width or height, unlike AdMob's sizes.
     */
    public static final AdSize BANNER = new AdSize(), IAB_BANNER = new AdSize(), IAB_LEADERBOARD = new AdSize();
}
