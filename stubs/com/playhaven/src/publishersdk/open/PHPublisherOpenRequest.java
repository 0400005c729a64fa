// Stand-in for the PlayHaven SDK's game-open report: sends nothing.
package com.playhaven.src.publishersdk.open;

import android.app.Activity;

public class PHPublisherOpenRequest {
    public PHPublisherOpenRequest(Activity activity) {
    }

    public void send() {
    }

    public void cancel() {
    }
}
