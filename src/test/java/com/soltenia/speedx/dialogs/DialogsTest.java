/*
 * Checks the game's dialogs under Robolectric. Help and about load their page from the app's
 * assets, falling back to English for a language without pages, and the activity reports a window
 * open while one shows. The upgrade shop buys only after the confirm's positive button and only
 * with enough credits, otherwise it offers credits. The custom-race dialog keeps its choices and
 * feeds them to the race it starts. Storage and Upgrades are reset before each test, and the
 * default locale is put back after each one.
 */
package com.soltenia.speedx.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.norlania.speedx3d.R;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.GameHarness;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.SurvivalModeDifficultyConfig;
import com.soltenia.speedx.gamedata.Upgrade;
import com.soltenia.speedx.gamedata.Upgrades;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Captured when the test object is built, before a test changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void resetStatics() {
        // Storage and Upgrades are reached through static methods, so resetting them keeps one
        // test's credits and bought levels out of the next test.
        Storage.shutdown();
        Upgrades.clear();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // 400 ms of main-looper time lets the click's effects, such as a dialog closing or a new
        // one opening, run before the test checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static String state(GameActivity activity) {
        return GameHarness.<Object>field(GameHarness.renderer(activity), "state").toString();
    }

    private static Dialog latest() {
        // Idles first so that a dialog shown by a posted call exists before getLatestDialog reads
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void helpAndAboutShowTheirAssetPageAndPauseTheRendererWhileOpen() throws Exception {
        GameActivity activity = GameHarness.startGame();
        activity.showHelp();
        Dialog help = latest();
        assertTrue(help instanceof HelpDialog);
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/en/help.html", url);
        // Opening and closing the asset proves the file is in the app's assets; the loaded URL
        // alone would not show that.
        activity.getAssets().open("help/en/help.html").close();
        assertTrue(activity.IsWindowOpened());
        click(help, R.id.close_button);
        assertFalse(help.isShowing());
        assertFalse(activity.IsWindowOpened());

        // With German as the default locale, the about page still comes from the English folder.
        Locale.setDefault(Locale.GERMANY);
        activity.showAbout();
        Dialog about = latest();
        assertEquals("a language without pages falls back to English", "file:///android_asset/help/en/about.html",
                shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        activity.getAssets().open("help/en/about.html").close();
    }

    @Test
    public void upgradeIsBoughtAfterConfirmationOnlyWithEnoughCredits() {
        GameActivity activity = GameHarness.startGame();
        // 20 credits against a first upgrade priced 15. One purchase leaves 5, which is too little
        // for the second upgrade.
        Storage.getPouch().addCredits(20, null);
        activity.showBuyUpgrades();
        Dialog shop = latest();
        ListView list = (ListView) shop.findViewById(R.id.list);
        Upgrade flow = Upgrades.getUpgrade(0);
        assertEquals(15, flow.getPrice());

        // Tapping a row opens a MessageDialog to confirm. Its negative button closes only the
        // confirm, with nothing bought or debited.
        shadowOf(list).performItemClick(0);
        Dialog confirm = latest();
        assertTrue(confirm instanceof MessageDialog);
        click(confirm, R.id.negative);
        assertFalse(confirm.isShowing());
        assertTrue("cancel leaves the shop open", shop.isShowing());
        assertEquals(0, flow.activeLevels);
        assertEquals(20, Storage.getPouch().getBalance());

        shadowOf(list).performItemClick(0);
        // The positive button buys: activeLevels goes from 0 to 1 and the balance from 20 − 15 =
        // 5.
        click(latest(), R.id.positive);
        assertEquals(1, flow.activeLevels);
        assertEquals(5, Storage.getPouch().getBalance());

        // With 5 left, the second row opens a GetCreditsDialog instead of a confirm, and neither
        // levels nor balance change.
        shadowOf(list).performItemClick(1);
        assertTrue("a short balance offers credits", latest() instanceof GetCreditsDialog);
        assertEquals(0, Upgrades.getUpgrade(1).activeLevels);
        assertEquals(5, Storage.getPouch().getBalance());
    }

    @Test
    public void customConfigSetInTheDialogIsKeptAndPlayedByTheCustomRace() {
        GameActivity activity = GameHarness.startGame();
        activity.showCustomConfig();
        Dialog config = latest();
        config.findViewById(R.id.cc_speed_extreme).performClick();
        config.findViewById(R.id.cc_zones_plasma_cloud).performClick();
        // Closing the dialog keeps its choices; reopening shows extreme checked and easy
        // unchecked.
        click(config, R.id.close_button);

        activity.showCustomConfig();
        Dialog reopened = latest();
        assertTrue("the chosen speed is shown again", ((CheckBox) reopened.findViewById(R.id.cc_speed_extreme)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.cc_speed_easy)).isChecked());
        click(reopened, R.id.close_button);

        // The first call returns false and shows an info dialog, whose positive button starts the
        // race. The loop then runs at most 100 frames while the state is MAIN_MENU.
        assertFalse("the first custom race shows the info first", activity.showCustomInfo());
        click(latest(), R.id.positive);
        for (int i = 0; i < 100 && "MAIN_MENU".equals(state(activity)); i++) {
            GameHarness.frames(activity, 1);
        }
        assertNotEquals("MAIN_MENU", state(activity));
        // The race's config carries the dialog's choices: timePerSegmentFinal 67, plasma off and
        // blackout on.
        SurvivalModeDifficultyConfig race = GameHarness.field(GameHarness.renderer(activity), "config");
        assertEquals(67f, race.timePerSegmentFinal, 0f);
        assertFalse(race.plasma);
        assertTrue(race.blackout);
        // Once the info has been shown, later calls return true.
        assertTrue("later custom races start at once", activity.showCustomInfo());
    }
}
