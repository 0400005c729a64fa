package com.soltenia.speedx.update;

import android.util.Log;

import com.soltenia.speedx.GameActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads the update document (credit packs, upgrade prices, offer switches, ad placements) from
 * the game server. Its address is the setting speedx.update_uri.
 */
public class AppUpdater {

    private static final String TAG = "AppUpdater";
    private static final String UPDATE_URI = "https://game-backend.example/update.xml";

    private static volatile Document xmlDoc;

    /**
     * Returns the last document read, or null while none has been.
     */
    public static Document GetXmlDoc() {
        return xmlDoc;
    }

    /**
     * Fetches the document in the background and builds AdInfo from it; GetXmlDoc returns it
     * once it has been read.
     */
    public static void CheckForUpdates() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            System.getProperty("speedx.update_uri", UPDATE_URI)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(connection.getInputStream());
                        // The ad placements apply from now on, not only in the next GameActivity.
                        AdInfo.CreateAdInfo(GameActivity.activity, doc);
                        xmlDoc = doc;
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "No update document: " + e);
                }
            }
        }, "AppUpdater").start();
    }
}
