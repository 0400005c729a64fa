package com.soltenia.speedx.update;

import android.util.Log;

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
     * Fetches the document in the background; GetXmlDoc returns it once it has been read.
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
                        xmlDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(connection.getInputStream());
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
