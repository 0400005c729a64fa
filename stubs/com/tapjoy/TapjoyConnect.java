// Stand-in for the Tapjoy SDK's connection: no offers or ads; keeps the user's points (from 0) and answers on the caller's thread.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    private static final String CURRENCY = "Credits";
    private static final TapjoyConnect instance = new TapjoyConnect();
    private int points;

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void getDisplayAd(TapjoyDisplayAdNotifier notifier) {
        notifier.getDisplayAdResponseFailed("No ad available");
    }

    public void getFeaturedApp(TapjoyFeaturedAppNotifier notifier) {
        notifier.getFeaturedAppResponseFailed("No featured app available");
    }

    public void showOffers() {
    }

    public synchronized void getTapPoints(TapjoyNotifier notifier) {
        notifier.getUpdatePoints(CURRENCY, points);
    }

    public synchronized void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        if (amount > points) {
            notifier.getSpendPointsResponseFailed("Not enough points");
            return;
        }
        points -= amount;
        notifier.getSpendPointsResponse(CURRENCY, points);
    }

    /** Test hook: the user earned points on the offer wall. */
    public synchronized void awardTapPoints(int amount) {
        points += amount;
    }
}
