package com.soltenia.speedx.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.soltenia.speedx.store.Consts.PurchaseState;
import com.soltenia.speedx.store.Consts.ResponseCode;

/**
 * The UI side of billing, registered with StoreHandler. Purchase state changes reach
 * onPurchaseStateChange on the handler's thread, after StoreHandler has applied them.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(String productId, String developerPayload,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);

    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Cannot start the buy page", e);
        }
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload);
            }
        });
    }
}
