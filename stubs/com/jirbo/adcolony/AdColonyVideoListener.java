// Stand-in for the AdColony SDK: the video listener.
package com.jirbo.adcolony;

public interface AdColonyVideoListener {
    void onAdColonyVideoStarted();
    void onAdColonyVideoFinished();
}
