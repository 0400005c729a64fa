// Stand-in for the old AdMob SDK (com.google.ads): an ad request and its error codes.
package com.google.ads;

public class AdRequest {
    /**
     * Only NO_FILL here; AdMob's enum also has INVALID_REQUEST, NETWORK_ERROR and INTERNAL_ERROR.
     */
    public enum ErrorCode { NO_FILL }
}
