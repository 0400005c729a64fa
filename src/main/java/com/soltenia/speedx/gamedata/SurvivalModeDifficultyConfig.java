/*
 * Supplies survival-mode difficulty settings: a set of preset instances plus custom ones, each
 * fixing a time per segment and which item types may appear, and each placing obstacles, bonus
 * spots and zone marks as the tunnel advances. initialize must run before generate, because it
 * creates the shared Random and sets the three cursors that generate reads and advances. Each
 * generate call fills a window of about 50 segments from startingSegment, and each generator keeps
 * placing items while its cursor stays inside that window. save and load keep one custom config in
 * the default shared preferences as a fixed sequence of fields.
 */
package com.soltenia.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltenia.speedx.ItemsManager;
import com.soltenia.speedx.TunnelMesh;
import com.soltenia.speedx.utils.Base64InputStream;
import com.soltenia.speedx.utils.Base64OutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * This class describes a set of predefined difficulty levels.
 *
 * It overrides {@link com.soltenia.speedx.gamedata.GameConfig#generate(com.soltenia.speedx.ItemsManager, long, com.soltenia.speedx.TunnelMesh, int, int)}
 * to customize frequences of items generation.
 */
public class SurvivalModeDifficultyConfig extends GameConfig {

    /**
     * Preferences key for the custom config; save writes it directly through SharedPreferences,
     * not through Storage, so the value is not run through Storage's keyed serialization.
     */
    private static String CUSTOM_CONFIG_KEY = "__custom_config__";

    /**
     * Measured in segments
     */
    private static final int GENERATOR_FREQ = 12;

    /**
     * Minimal distance between blocks groups for the most difficult settings, in segments
     */
    private static final int GENERATOR_FREQ_MIN = 8;

    /**
     * Every that amount of segments we generate more difficult blocks (or a smallest possible)
     */
    private static final int SEGMENTS_PER_LEVEL = 150;

    /**
     * Frequency of zone generation
     */
    private static final int ZONES_GENERATOR_FREQ = 200;

    /**
     * Each preset enables every item type and overrides toString with its own name; the first
     * argument is the time per segment, which also sets how far away the first zone is in
     * initialize.
     */
    public static final SurvivalModeDifficultyConfig CASUAL = new SurvivalModeDifficultyConfig(133, true) { public String toString() { return "CASUAL"; } };
    public static final SurvivalModeDifficultyConfig EASY = new SurvivalModeDifficultyConfig(100, true){ public String toString() { return "EASY"; } };
    public static final SurvivalModeDifficultyConfig STANDARD = new SurvivalModeDifficultyConfig(80, true){ public String toString() { return "STANDARD"; } };
    public static final SurvivalModeDifficultyConfig EXTREME = new SurvivalModeDifficultyConfig(67, true){ public String toString() { return "EXTREME"; } };
    /**
     * Of all the item flags, PURE sets only blackout to true, so its bonus spots are always
     * shields and its zone marks are only blackout.
     */
    public static final SurvivalModeDifficultyConfig PURE = new SurvivalModeDifficultyConfig(
                50, false, false, false, true, false, false, false, false, false, false, false ) { public String toString() { return "PURE"; } };

    /** indicates whether this points to a default built-in difficulty */
    public static boolean isBulitinDifficulty(GameConfig config) {
        // Compares by reference, so a custom or loaded config whose values equal a preset's still
        // counts as not built-in.
        return CASUAL == config || EASY == config || STANDARD == config || EXTREME == config || PURE == config;
    }

    /**
     * Segment at which the next obstacle group will be placed; set by initialize and advanced by
     * generateObstacles.
     */
    private int nextObstacleSeg;
    /**
     * Segment of the next bonus spot; set by initialize and advanced by generateBonuses.
     */
    private int nextSpotSeg;
    /**
     * Segment of the next zone mark; set by initialize and advanced by generateZones.
     */
    private int nextZoneSeg;
    /**
     * Added to the highest construct level passed to addRandomConstruct; zero unless
     * setLevelOffset is called.
     */
    private int levelOffset = 0;

    /**
     * Randomizer for items generation
     */
    private Random r;

    /**
     * These flags are fixed at construction; each one gates one item type in the generators.
     */
    public final boolean bouncers;
    public final boolean rollers;
    public final boolean spikes;
    public final boolean blackout;
    public final boolean gravity;
    public final boolean hueShift;
    public final boolean darkNebula;
    public final boolean plasma;
    public final boolean quake;
    public final boolean dilatation;
    public final boolean fold;

    public SurvivalModeDifficultyConfig(
            int timePerSegment,
            boolean bouncers,
            boolean rollers,
            boolean spikes,
            boolean blackout,
            boolean gravity,
            boolean hueShift,
            boolean darkNebula,
            boolean plasma,
            boolean quake,
            boolean dilatation,
            boolean fold) {
        super(timePerSegment, -1);

        this.bouncers = bouncers;
        this.rollers = rollers;
        this.spikes = spikes;
        this.blackout = blackout;
        this.gravity = gravity;
        this.hueShift = hueShift;
        this.darkNebula = darkNebula;
        this.plasma = plasma;
        this.quake = quake;
        this.dilatation = dilatation;
        this.fold = fold;
    }

    /**
     * Gives all eleven flags the same value; used by the presets and by the fallback in load.
     */
    private SurvivalModeDifficultyConfig(int timePerSegment, boolean allItemsStatus) {
        super(timePerSegment, -1);

        this.bouncers = allItemsStatus;
        this.rollers = allItemsStatus;
        this.spikes = allItemsStatus;
        this.blackout = allItemsStatus;
        this.gravity = allItemsStatus;
        this.hueShift = allItemsStatus;
        this.darkNebula = allItemsStatus;
        this.plasma = allItemsStatus;
        this.quake = allItemsStatus;
        this.dilatation = allItemsStatus;
        this.fold = allItemsStatus;
    }

    /**
     * Resets the generation positions and returns a random track model.
     *
     * @param r source of randomness, a new one is created if null
     */
    @Override
    public TrackModel initialize(Random r) {

        this.r = r == null ? new Random() : r;
        // Obstacles begin at segment 55 and bonus spots at segment 100, whatever the difficulty.
        nextObstacleSeg = 55;
        nextSpotSeg = 100;
        // For example, with a time per segment of 100 this gives 200 + 30 + 1 plus a random 0 to
        // 199, so the first zone falls between segments 231 and 430.
        nextZoneSeg = this.r.nextInt(ZONES_GENERATOR_FREQ) + ZONES_GENERATOR_FREQ + 3000 / (int) timePerSegment + 1;

        return new RandomTrack(this.r);
    }

    /**
     * This implementation generates obstacles at nearly constant frequency with some randomized offset,
     * then bonuses and zones.
     *
     * @param im items manager to add items to
     * @param segment current time
     * @param tunnel tunnel mesh
     * @param startingSegment first segment to fill
     * @param changeSegment segment where the tunnel shape changes
     */
    @Override
    public void generate(ItemsManager im, long segment, TunnelMesh tunnel, int startingSegment, int changeSegment) {

        // All three generators draw from the same Random in this order, so with a seeded Random
        // the placement repeats only if the order and the number of draws stay the same.
        generateObstacles(im, segment, tunnel, changeSegment, startingSegment);
        generateBonuses(im, startingSegment);
        generateZones(im, startingSegment);
    }

    /**
     * Sets an offset added to the obstacle construct level.
     * @param offset
     */
    public void setLevelOffset(int offset) {
        levelOffset = offset;
    }

    /**
     * Generates obstacles for current track at this moment.
     * @param level current time
     * @param tunnel
     * @param changeSegment
     * @param startingSegment
     */
    private void generateObstacles(ItemsManager im, long level, TunnelMesh tunnel, int changeSegment, int startingSegment) {

        // The spacing shrinks by one every 300 segments and stops at the minimum: 12 at the start,
        // 9 at segment 900, and 8 from segment 1200 on.
        int generatorFreq = GENERATOR_FREQ - startingSegment / (SEGMENTS_PER_LEVEL * 2);
        generatorFreq = Math.max(GENERATOR_FREQ_MIN, generatorFreq);

        boolean innerTube = tunnel.getCurrentPart() != 0;
        // Only groups whose cursor lies in [startingSegment, startingSegment + 50) are placed, so
        // each call fills one window ahead.
        while (nextObstacleSeg >= startingSegment && nextObstacleSeg < startingSegment + 50) {

            // Placement before changeSegment counts as non-morph, and only such placement can be
            // inner-tube, and only when the tunnel's current part is not zero.
            boolean nonMorphPos = nextObstacleSeg < changeSegment;
            boolean innerTubePart = nonMorphPos && innerTube;

            // The highest level grows by one every 150 segments, for example 3 at segment 450 plus
            // levelOffset.
            int constructMax = startingSegment/ SEGMENTS_PER_LEVEL + levelOffset;
            int lock = im.addRandomConstruct(r, level, nextObstacleSeg, constructMax, nonMorphPos, innerTubePart, true, rollers, bouncers, spikes) + 1;
            // The value returned by addRandomConstruct, plus one, scales the gap; a return of 1 at
            // spacing 9 moves the cursor 18 segments on.
            nextObstacleSeg += lock * generatorFreq;
        }
    }

    private void generateBonuses(ItemsManager im, int startingSegment) {

        int generatorFreq = GENERATOR_FREQ - startingSegment / (SEGMENTS_PER_LEVEL * 2);
        // The gap is three times the base spacing plus a random part below it, for example 36 to
        // 47 at base 12; it is drawn once per call, so every spot in one window uses the same gap.
        generatorFreq = Math.max(GENERATOR_FREQ_MIN, generatorFreq) * 3 + r.nextInt(Math.max(GENERATOR_FREQ_MIN, generatorFreq));

        // One item per spot before segment 450; after that up to 3, and increment spreads them
        // over the 16 positions, for example 5 apart when there are three.
        int count = Math.min(3, r.nextInt(1 + startingSegment / (SEGMENTS_PER_LEVEL * 3)) + 1);
        int increment = 16 / count;
        // The window ends 3 segments short of the obstacle window.
        while (nextSpotSeg >= startingSegment && nextSpotSeg < startingSegment + 50 - 3) {

            int pos = r.nextInt(16);

            // Occasionally leave a spot empty
            if (0 == r.nextInt(8)) {

                nextSpotSeg += generatorFreq;
                continue;
            }

            for (int i = 0; i < count; ++i, pos = (pos + increment) % 16) {
                boolean quake;
                int bonus = 0;
                if (nextSpotSeg > 750) {

                    // After segment 750 the quake chance rises from 1 in 10 to 1 in 5; the random
                    // draw happens even when quakes are disabled, so disabling them does not shift
                    // later draws.
                    quake = r.nextInt( 5 ) == 0;
                } else {

                    quake = r.nextInt( 10 ) == 0;
                }
                quake = quake && this.quake;

                if ( quake ) {

                    // Bonus codes are 1 for quake, 2 for dilatation and 3 for fold; 0 means a
                    // shield.
                    bonus = 1;
                } else if ( nextSpotSeg > 300 ) {

                    // Past segment 300, values 0 and 1 each give a 1 in 6 chance of dilatation or
                    // fold, if that type is enabled; every other value leaves a shield.
                    int v = r.nextInt( 6 );
                    switch ( v ) {

                        case 0:
                            if ( dilatation ) bonus = 2;
                            break;

                        case 1:
                            if ( fold ) bonus = 3;
                            break;
                    }
                }

                if (bonus == 0) {

                    im.addShield(nextSpotSeg, pos);
                } else {

                    im.addBonus(bonus, nextSpotSeg, pos);
                }
            }
            nextSpotSeg += generatorFreq;
        }
    }

    private void generateZones(ItemsManager im, int startingSegment) {

        // The zone window ends 1 segment short of the obstacle window.
        while (nextZoneSeg >= startingSegment && nextZoneSeg < startingSegment + 50 - 1) {

            int zone = ItemsManager.ZONE_NONE;
            // Up to 10 draws from 1 to 5 are tried until an enabled zone type comes up; if every
            // type is disabled, no mark is placed but the cursor still moves on.
            for (int i = 0; i < 10; ++i) {

                zone = r.nextInt( 5 ) + 1;
                switch ( zone ) {

                    case ItemsManager.ZONE_BLACKOUT:
                        if ( !blackout ) zone = ItemsManager.ZONE_NONE;
                        break;

                    case ItemsManager.ZONE_GRAVITY:
                        if ( !gravity ) zone = ItemsManager.ZONE_NONE;
                        break;

                    case ItemsManager.ZONE_HUE_SHIFT:
                        if ( !hueShift ) zone = ItemsManager.ZONE_NONE;
                        break;

                    case ItemsManager.ZONE_NEBULA:
                        if ( !darkNebula ) zone = ItemsManager.ZONE_NONE;
                        break;

                    case ItemsManager.ZONE_PLASMA:
                        if ( !plasma ) zone = ItemsManager.ZONE_NONE;
                        break;

                    default:
                        // The cases must cover every value from 1 to 5 that the draw can give, or
                        // generation throws.
                        throw new RuntimeException( "Invalid zone generated " + zone );
                }
                if ( zone != ItemsManager.ZONE_NONE ) break;
            }

            if ( zone != ItemsManager.ZONE_NONE ) {

                im.addZoneMark(zone, nextZoneSeg);
            }
            // The sum is a float and the compound assignment truncates it; with 80 per segment, a
            // cursor at 300 and a random 0, this gives 300 + 200 + 37.5 + 1, which is 538.
            nextZoneSeg += ZONES_GENERATOR_FREQ + r.nextInt(ZONES_GENERATOR_FREQ) + 3000.0f / timePerSegment + 1;
        }
    }

    /**
     * Presets override this with their own names, so only non-preset configs report CUSTOM.
     */
    public String toString() {

        return "CUSTOM";
    }

    /**
     * Writes one int and then eleven booleans; if an IOException occurs, nothing is written to
     * preferences.
     */
    public static void save(Context ctx, SurvivalModeDifficultyConfig config) {

        Base64OutputStream buffer = new Base64OutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            // The field order must match load exactly. timePerSegmentFinal is truncated to int.
            out.writeInt((int)config.timePerSegmentFinal);
            out.writeBoolean(config.bouncers);
            out.writeBoolean(config.rollers);
            out.writeBoolean(config.spikes);
            out.writeBoolean(config.blackout);
            out.writeBoolean(config.gravity);
            out.writeBoolean(config.hueShift);
            out.writeBoolean(config.darkNebula);
            out.writeBoolean(config.plasma);
            out.writeBoolean(config.quake);
            out.writeBoolean(config.dilatation);
            out.writeBoolean(config.fold);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CUSTOM_CONFIG_KEY, buffer.getEncodedString());
            editor.commit();

        } catch (IOException e) {}
    }

    /**
     * Reads the fields back in the order save writes them; if no string is stored or reading
     * fails, this returns a new config with every item enabled at 100, a separate instance and not
     * the EASY preset.
     */
    public static SurvivalModeDifficultyConfig load(Context ctx) {

        SurvivalModeDifficultyConfig config = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String cfg = preferences.getString(CUSTOM_CONFIG_KEY, null);

        if (cfg != null) {
            try {
                Base64InputStream buffer = new Base64InputStream(cfg);
                DataInputStream in = new DataInputStream(buffer);

                int timePerSegment = in.readInt();
                boolean bouncers = in.readBoolean();
                boolean rollers = in.readBoolean();
                boolean spikes = in.readBoolean();
                boolean blackout = in.readBoolean();
                boolean gravity = in.readBoolean();
                boolean hueShift = in.readBoolean();
                boolean darkNebula = in.readBoolean();
                boolean plasma = in.readBoolean();
                boolean quake = in.readBoolean();
                boolean dilatation = in.readBoolean();
                boolean fold = in.readBoolean();

                config = new SurvivalModeDifficultyConfig(timePerSegment, bouncers, rollers, spikes, blackout,
                        gravity, hueShift, darkNebula, plasma, quake, dilatation, fold );

            } catch (IOException e) {
            }
        }
        if (config == null) {

            config = new SurvivalModeDifficultyConfig(100, true);
        }

        return config;
    }
}
