// Stand-in for the AdColony SDK: the video-for-virtual-currency listener (no reward ever comes).
package com.jirbo.adcolony;

/**
 * Declares no methods; AdColony's listener has onAdColonyV4VCReward.
 */
public interface AdColonyV4VCListener {
}
