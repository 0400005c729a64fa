/*
 * Stand-in for the Android Market's in-app billing service, which cannot be had here. It says
 * billing is supported and holds each purchase request as a pending, unpaid order. Nothing in it
 * pays an order: only a test's own call (completePurchase, cancelPurchase, refundPurchase) sends
 * a purchase state change (0 purchased, 1 canceled, 2 refunded, the market's numbering) to the
 * receiver the request came with.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MarketBillingStandIn {

    public interface Receiver {
        void onPurchaseStateChanged(int purchaseState, String productId, String orderId,
                long purchaseTime, String developerPayload);
    }

    private static class Order {
        String productId;
        String developerPayload;
        String orderId;
        Receiver receiver;
        boolean paid;
        long purchaseTime;
    }

    private static final ArrayList<Order> orders = new ArrayList<Order>();
    private static int orderCount;

    /**
     * True without asking anything; the market's CHECK_BILLING_SUPPORTED request answers with a
     * response code that can say billing is unavailable.
     */
    public static boolean checkBillingSupported() {
        return true;
    }

    /**
     * Holds a pending order and returns the buy page intent, a page this stand-in does not have.
     */
    public static synchronized PendingIntent requestPurchase(Context context, String productId,
            String developerPayload, Receiver receiver) {
        Order order = new Order();
        order.productId = productId;
        order.developerPayload = developerPayload;
        order.orderId = "stand-in-order-" + (++orderCount);
        order.receiver = receiver;
        orders.add(order);
        return PendingIntent.getActivity(context, orderCount,
                new Intent("com.android.vending.billing.standin.BUY_PAGE")
                        .putExtra("productId", productId), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Keeps no purchases to restore, so nothing is sent again.
     */
    public static void restoreTransactions() {
    }

    /** Pays the latest pending order of productId; false if there is none. */
    public static boolean completePurchase(String productId) {
        return send(productId, false, 0);
    }

    /** Cancels the latest paid order of productId; false if there is none. */
    public static boolean cancelPurchase(String productId) {
        return send(productId, true, 1);
    }

    /** Refunds the latest paid order of productId; false if there is none. */
    public static boolean refundPurchase(String productId) {
        return send(productId, true, 2);
    }

    private static boolean send(String productId, boolean paid, int purchaseState) {
        Order order = null;
        synchronized (MarketBillingStandIn.class) {
            for (int i = orders.size() - 1; i >= 0 && order == null; i--) {
                if (orders.get(i).productId.equals(productId) && orders.get(i).paid == paid) {
                    order = orders.get(i);
                }
            }
            if (order == null) {
                return false;
            }
            if (paid) {
                orders.remove(order);
            } else {
                order.paid = true;
                order.purchaseTime = System.currentTimeMillis();
            }
        }
        // The state reaches the receiver directly, on the caller's thread; the market instead
        // sends a notification that the app fetches with GET_PURCHASE_INFORMATION, checks by its
        // signature and confirms with CONFIRM_NOTIFICATIONS.
        order.receiver.onPurchaseStateChanged(purchaseState, productId, order.orderId,
                order.purchaseTime, order.developerPayload);
        return true;
    }
}
