// Stand-in for the AdColony SDK: a video ad that is never available, so nothing plays.
package com.jirbo.adcolony;

public class AdColonyVideoAd {
    public void offerV4VC(AdColonyVideoListener listener, boolean showPopups) {
    }

    public boolean getV4VCAvailable() {
        return false;
    }
}
