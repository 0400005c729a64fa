// Stand-in for the Tapjoy SDK: featured-app answers.
package com.tapjoy;

public interface TapjoyFeaturedAppNotifier {
    void getFeaturedAppResponse(TapjoyFeaturedAppObject app);
    void getFeaturedAppResponseFailed(String error);
}
