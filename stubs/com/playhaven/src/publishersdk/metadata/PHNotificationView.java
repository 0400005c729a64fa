// Stand-in for the PlayHaven SDK's notification badge: an empty View (no notifications).
package com.playhaven.src.publishersdk.metadata;

import android.app.Activity;
import android.view.View;

public class PHNotificationView extends View {
    public PHNotificationView(Activity activity, String placement) {
        super(activity);
    }

    /**
     * Loads nothing; PlayHaven's refresh fetches the placement's notification count.
     */
    public void refresh() {
    }
}
