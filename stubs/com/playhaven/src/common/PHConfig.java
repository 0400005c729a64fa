// Stand-in for the PlayHaven SDK: the app's credentials.
package com.playhaven.src.common;

public class PHConfig {
    /**
     * Used by nothing here; PlayHaven signs its requests with them.
     */
    public static String token, secret;
}
