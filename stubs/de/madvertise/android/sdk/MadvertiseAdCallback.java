// Stand-in for the madvertise SDK: the answer to an ad request.
package de.madvertise.android.sdk;

public interface MadvertiseAdCallback {
    void onSucceeded(MadvertiseAd ad);
    void onError(Throwable error);
    void onIllegalHttpStatusCode(int statusCode, String body);
}
