/*
 * Tests challenges and profile sync on sign-in, with the game acting as this player and
 * StandInServer acting for everyone else. The player's side goes through the game's dialogs and
 * methods on GameActivity, while other players and devices call the server directly through call,
 * which fails the test on any error reply. Requests from the game run on BackendLink's executor,
 * so after each action settle waits for that worker and for the UI work it posts. Credit balances
 * are read from Storage's pouch to check that stakes are held, paid out or left alone.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlania.speedx3d.R;
import com.soltenia.glu.view.GLSurfaceView;
import com.soltenia.speedx.dialogs.ChallengesHistoryDialog;
import com.soltenia.speedx.dialogs.CreateChallengeDialog;
import com.soltenia.speedx.dialogs.GetCreditsDialog;
import com.soltenia.speedx.dialogs.MessageDialog;
import com.soltenia.speedx.dialogs.OpenChallengesDialog;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.server.StandInServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10 and the profile part of job 11: challenges and sign-in sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {
    private StandInServer server;
    private GameActivity activity;

    /** Storage and BackendLink are static and outlive a test; each test starts them afresh. */
    @Before
    public void start() throws Exception {
        // Shut down before the server starts, so nothing queued in an earlier test talks to the
        // new one; the game is launched last so it picks up the server's address.
        BackendLink.getInstance().shutdown();
        Storage.shutdown();
        server = GameHarness.startServer();
        activity = GameHarness.startGame();
    }

    @After
    public void stop() {
        ((GLSurfaceView) activity.findViewById(R.id.glsurface)).onPause();
        BackendLink.getInstance().shutdown();
        Storage.shutdown();
        // The field can be null because errorRepliesReachThePlayer stops the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void createdChallengeIsListedForAnotherPlayerAndTheBetterResultWinsThePrize() throws Exception {
        // The player starts with 10 credits.
        signIn(10);
        CreateChallengeDialog create = showCreate();
        ((ViewGroup) create.findViewById(R.id.diffbar)).getChildAt(4).performClick();
        ((SeekBar) create.findViewById(R.id.seekbar_stake)).setProgress(2);
        // The fifth difficulty button and slider step 2; the assertions below show that step 2
        // means a stake of 5.
        create.findViewById(R.id.btn_action).performClick();
        settle();
        ChallengeModeConfig cfg = raceStarted();
        assertTrue(cfg.isContender());
        // 10 credits minus the stake of 5.
        assertEquals("the stake is held", 5, Storage.getPouch().getBalance());
        int score = crash();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)); // no in-game menu here: ignored

        // bob signs in on the server with 20 credits and looks at open challenges.
        call("profile_login", player("bob", 20));
        JSONObject listed = call("challenges_list", "playerId", "bob").getJSONArray("challenges").getJSONObject(0);
        assertEquals(cfg.getId(), listed.getLong("id"));
        // The listed rseed equals the private seed of the race just run, so bob races the same
        // track.
        assertEquals((long) GameHarness.field(cfg, "seed"), listed.getLong("rseed"));
        assertEquals(4, listed.getInt("difficulty"));
        assertEquals(5, listed.getInt("stake"));
        assertEquals(score, listed.getInt("contenderResult"));
        call("challenge_accept", "playerId", "bob", "challengeId", cfg.getId());
        // bob's result is one below ours, so this player wins.
        call("challenge_finish", "id", cfg.getId(), "result", score - 1);

        // checkChallenges asks for results: 5 left plus both stakes of 5 gives 15.
        activity.checkChallenges();
        settle();
        assertEquals("both stakes go to the winner", 15, Storage.getPouch().getBalance());
    }

    @Test
    public void acceptedChallengeRunsTheSeededRaceAndALossOffersARematchInTheHistory() throws Exception {
        call("profile_login", player("bob", 30));
        JSONObject bobs = call("challenge_create", "playerId", "bob", "difficulty", 4, "stake", 10).getJSONObject("challenge");
        // bob opens his challenge with 100000 as the score to beat, which the test expects the
        // crash to fall short of.
        call("challenge_open", "id", bobs.getLong("id"), "result", 100000);
        // The player starts with 20 credits.
        signIn(20);

        OpenChallengesDialog open = showOpen();
        ListView list = (ListView) open.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", ((TextView) row.findViewById(R.id.contender_name)).getText().toString());
        // Tapping the row accepts the challenge: the dialog closes and the seeded race starts.
        list.performItemClick(row, 0, 0);
        settle();
        assertFalse(open.isShowing());
        ChallengeModeConfig cfg = raceStarted();
        assertFalse(cfg.isContender());
        assertEquals(bobs.getLong("rseed"), (long) GameHarness.field(cfg, "seed"));
        assertEquals(100000, cfg.GetContenderResult());
        // 20 credits minus bob's stake of 10.
        assertEquals("the stake is held", 10, Storage.getPouch().getBalance());
        int score = crash();
        assertEquals("You lost: " + score + " against 100000.", messageText());
        // The message is turned down, and the balance stays at 10: the lost stake does not come
        // back.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertEquals(10, Storage.getPouch().getBalance());

        // Refreshes data from the backend so the history lists the finished challenge.
        activity.BackendUpdate();
        activity.showChallengesHistory();
        settle();
        ChallengesHistoryDialog history = (ChallengesHistoryDialog) ShadowDialog.getLatestDialog();
        list = (ListView) history.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Lost", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals(score + "/100000", ((TextView) row.findViewById(R.id.score)).getText().toString());
        // Tapping a lost row opens CreateChallengeDialog as a rematch, with the difficulty locked
        // and the stake fixed.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        CreateChallengeDialog rematch = (CreateChallengeDialog) ShadowDialog.getLatestDialog();
        assertFalse("the difficulty stays", ((ViewGroup) rematch.findViewById(R.id.diffbar)).getChildAt(4).isEnabled());
        assertEquals("10cr", ((TextView) rematch.findViewById(R.id.stake_display)).getText().toString());
        rematch.findViewById(R.id.btn_action).performClick();
        settle();
        // Closes the history dialog that is still open under the rematch.
        history.onBackPressed();
        ChallengeModeConfig again = raceStarted();
        assertTrue(again.isContender());
        crash();
        // bob's list now starts with the rematch, sent to him alone and at the same stake.
        JSONObject offered = call("challenges_list", "playerId", "bob").getJSONArray("challenges").getJSONObject(0);
        assertEquals(again.getId(), offered.getLong("id"));
        assertTrue(offered.getBoolean("rematch"));
        assertTrue("the rematch is sent to the winner", offered.getBoolean("direct"));
        assertEquals(10, offered.getInt("stake"));
    }

    @Test
    public void stakeAboveTheBalanceIsRefused() throws Exception {
        call("profile_login", player("bob", 30));
        // bob's stake of 10 is more than this player's 5 credits.
        JSONObject bobs = call("challenge_create", "playerId", "bob", "difficulty", 0, "stake", 10).getJSONObject("challenge");
        call("challenge_open", "id", bobs.getLong("id"), "result", 50);
        signIn(5);

        ListView list = (ListView) showOpen().findViewById(R.id.list);
        // Accepting checks the stake against the balance and asks about more credits instead of
        // starting a race.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        assertEquals("This challenge needs 10 credits and you have 5. Get more credits?", messageText());

        CreateChallengeDialog create = showCreate();
        ((SeekBar) create.findViewById(R.id.seekbar_stake)).setProgress(3);
        // Slider step 3 is above the local balance of 5, which leads to GetCreditsDialog rather
        // than a message.
        create.findViewById(R.id.btn_action).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetCreditsDialog);

        // The same player spends on another device; this one still shows 5 credits.
        call("challenge_create", "playerId", activity.getPlayerId(), "difficulty", 0, "stake", 4);
        // Step 1 passes the local check against 5 credits, but the server has taken 4 for the
        // other device's challenge and refuses, so the message comes from the server's reply.
        create = showCreate();
        ((SeekBar) create.findViewById(R.id.seekbar_stake)).setProgress(1);
        create.findViewById(R.id.btn_action).performClick();
        settle();
        assertEquals("You do not have enough credits.", messageText());

        // Neither refusal took credits from the local pouch.
        assertEquals(5, Storage.getPouch().getBalance());
        // carol still sees bob's challenge first, so it was never accepted.
        assertEquals("not accepted", bobs.getLong("id"), call("challenges_list", "playerId", "carol").getJSONArray("challenges").getJSONObject(0).getLong("id"));
        // No challenge race was started.
        assertFalse(((SpeedxRenderer) GameHarness.renderer(activity)).getGameConfig() instanceof ChallengeModeConfig);
    }

    @Test
    public void errorRepliesReachThePlayer() throws Exception {
        call("profile_login", player("bob", 30));
        call("profile_login", player("carol", 30));
        JSONObject bobs = call("challenge_create", "playerId", "bob", "difficulty", 0, "stake", 5).getJSONObject("challenge");
        call("challenge_open", "id", bobs.getLong("id"), "result", 50);
        signIn(20);

        OpenChallengesDialog open = showOpen();
        // carol accepts after the list was loaded, so the row the player taps is out of date.
        call("challenge_accept", "playerId", "carol", "challengeId", bobs.getLong("id"));
        ListView list = (ListView) open.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        assertEquals("This challenge has already been accepted by another player.", messageText());
        // Closing the message refreshes the list, which is now empty and shows the empty message.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        settle();
        assertEquals("refresh lists again", 0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, open.findViewById(R.id.empty_message).getVisibility());
        // The failed accept took none of the 20 credits.
        assertEquals(20, Storage.getPouch().getBalance());

        // The server is stopped and the field cleared so that stop() does not stop it twice; the
        // next backend update cannot connect.
        server.stop();
        server = null;
        activity.BackendUpdate();
        settle();
        assertEquals("Could not connect to the server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInOffersTheProfileOfAnotherDeviceAndMergesItsPouch() throws Exception {
        // 5 credits earned before signing in.
        Storage.getPouch().addCredits(5, null);
        // 0 adds no credits, so the pouch stays at 5.
        signIn(0);
        String me = activity.getPlayerId();
        // The player moves to a second phone and earns credits there.
        call("profile_synchronize", "playerId", me, "uuid", "second-phone");
        // The second phone logs in with 40 credits; this device still shows 5.
        call("profile_login", player(me, 40).put("uuid", "second-phone"));
        assertEquals(5, Storage.getPouch().getBalance());

        // The server's profile now belongs to the second phone, so signing in again asks about the
        // profile in a new dialog.
        Dialog signOut = signOutAndIn();
        assertNotSame(signOut, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.profile_download), messageText());
        // Taking the profile replaces the local balance with the 40 from the second phone.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        settle();
        assertEquals(40, Storage.getPouch().getBalance());

        // Credits reach the profile while this device is signed out.
        JSONObject pouch = Storage.getPouch().toJSON();
        // The new pouch is built from a copy made through toString, so setting 50 credits leaves
        // the old pouch that is sent next to it unchanged.
        call("profile_update_pouch", "playerId", me, "old", pouch, "pouch", new JSONObject(pouch.toString()).put("credits", 50));
        signOut = signOutAndIn();
        // With the profile held by this device, sign-in shows no further dialog and takes the 50
        // credits.
        assertSame("this device owns the profile again: no question", signOut, ShadowDialog.getLatestDialog());
        assertEquals(50, Storage.getPouch().getBalance());
    }

    private void signIn(int credits) throws Exception {
        activity.GooglePlaySignIn();
        // Settles before adding credits, so they are added after sign-in has finished, and settles
        // again so any request they cause is answered.
        settle();
        if (credits > 0) {
            Storage.getPouch().addCredits(credits, null);
            settle();
        }
    }

    private Dialog signOutAndIn() throws Exception {
        activity.showLogOutMessgeAct();
        Dialog signOut = ShadowDialog.getLatestDialog();
        // Confirms the sign-out at once; the sign-in state is checked before signing in again.
        signOut.findViewById(R.id.positive).performClick();
        assertFalse(activity.GooglePlayIsSignedIn());
        activity.GooglePlaySignIn();
        settle();
        return signOut;
    }

    /** As the challenge page's "New challenge" entry does. */
    private CreateChallengeDialog showCreate() throws Exception {
        // Refreshes backend data first so the dialog opens with current challenges and balance.
        activity.BackendUpdate();
        activity.showCreateChallenge();
        settle();
        return (CreateChallengeDialog) ShadowDialog.getLatestDialog();
    }

    /** As the challenge page's "Find challenge" entry does. */
    private OpenChallengesDialog showOpen() throws Exception {
        activity.BackendUpdate();
        activity.showOpenChallenges();
        settle();
        return (OpenChallengesDialog) ShadowDialog.getLatestDialog();
    }

    /** Lets frames run until the challenge race is under way and returns its config. */
    private ChallengeModeConfig raceStarted() {
        SpeedxRenderer renderer = (SpeedxRenderer) GameHarness.renderer(activity);
        // Up to 600 frames, 18 s of clock.
        for (int i = 0; i < 600 && !"IN_PROGRESS".equals(GameHarness.field(renderer, "state").toString()); i++) {
            GameHarness.frames(activity, 1);
        }
        assertEquals("IN_PROGRESS", GameHarness.field(renderer, "state").toString());
        return (ChallengeModeConfig) renderer.getGameConfig();
    }

    /** Lets the race run until the ship crashes; the offer to keep going, if made, is declined. */
    private int crash() throws Exception {
        SpeedxRenderer renderer = (SpeedxRenderer) GameHarness.renderer(activity);
        // Up to 3000 frames, 90 s of clock; any MessageDialog that shows up meanwhile is declined
        // so the race can end.
        for (int i = 0; i < 3000 && !"GAME_OVER".equals(GameHarness.field(renderer, "state").toString()); i++) {
            GameHarness.frames(activity, 1);
            Dialog offer = ShadowDialog.getLatestDialog();
            if (offer instanceof MessageDialog && offer.isShowing()) {
                offer.findViewById(R.id.negative).performClick();
            }
        }
        assertEquals("GAME_OVER", GameHarness.field(renderer, "state").toString());
        // Lets the result reach the server before the test reads it back.
        settle();
        return renderer.getScore();
    }

    private static String messageText() {
        // The cast fails the test if the latest dialog is not a MessageDialog.
        return ((TextView) ((MessageDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.message)).getText().toString();
    }

    /** Waits until the link's worker has answered everything queued and the UI thread has run what it posted. */
    private void settle() throws Exception {
        // Each round submits an empty task and waits for it, idling the main looper meanwhile in
        // case a worker task waits on the UI thread. Three rounds cover replies whose UI handling
        // queues more requests.
        for (int round = 0; round < 3; round++) {
            Future<?> done = ((ExecutorService) GameHarness.field(BackendLink.getInstance(), "service")).submit(() -> { });
            for (int i = 0; i < 1000 && !done.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            assertTrue("the backend answered", done.isDone());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A second player (or device) acting on the server directly. */
    private JSONObject call(String action, Object... keysAndValues) throws Exception {
        JSONObject request = new JSONObject();
        // Keys and values come in pairs: keys must be Strings, and an odd count throws on the
        // missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return call(action, request);
    }

    private JSONObject call(String action, JSONObject request) throws Exception {
        JSONObject reply = server.call(action, request);
        // Any reply with an error key fails the test, with the whole reply as the message.
        assertFalse(reply.toString(), reply.has("error"));
        return reply;
    }

    private static JSONObject player(String id, int credits) throws Exception {
        // A fresh player: the given credits, no tap or spent credits, three stages at 0, no
        // upgrades and not ad-free, on a uuid of its own.
        JSONObject pouch = new JSONObject().put("credits", credits).put("tapCredits", 0).put("spentCredits", 0);
        JSONObject unlockables = new JSONObject().put("stages", new JSONArray("[0,0,0]")).put("upgrades", new JSONArray())
                .put("adFree", false);
        return new JSONObject().put("id", id).put("alias", id).put("uuid", "phone-of-" + id).put("pouch", pouch)
                .put("unlockables", unlockables);
    }
}
