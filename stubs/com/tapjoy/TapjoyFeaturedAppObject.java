// Stand-in for the Tapjoy SDK: a featured app (never handed out by the stand-in).
package com.tapjoy;

public class TapjoyFeaturedAppObject {
    public String name, cost, description, redirectURL, iconURL;
    public int amount;
}
