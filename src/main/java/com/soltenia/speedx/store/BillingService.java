package com.soltenia.speedx.store;

import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingStandIn;

/**
 * Sends billing requests to the market and hands its answers to StoreHandler. Purchase state
 * changes reach StoreHandler.purchaseResponse with the application context, so a purchase is
 * applied even when it completes after unbind.
 */
public class BillingService {

    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    public static class RestoreTransactions {
    }

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        StoreHandler.checkBillingSupportedResponse(MarketBillingStandIn.checkBillingSupported());
        return true;
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        final Context appContext = mContext.getApplicationContext();
        StoreHandler.buyPageIntentResponse(MarketBillingStandIn.requestPurchase(mContext, productId,
                developerPayload, new MarketBillingStandIn.Receiver() {
            public void onPurchaseStateChanged(int purchaseState, String productId, String orderId,
                    long purchaseTime, String developerPayload) {
                StoreHandler.purchaseResponse(appContext, Consts.PurchaseState.valueOf(purchaseState),
                        productId, orderId, purchaseTime, developerPayload);
            }
        }), new Intent());
        StoreHandler.responseCodeReceived(mContext, new RequestPurchase(productId, developerPayload),
                Consts.ResponseCode.RESULT_OK);
        return true;
    }

    public boolean restoreTransactions() {
        MarketBillingStandIn.restoreTransactions();
        StoreHandler.responseCodeReceived(mContext, new RestoreTransactions(),
                Consts.ResponseCode.RESULT_OK);
        return true;
    }

    /**
     * Ends this link to the market; it needs setContext again before another request.
     */
    public void unbind() {
        mContext = null;
    }
}
