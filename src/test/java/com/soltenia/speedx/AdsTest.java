/*
 * Robolectric tests of the game's ads: its own full-screen ad fetched by AdService, the death
 * interstitial's count set by the update document, the more-games page, and the end of all ads
 * after a remove-ads purchase. Each test starts StandInServer through GameHarness, launches
 * GameActivity, drives it with key and touch events while advancing frames, and reads private
 * fields by reflection. setUp clears AppUpdater's cached document and AdService's ad, because
 * those statics otherwise carry over from an earlier test. An interstitial counts as shown when
 * something is logged under its library's tag, so the log is cleared before each check.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.MarketBillingStandIn;
import com.norlania.speedx3d.R;
import com.soltenia.speedx.dialogs.MoreAppsDialog;
import com.soltenia.speedx.server.StandInServer;
import com.soltenia.speedx.store.StoreHandler;
import com.soltenia.speedx.update.AppUpdater;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The exact death placement the served update document must contain, with Active 1, StartValue
     * 0, Frequency 3 and Reset 0. updateWithDeath replaces this text literally, so any change in
     * the served spacing or element order fails its assertion.
     */
    private static final String DEATH_PLACEMENT =
            "<Placement><Active>1</Active><StartValue>0</StartValue><Frequency>3</Frequency><Reset>0</Reset></Placement>";

    private StandInServer server;
    /**
     * Controller of the activity launched last: launch overwrites it, relaunch and the placement
     * test destroy the old one first, and tearDown destroys whichever one is current.
     */
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() throws Exception {
        // Static state of earlier tests: the last update document and AdService's ad.
        set(AppUpdater.class, null, "xmlDoc", null);
        // tex is zeroed by reflection so that the later assertNotEquals on tex proves a texture
        // was made in this test, not left from an earlier one.
        AdService.getInstance().dispose();
        set(AdService.class, AdService.getInstance(), "tex", 0);
        // startServer also sets the system properties holding the game's backend, update and ad
        // addresses, so it must run before any launch.
        server = GameHarness.startServer();
        GameHarness.setDeviceId();
    }

    @After
    public void tearDown() {
        if (game != null) {
            game.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void ownAdShowsOnReturnToMenuAndClosesAfterItsDuration() throws Exception {
        // duration is 1000 ms; at 30 ms a frame, the 28 frames below are 840 ms, still inside it,
        // and up to 40 more frames (1200 ms) allow for the end and the fade.
        server.setAd(new JSONObject().put("id", "ad-7").put("href", "https://ads.example/7")
                .put("src", server.adImageUri()).put("duration", 1000));
        GameActivity activity = launch();
        // Waits for the ad's bitmap before the race, so that there is a fetched ad to show when
        // the player comes back to the menu.
        awaitOwnAd();
        // Without the surface callbacks GameHarness.step does not wait for frames, because it only
        // waits while hasSurface is true.
        GameHarness.createSurface((SurfaceView) activity.findViewById(R.id.glsurface));
        startCasualRace(activity);
        activity.onBackPressed();
        SpeedxRenderer renderer = (SpeedxRenderer) GameHarness.renderer(activity);
        // Up to 100 frames, 3 s of clock, for the renderer to raise fullScreenAd after the return
        // to the menu.
        for (int i = 0; i < 100 && !GameHarness.<Boolean>field(renderer, "fullScreenAd"); i++) {
            GameHarness.frames(activity, 1);
        }
        assertTrue("back in the menu, the ad is shown", GameHarness.<Boolean>field(renderer, "fullScreenAd"));
        assertNotEquals("the ad's picture is a texture", 0,
                (int) GameHarness.<Integer>field(AdService.getInstance(), "tex"));

        // A down event at (400, 240), the middle of the 800 by 480 surface that createSurface
        // reports.
        MotionEvent tap = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 400, 240, 0);
        activity.findViewById(R.id.glsurface).dispatchTouchEvent(tap);
        // The tap is expected to start an activity whose data is the ad's href.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://ads.example/7", opened.getDataString());

        GameHarness.frames(activity, 28);
        assertTrue("shown for its duration", GameHarness.<Boolean>field(renderer, "fullScreenAd"));
        for (int i = 0; i < 40 && GameHarness.<Boolean>field(renderer, "fullScreenAd"); i++) {
            GameHarness.frames(activity, 1);
        }
        assertFalse("closed after its duration and a fade", GameHarness.<Boolean>field(renderer, "fullScreenAd"));
        // Once the ad is gone, the surface's touch listener must be the MainMenu again.
        assertTrue("the menu takes touches again",
                shadowOf((View) activity.findViewById(R.id.glsurface)).getOnTouchListener() instanceof MainMenu);
    }

    @Test
    public void deathAdFollowsTheServedPlacementFromAFreshStartAndRestartsOnRaisedReset() throws Exception {
        // Every second game over from the second on, where the built-in default is every third from the first.
        String everySecond = updateWithDeath(1, 2, 0), raised = updateWithDeath(1, 2, 1);
        server.setUpdateDocument(everySecond);
        // relaunch waits for the new document, so the placement is in force before the game overs
        // are counted.
        GameActivity activity = relaunch();
        assertArrayEquals(new boolean[] { false, true, false }, gameOvers(activity, 3));

        // A cold start that reads no document keeps the placement and the count it saved.
        server.setUpdateDocument(null);
        set(AppUpdater.class, null, "xmlDoc", null);
        // The activity is destroyed and launched directly, not through relaunch, because relaunch
        // asserts that a new document arrives and none will.
        game.pause().stop().destroy();
        activity = launch();
        // The saved count carries on: after false, true, false the fourth game over is a shown one
        // and the fifth is not, which gives true, false.
        assertArrayEquals(new boolean[] { true, false }, gameOvers(activity, 2));

        server.setUpdateDocument(raised);
        // Reset rose from 0 to 1, so the count starts over and the pattern begins again at false,
        // true.
        activity = relaunch();
        assertArrayEquals("a raised Reset starts the count again", new boolean[] { false, true },
                gameOvers(activity, 2));
    }

    @Test
    public void moreGamesShowsThePageTheAdDocumentNamesAndClosesOnAMarketLink() throws Exception {
        GameActivity activity = launch();
        GameHarness.createSurface((SurfaceView) activity.findViewById(R.id.glsurface));
        awaitOwnAd();
        // Four steps down and a press select the menu entry the test expects to open
        // MoreAppsDialog.
        menuKeys(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Runs the posted work that shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof MoreAppsDialog);
        WebView page = (WebView) more.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page address is the backend address that startServer set, followed by
        // MORE_APPS_PATH.
        assertEquals(System.getProperty("speedx.backend_uri") + StandInServer.MORE_APPS_PATH, url);
        String link;
        // Robolectric's WebView only records the URL it is asked to load, so the test fetches the
        // page itself to find a link on it.
        try (InputStream in = new URL(url).openStream()) {
            // Captures the first href whose scheme is market, up to its closing quote.
            Matcher m = Pattern.compile("href=\"(market://[^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue("the page lists a game", m.find());
            link = m.group(1);
        }

        // Calls the dialog's WebViewClient as a WebView would on a link tap; true means the dialog
        // took the link itself, which must close the dialog and start an activity for the link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertFalse(more.isShowing());
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void afterRemoveAdsPurchaseNoPlacementShowsAnAd() throws Exception {
        // No duration is given here, because this test only checks that ads stop after the
        // purchase.
        server.setAd(new JSONObject().put("id", "ad-8").put("href", "https://ads.example/8")
                .put("src", server.adImageUri()));
        GameActivity activity = launch();
        GameHarness.createSurface((SurfaceView) activity.findViewById(R.id.glsurface));
        awaitOwnAd();
        MainMenu menu = GameHarness.renderer(activity).getMainMenu();
        GameHarness.frames(activity, 2);
        // buyFullOpt1 is taken to be the remove-ads entry; the checks look for this same object in
        // the mainMenu array.
        Object removeAds = GameHarness.field(menu, "buyFullOpt1");
        assertTrue(Arrays.asList(GameHarness.<Object[]>field(menu, "mainMenu")).contains(removeAds));

        // One step up and a press choose the remove-ads entry and place the order.
        menuKeys(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        // The order the menu placed must be open; completing it plays the market's answer.
        assertTrue("the market holds the order",
                MarketBillingStandIn.completePurchase(StoreHandler.getRemoveAdsItemList()[0].getId()));
        // Five frames let the purchase reach the menu before its entries are checked again.
        GameHarness.frames(activity, 5);
        assertFalse("the menu drops its remove-ads entry",
                Arrays.asList(GameHarness.<Object[]>field(menu, "mainMenu")).contains(removeAds));

        // Cleared so that only the calls below can leave log lines under the interstitial tag.
        ShadowLog.clear();
        // The main_menu placement must report false; for death the return value is ignored and
        // only the missing log is checked.
        assertFalse(activity.showInterstitial("main_menu"));
        activity.showInterstitial("death");
        activity.slideInAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no interstitial", ShadowLog.getLogsForTag("Chartboost").isEmpty());
        assertEquals("no banner", View.GONE, activity.findViewById(R.id.adviewSmall).getVisibility());
    }

    /** What the renderer does at each game over; true where an interstitial was shown. */
    private static boolean[] gameOvers(GameActivity activity, int n) {
        // Plays the renderer's part at each game over: GetAd decides, and only a true answer leads
        // to showInterstitial. The log is cleared on every pass so each entry reflects that game
        // over alone, and the looper is idled so posted work has run before the log is read.
        boolean[] shown = new boolean[n];
        for (int i = 0; i < n; i++) {
            ShadowLog.clear();
            if (activity.GetAd("death")) {
                activity.showInterstitial("death");
            }
            shadowOf(Looper.getMainLooper()).idle();
            shown[i] = !ShadowLog.getLogsForTag("Chartboost").isEmpty();
        }
        return shown;
    }

    private GameActivity launch() {
        // setup takes the activity through create, start and resume and makes it visible.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    /** Closes the game and starts it again once the update document it asked for has come. */
    private GameActivity relaunch() throws InterruptedException {
        // The document is compared by reference: any new document object counts as arrival, and
        // polling stops after 500 steps of 10 ms, 5 s.
        Document before = AppUpdater.GetXmlDoc();
        if (game != null) {
            game.pause().stop().destroy();
        }
        GameActivity activity = launch();
        for (int i = 0; i < 500 && AppUpdater.GetXmlDoc() == before; i++) {
            Thread.sleep(10);
        }
        assertNotEquals("the update document came", before, AppUpdater.GetXmlDoc());
        return activity;
    }

    private String updateWithDeath(int start, int frequency, int reset) throws Exception {
        // Reads the document the server really serves, so the only difference in the result is the
        // death placement.
        try (InputStream in = new URL(System.getProperty("speedx.update_uri")).openStream()) {
            String doc = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(doc.contains(DEATH_PLACEMENT));
            return doc.replace(DEATH_PLACEMENT, "<Placement><Active>1</Active><StartValue>" + start
                    + "</StartValue><Frequency>" + frequency + "</Frequency><Reset>" + reset + "</Reset></Placement>");
        }
    }

    private static void awaitOwnAd() throws InterruptedException {
        // The ad is fetched off the test thread, so bitmap is polled for up to 5 s.
        for (int i = 0; i < 500 && GameHarness.field(AdService.getInstance(), "bitmap") == null; i++) {
            Thread.sleep(10);
        }
        assertNotNull("AdService fetched its ad", GameHarness.field(AdService.getInstance(), "bitmap"));
    }

    /** Main menu by keys: New game, Survival, Casual; waits until the race is under way. */
    private static void startCasualRace(GameActivity activity) {
        // One key pair per menu page, the three pages in order.
        menuKeys(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        menuKeys(activity, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER);
        menuKeys(activity, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        RendererIf renderer = GameHarness.renderer(activity);
        // Up to 200 frames, 6 s of clock, for the state to leave MAIN_MENU.
        for (int i = 0; i < 200 && "MAIN_MENU".equals(GameHarness.field(renderer, "state").toString()); i++) {
            GameHarness.frames(activity, 1);
        }
        assertNotEquals("the race starts", "MAIN_MENU", GameHarness.field(renderer, "state").toString());
    }

    /** Presses the keys once the menu page has settled: it takes keys 750 ms after a page opens. */
    private static void menuKeys(GameActivity activity, int... codes) {
        MainMenu menu = GameHarness.renderer(activity).getMainMenu();
        // Two frames first, so that both menu timestamps hold values from this page.
        GameHarness.frames(activity, 2);
        // More than 760 ms between the page opening and the last update means the 750 ms wait is
        // over with 10 ms to spare, about 26 frames at 30 ms.
        for (int i = 0; i < 100 && GameHarness.<Long>field(menu, "timestampLastUpdate")
                - GameHarness.<Long>field(menu, "timestampMenu") <= 760; i++) {
            GameHarness.frames(activity, 1);
        }
        for (int code : codes) {
            // Each key goes down and up, then one frame runs so that the menu acts on it before
            // the next key.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            GameHarness.frames(activity, 1);
        }
    }

    /**
     * Only looks at fields declared on c itself, not on its superclasses, unlike
     * GameHarness.field; owner is null for a static field.
     */
    private static void set(Class<?> c, Object owner, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
