package com.soltenia.speedx.gamedata;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Archive for all game stages data
 *
 */
public class Stages {
    public static final String TAG = "Speedx::Storage";
    public static final boolean DEBUG = true;

    /**
     * Storage key for the status data
     */
    private static final String STAGES_DATA_KEY = "__stages_status_array__";

    /**
     * List of all races by stages
     */
    private static ArrayList<ArrayList<StagesModeRaceConfig>> stages = new ArrayList<ArrayList<StagesModeRaceConfig>>();

    /**
     * Data about current progress for all stages.
     */
    static class Status {
        /**
         * Current progress per stage -- total finished races in current stage
         */
        ArrayList<Integer> progressPerStage = new ArrayList<Integer>();

        /**
         * Scores per stage -- the score of the last finished race in each stage.
         */
        ArrayList<Integer> scorePerStage = new ArrayList<Integer>();

        /**
         * Totally unlocked races count -- used for unlocking upgrades
         */
        int totalUnlockedRaces = 0;
    }

    /**
     * Current status
     */
    static Status status;

    /**
     * Collect current status in an array of int.
     */
    public static int[] getData() {

        return statusToByteArray(status);
    }

    /**
     * Takes the passed data only if it has more unlocked races than the current status.
     */
    public static void sync(int[] data) {

        Status newStatus = statusFromByteArray(data);
        // Only a strictly larger unlocked count wins. With equal counts the local progress and
        // scores are kept even if they differ.
        if (Stages.status.totalUnlockedRaces < newStatus.totalUnlockedRaces) {
            Stages.status = newStatus;
            Upgrades.unlockUpgrades(status.totalUnlockedRaces);
            save();
        }
    }

    /**
     * Clears current status in memory.
     */
    public static void clear() {

        status = new Status();
    }

    /**
     * Initializes data about stages: reads all race descriptions from stored assets file and loads/creates saved
     * statuses.
     * @param ctx application context, to read assets and access saved preferences
     */
    public static void init(Context ctx) {

        try {
            // Asset names are listed once up front so the probing loop below is a set lookup
            // instead of a failed open per missing file.
            HashSet<String> names = new HashSet<String>(Arrays.asList(ctx.getAssets().list("stages")));

            stagesLoop:
            for (int stage = 0; ; ++stage) {
                for (int race = 0; ; ++race) {

                    String stageFileName = String.format("stage_%d_%d", stage + 1, race + 1);
                    boolean exists = names.contains(stageFileName);
                    if (!exists && race == 0) {
                        if (DEBUG) Log.d("Stage::Parsing", "No more races data for parsing");

                        break stagesLoop;
                    }
                    if (!exists) {
                        break;
                    }
                    if (race == 0) {
                        // The stage list is created only once its first race exists, so stages
                        // never holds an empty stage.
                        stages.add(new ArrayList<StagesModeRaceConfig>());
                    }

                    InputStream is = null;
                    try {

                        if (DEBUG) Log.d("Stage::Parsing", "Opening race file " + stageFileName);
                        is = ctx.getAssets().open("stages/" + stageFileName);
                        StagesModeRaceConfig stageConfig = StagesModeRaceConfig.parse(is);
                        stages.get(stage).add(stageConfig);

                    } finally {

                        if (is != null) {
                            is.close();
                        }
                    }
                }
            }
        } catch (IOException e) {}
        catch (StagesModeRaceConfig.ParseException e) {}

        if (DEBUG) Log.d(TAG, "Try loading new storage");
        int[] data = (int[]) Storage.load(STAGES_DATA_KEY);
        if (data != null) {
            // Status is replaced only when stored data exists. Otherwise a status left from an
            // earlier call stays, and the null check below runs only on the first load.
            status = statusFromByteArray(data);
        }
        if (status == null) {
            if (DEBUG) Log.d(TAG, "Creating empty status instance");
            status = new Status();
            save();
        }
        // Upgrades follow the restored count, so anything unlocked by earlier progress is
        // available right after startup.
        Upgrades.unlockUpgrades(getTotalUnlockedRacesCount());
    }

    /**
     * Erases score for a stage.
     * @param stage stage which score is resetted.
     */
    public static void resetStageScore(int stage) {

        if (stage < status.scorePerStage.size()) {
            status.scorePerStage.set(stage, 0);
        }

        save();
    }

    /**
     * Erases progress and score for a stage.
     * @return the race to play next in that stage
     */
    public static StagesModeRaceConfig resetStageProgress(int stage) {

        if (stage < status.progressPerStage.size()) {
            status.progressPerStage.set(stage, 0);
        }
        if (stage < status.scorePerStage.size()) {
            status.scorePerStage.set(stage, 0);
        }
        save();

        return getCurrentRace(stage);
    }

    /**
     * Returns the stored score of a stage.
     * @param stage stage which score we're looking for
     * @return stored score or 0 if there is none
     */
    public static int getStageScore(int stage) {

        return stage < status.scorePerStage.size() ? status.scorePerStage.get(stage) : 0;
    }

    /**
     * A function which should be called for each finished race to update user's current stage and score.
     *
     * @param currentRace current race which user completed.
     * @param score score user got on the race
     * @return next race for the stage. If there's no next race for current stage, returns null.
     */
    public static StagesModeRaceConfig processRaceFinish(GameConfig currentRace, int score) {

        if (!(currentRace instanceof StagesModeRaceConfig)) {

            throw new IllegalArgumentException("Passed config is not stage run");
        }

        int total = 0;
        // Races are counted across all stages in order, so total is the race's 1-based overall
        // index. For example, the 2nd race of stage 1 with 5 races in stage 0 gives 7.
        for (int i = 0, n = stages.size(); i < n; ++i) {
            ArrayList<StagesModeRaceConfig> ch = stages.get(i);
            for (int j = 0, m = ch.size(); j < m; ++j) {
                ++total;

                // Matching is by reference, so only the config instances stored by init are
                // recognised.
                if (currentRace == ch.get(j)) {
                    // Max keeps the unlock count from dropping when an earlier race is replayed.
                    status.totalUnlockedRaces = Math.max(total, status.totalUnlockedRaces);

                    // Both lists are padded together, so progress and score always stay the same
                    // length after this point.
                    while (status.progressPerStage.size() <= i) {
                        status.progressPerStage.add(0);
                        status.scorePerStage.add(0);
                    }
                    // Progress becomes the finished index plus one, even if it was further along,
                    // so replaying an earlier race moves the current race back.
                    status.progressPerStage.set(i, j + 1);
                    status.scorePerStage.set(i, score);

                    save();

                    // Null means the stage has been finished.
                    return j + 1 < m ? ch.get(j + 1) : null;
                }
            }
        }

        return null;
    }

    /**
     * Returns a zero-based stage number of a race
     * @param currentRace race to look for
     * @return number of stage containing that race or -1 if not found
     */
    public static int getRaceStage(GameConfig currentRace) {

        if (!(currentRace instanceof StagesModeRaceConfig)) {

            throw new IllegalArgumentException("Passed config is not stage run");
        }

        for (int i = 0, n = stages.size(); i < n; ++i) {
            ArrayList<StagesModeRaceConfig> ch = stages.get(i);
            for (int j = 0, m = ch.size(); j < m; ++j) {
                if (currentRace == ch.get(j)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns true if stage is unlocked
     * @param stage stage number from 0 to <total> - 1
     */
    public static boolean isStageUnlocked(int stage) {

        if (stage < stages.size()) {

            int unlocked = 0, total = 0;
            // Counts the stages whose cumulative race total is covered. For example, with stages
            // of 5 and 10 races and 7 unlocked, only stage 0 is complete, which unlocks stages 0
            // and 1.
            for (int i = 0, n = stages.size(); i < n; ++i) {
                total += stages.get(i).size();
                if (total <= status.totalUnlockedRaces) {
                    ++unlocked;
                }
            }
            // Uses <= so the stage right after the last fully completed one is playable. Stage 0
            // is always unlocked when any stage exists.
            return stage <= unlocked;
        } else {

            return false;
        }
    }

    /**
     * Gets current progress for a stage, from 0 to 1. e.g. '6/15' races done for second stage would look like
     * {@code getStageProgress(1) == 0.4}
     * @param stage stage number from 0 to <total> - 1
     * @return current progress of complete
     */
    public static float getStageProgress(int stage) {
        return isStageUnlocked(stage) && stage < status.progressPerStage.size()
                ? (float) status.progressPerStage.get(stage) / stages.get(stage).size() : 0;
    }

    /**
     * Returns current race which should be played in the stage, or null if the stage is locked or completed.
     * Returns the stored config instances, so the result can be compared by reference.
     *
     * @param stage zero-based stage number
     */
    public static StagesModeRaceConfig getCurrentRace(int stage) {

        if (!isStageUnlocked(stage)) {

            return null;

        } else if (status.progressPerStage.size() <= stage) {

            // Without a stored entry the stage starts at its first race.
            return stages.get(stage).get(0);

        } else {
            int current = status.progressPerStage.get(stage);

            // Progress equal to the race count means the stage is done, which gives null.
            return current < stages.get(stage).size() ? stages.get(stage).get(current) : null;
        }
    }

    /**
     * Returns the number of finished races in a stage. If stage is not unlocked or has no progress it returns 0.
     * @param stage zero-based stage number
     * @return finished races count in a stage or 0 if stage is locked
     */
    public static int getCurrentRaceNumber(int stage) {

        return isStageUnlocked(stage) && status.progressPerStage.size() > stage
                ? status.progressPerStage.get(stage) : 0;
    }

    /**
     * Returns total unlocked races count for all stages.
     */
    public static int getTotalUnlockedRacesCount() {

        return status.totalUnlockedRaces;
    }

    /**
     * Stores current progress in global preferences store.
     */
    private static void save() {

        Storage.save(STAGES_DATA_KEY, statusToByteArray(status));
    }

    /**
     * Serializes the status into an int array: sizes followed by elements, then total unlocked races.
     */
    private static int[] statusToByteArray(Status status) {

        // Layout is [n, progress x n, m, score x m, totalUnlocked]. For example, two stages give
        // 2,p0,p1,2,s0,s1,t, which is 7 ints.
        int[] array = new int[status.progressPerStage.size() + 1 + status.scorePerStage.size() + 1 + 1];
        int cur = 0;
        array[cur++] = status.progressPerStage.size();
        for (int i = 0; i < status.progressPerStage.size(); ++i) {
            array[cur++] = status.progressPerStage.get(i);
        }
        array[cur++] = status.scorePerStage.size();
        for (int i = 0; i < status.scorePerStage.size(); ++i) {
            array[cur++] = status.scorePerStage.get(i);
        }
        array[cur++] = status.totalUnlockedRaces;

        return array;
    }

    /**
     * Deserializing data
     */
    private static Status statusFromByteArray(int[] array) {

        Status status = new Status();
        int cur = 0;
        // Reads the layout written by statusToByteArray. A shorter or malformed array throws
        // ArrayIndexOutOfBoundsException, and nothing here catches it.
        for (int i = 0, n = array[cur++]; i < n; ++i) {
            status.progressPerStage.add(array[cur++]);
        }
        for (int i = 0, n = array[cur++]; i < n; ++i) {
            status.scorePerStage.add(array[cur++]);
        }
        status.totalUnlockedRaces = array[cur++];

        return status;
    }

    private Stages() {}

}
