// Stand-in for the old AdMob SDK (com.google.ads): an interstitial that has nothing to show.
package com.google.ads;

public class InterstitialAd implements Ad {
    public void show() {
    }
}
