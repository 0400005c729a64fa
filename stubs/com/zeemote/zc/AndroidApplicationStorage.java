// Stand-in for the Zeemote controller SDK's settings storage: whether to reconnect on start, in the app's preferences.
package com.zeemote.zc;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidApplicationStorage {
    private final SharedPreferences prefs;

    private AndroidApplicationStorage(Context context) {
        prefs = context.getSharedPreferences("zeemote", Context.MODE_PRIVATE);
    }

    public static AndroidApplicationStorage getStorage(Context context) {
        return new AndroidApplicationStorage(context);
    }

    public boolean isAutoConnect() {
        return prefs.getBoolean("autoConnect", false);
    }

    public void setAutoConnect(boolean autoConnect) {
        prefs.edit().putBoolean("autoConnect", autoConnect).commit();
    }
}
