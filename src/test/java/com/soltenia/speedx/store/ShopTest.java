/*
 * Exercises the credits shop and the ad-free item against MarketBillingStandIn and the update
 * document the game reads from the server. A paid pack adds its credits once, and a refund takes
 * them back but never below zero. An unpaid or offline purchase adds nothing, the ad-free item
 * turns ads off, and a served document sets pack and upgrade prices. Each test resets Storage,
 * Upgrades and AppUpdater's static xmlDoc, starts the server and waits for the document before
 * opening the shop. buy taps a row with real touch events, so the list's own click handling runs.
 */
package com.soltenia.speedx.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.norlania.speedx3d.R;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.GameHarness;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.speedx.server.StandInServer;
import com.soltenia.speedx.update.AppUpdater;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Product ids for MarketBillingStandIn.completePurchase and refundPurchase, matching the 25-
     * and 80-credit rows the tests tap.
     */
    private static final String SMALL = "com.norlania.speedx3d.25credits";
    private static final String MEDIUM = "com.norlania.speedx3d.80credits";
    private static final String REMOVE_ADS = "com.norlania.speedx3d.removeads";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Storage.shutdown();
        Upgrades.clear();
        // Cleared before the server starts, so startGame's wait sees only a document read in this
        // test.
        forgetUpdateDocument();
        server = GameHarness.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Cleared again after the test so the document does not carry into a later test.
        forgetUpdateDocument();
    }

    /** AppUpdater keeps the document it read in a static field, which outlives a test. */
    private static void forgetUpdateDocument() throws Exception {
        // getDeclaredField with setAccessible reaches the field whatever its access; the null
        // target works because the field is static.
        Field f = AppUpdater.class.getDeclaredField("xmlDoc");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts the game and waits until it has read the update document from the server. */
    private static GameActivity startGame() throws InterruptedException {
        GameActivity activity = GameHarness.startGame();
        // The wait sleeps the test thread rather than idling the looper, polling every 10 ms for
        // at most 500 tries, about 5 s.
        for (int i = 0; i < 500 && AppUpdater.GetXmlDoc() == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("the update document is read", AppUpdater.GetXmlDoc());
        return activity;
    }

    /** Opens the shop and taps the row showing the given name where its window draws it. */
    private static void buy(GameActivity activity, String name) {
        activity.showGetCredits(true);
        idle();
        View row = row((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list), R.id.textView1, name);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // getLocationInWindow gives the row's top-left corner; adding half its size aims at the
        // centre. A row at (0, 120) sized 480×60 is tapped at (240, 150).
        float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
        // The down at time 0 and the up at 20 ms go to the root view, so the touch travels through
        // the dialog to the list like a player's tap.
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        row.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the list clicks once the row's pressed state ends
    }

    /** The row showing name, scrolling down to it as the player does. */
    private static View row(ListView list, int textId, String name) {
        // Checks the visible children for a row whose text matches exactly. If none matches, it
        // moves the last visible row to the top and idles so the list lays out again. It tries at
        // most as many times as the list has items, then fails.
        for (int tries = 0; tries < list.getCount(); tries++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (name.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                    return row;
                }
            }
            list.setSelection(list.getLastVisiblePosition());
            idle();
        }
        throw new AssertionError("no row " + name);
    }

    private static String pack(Context c, int credits) {
        // The same formatted text the pack's row shows, e.g. the 25-credit pack's name.
        return c.getString(R.string.item_credits_pack, credits);
    }

    @Test
    public void paidPackAddsItsCreditsOnceAndRefundDebitsThem() throws Exception {
        GameActivity activity = startGame();
        buy(activity, pack(activity, 25));
        // Completing the pending order credits the pouch once; idling lets the game handle the
        // notice.
        assertTrue(MarketBillingStandIn.completePurchase(SMALL));
        idle();
        assertEquals(25, Storage.getPouch().getBalance());

        // The refund takes the 25 back, leaving 0.
        assertTrue(MarketBillingStandIn.refundPurchase(SMALL));
        idle();
        assertEquals(0, Storage.getPouch().getBalance());
    }

    @Test
    public void unpaidOrOfflinePurchaseAddsNothing() throws Exception {
        GameActivity activity = startGame();
        buy(activity, pack(activity, 80));
        // Tapping the row alone places an order but pays nothing, so the balance stays 0.
        assertEquals("unpaid", 0, Storage.getPouch().getBalance());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one makes the next buy show the offline
        // toast. No order is placed, so completePurchase returns false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        buy(activity, pack(activity, 25));
        assertEquals(activity.getString(R.string.google_play_offline), ShadowToast.getTextOfLatestToast());
        assertFalse("offline, nothing is ordered", MarketBillingStandIn.completePurchase(SMALL));
        assertEquals(0, Storage.getPouch().getBalance());
    }

    @Test
    public void refundDebitsNoMoreThanTheBalance() throws Exception {
        GameActivity activity = startGame();
        buy(activity, pack(activity, 80));
        MarketBillingStandIn.completePurchase(MEDIUM);
        // 80 − 50 leaves 30; refunding the 80 leaves 0, not −50.
        Storage.getPouch().spendCredits(50);
        assertTrue(MarketBillingStandIn.refundPurchase(MEDIUM));
        idle();
        assertEquals(0, Storage.getPouch().getBalance());
    }

    @Test
    public void removeAdsItemTurnsAdsOff() throws Exception {
        GameActivity activity = startGame();
        assertTrue(Storage.areAdsEnabled());
        // buyAdFree orders without going through the shop list.
        activity.buyAdFree();
        idle();
        assertTrue(MarketBillingStandIn.completePurchase(REMOVE_ADS));
        idle();
        assertFalse(Storage.areAdsEnabled());
        assertEquals("the item carries no credits", 0, Storage.getPouch().getBalance());
    }

    @Test
    public void updateDocumentSetsShopAndUpgradePrices() throws Exception {
        // Five cash items, each with an id, a credit value and a display price, and seven upgrades
        // with one price per level. SMALL now carries 30 credits, so its row shows the 30-credit
        // pack name at $0.99. The first prices of upgrades 0 and 6, 11 and 17, are checked in the
        // upgrade list.
        server.setUpdateDocument("<Update>"
                + cash(SMALL, 30, "$0.99") + cash(MEDIUM, 90, "$2.99")
                + cash("com.norlania.speedx3d.200credits", 200, "$7.99")
                + cash("com.norlania.speedx3d.500credits", 500, "$14.99") + cash(REMOVE_ADS, 0, "$4.99")
                + "<Upgrade><Price>11</Price><Price>31</Price></Upgrade>"
                + "<Upgrade><Price>12</Price><Price>22</Price><Price>32</Price></Upgrade>"
                + "<Upgrade><Price>13</Price><Price>33</Price></Upgrade>"
                + "<Upgrade><Price>14</Price><Price>24</Price><Price>34</Price></Upgrade>"
                + "<Upgrade><Price>15</Price><Price>25</Price><Price>35</Price></Upgrade>"
                + "<Upgrade><Price>16</Price><Price>36</Price></Upgrade>"
                + "<Upgrade><Price>17</Price><Price>37</Price></Upgrade>"
                + "<ShowItem><Id>tapjoy</Id><Value>1</Value></ShowItem>"
                + "<ShowItem><Id>supersonic</Id><Value>0</Value></ShowItem>"
                + placement() + placement() + placement() + placement()
                + "</Update>");
        // The document is set before startGame, so the one the game reads is this one.
        GameActivity activity = startGame();
        activity.showGetCredits(true);
        idle();
        Dialog shop = ShadowDialog.getLatestDialog();
        View row = row((ListView) shop.findViewById(R.id.list), R.id.textView1, pack(activity, 30));
        assertEquals("$0.99", ((TextView) row.findViewById(R.id.price)).getText().toString());
        // The shop is dismissed first so that getLatestDialog next returns the upgrade dialog.
        shop.dismiss();

        activity.showBuyUpgrades();
        idle();
        ListView upgrades = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(activity.getString(R.string.item_price, 11), upgradePrice(activity, upgrades, 0));
        assertEquals(activity.getString(R.string.item_price, 17), upgradePrice(activity, upgrades, 6));
    }

    private static String upgradePrice(GameActivity activity, ListView list, int upgrade) {
        // Finds the upgrade's row by the name its resources give and reads the price shown in it.
        View row = row(list, R.id.name, Upgrades.getUpgrade(upgrade).getName(activity.getResources()));
        return ((TextView) row.findViewById(R.id.price)).getText().toString();
    }

    private static String placement() {
        return "<Placement><Active>1</Active><StartValue>1</StartValue><Frequency>1</Frequency><Reset>0</Reset></Placement>";
    }

    /**
     * One CashItem element: the credits go in Value and the display text in Price.
     */
    private static String cash(String id, int value, String price) {
        return "<CashItem><Id>" + id + "</Id><Value>" + value + "</Value><Price>" + price
                + "</Price><Description>d</Description></CashItem>";
    }
}
