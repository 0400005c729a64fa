// Stand-in for the PlayHaven SDK's content request: there is never content, so send() reports contentDidFail.
package com.playhaven.src.publishersdk.content;

import android.app.Activity;

import com.playhaven.src.common.PHAPIRequest;

import org.json.JSONObject;

public class PHPublisherContentRequest {
    public enum PHDismissType { }

    public interface ContentDelegate {
        void willGetContent(PHPublisherContentRequest request);
        void willDisplayContent(PHPublisherContentRequest request, PHContent content);
        void didDisplayContent(PHPublisherContentRequest request, PHContent content);
        void didDismissContent(PHPublisherContentRequest request, PHDismissType type);
        void requestSucceeded(PHAPIRequest request, JSONObject response);
        void requestFailed(PHAPIRequest request, Exception e);
    }

    public interface FailureDelegate {
        void didFail(PHPublisherContentRequest request, String error);
        void contentDidFail(PHPublisherContentRequest request, Exception e);
    }

    public interface PurchaseDelegate {
        void shouldMakePurchase(PHPublisherContentRequest request, PHPurchase purchase);
    }

    public interface RewardDelegate {
        void unlockedReward(PHPublisherContentRequest request, PHReward reward);
    }

    private Object delegates;

    public PHPublisherContentRequest(Activity activity, String placement) {
    }

    public void setDelegates(Object delegates) {
        this.delegates = delegates;
    }

    public void send() {
        // Only a FailureDelegate hears of it, and at once; PlayHaven's send fetches the
        // placement's content and reports through each kind of delegate.
        if (delegates instanceof FailureDelegate)
            ((FailureDelegate) delegates).contentDidFail(this, new Exception("No content available"));
    }

    public void cancel() {
    }
}
