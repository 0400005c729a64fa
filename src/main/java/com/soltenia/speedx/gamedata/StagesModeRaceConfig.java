/*
 * Reads a stage description made of "name: value" lines into a race configuration, then places
 * track parts, bonuses, shields, zone marks and obstacles ahead of the player during play. The
 * static parse method checks every line and builds the only instances. initialize must run before
 * generate, because it sets the random source, the next-spot counters and the working copy of the
 * construct list. Each generate call fills the window of 50 segments that starts at the given
 * segment count, and carries counters over to the next call so that no spot is produced twice.
 */
package com.soltenia.speedx.gamedata;

import android.util.Log;

import com.soltenia.speedx.ItemsManager;
import com.soltenia.speedx.TunnelMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Serves both as the parsed settings and as the running track model; the fields below the running
 * marker are reset by initialize and changed by generate.
 */
public class StagesModeRaceConfig  extends GameConfig implements TrackModel {
	// parsing
	private static class Zone {
		/**
		 * Segment where the mark is placed; parseZones rejects values of zero or below.
		 */
		public int segment;
		/**
		 * Zero comes from the "any" keyword, and generate places no mark for it; other values come
		 * from parseZoneType.
		 */
		public int zoneType;
	}

	static 	final 	String  TAG_PARSING      = "Stage::Parsing";
	static    final   boolean VERBOSE_PARSING  = true;
	
	// properties
	private     TrackModel.Part[] parts;
	/**
	 * When set, initialize reseeds the generator with seed, so a stage replays the same layout;
	 * otherwise the current time is used.
	 */
	private 	boolean 	hasSeed;
	private 	long 	    seed;
	private 	boolean 	allowShields;
	private 	boolean 	allowBonuses;
	private 	boolean 	allowSpikes;
	private 	boolean 	allowBeams;
	private 	boolean 	allowRollers;
	private 	boolean 	allowBouncers;
	/**
	 * Gap in segments between successive bonus rows, drawn anew for each row.
	 */
	private 	Range 		bonusesGenFreq;
	/**
	 * Number of items in one bonus row, spread around the 16 positions of a segment.
	 */
	private 	Range 		bonusesGenCount;
	/**
	 * Base gap between obstacles; generate multiplies it by the placed construct's lock plus one.
	 */
	private 	Range       obstacleGenFreq;
	private 	int 		obstacleGenLevel;
    private     Zone[]      zones;
    /**
     * Zone codes for random marks; non-null only when the zones line used the random form, and
     * then zonesGenFreq is set as well.
     */
    private     int[]       allowedZones;
    private     Range       zonesGenFreq;
	/**
	 * Scripted placements in file order; generate takes them only from the front of its working
	 * copy.
	 */
	private     ArrayList<ContructPlacement> constructsList;
    /**
     * Working copy that initialize rebuilds from constructsList, so each run starts with the full
     * list.
     */
    private     ArrayList<ContructPlacement> constructsListLeft;
    // running
	private 	Random     	r;
	/**
	 * Index of the next entry in parts that generateNextPart hands out; entry 0 is only read by
	 * getInitialPartType.
	 */
	private 	int 		currentPart;
	private 	int 		nextObstacleSeg;
    private     int         nextZoneSeg;
    private 	int 		nextSpotSeg;
    /**
     * First segment not yet scanned for predefined zones, so no mark is emitted twice.
     */
    private     int         lastZoneSeg;
	
	@Override
	public int getInitialPartType() {
		// Entry 0 is the extra leading part that parseParts adds with length 0.
		return parts[0].partType;
	}
	
	@Override
	public void generateFirstPart(TrackModel.Part nextPart) {
		// Uses the same path as later parts, starting from the index that initialize set to 1.
		generateNextPart(null, nextPart);
	}

	@Override
	public void generateNextPart(TunnelMesh mesh, TrackModel.Part nextPart) {
		// Post-increment, then clamp, so the last entry repeats forever: with 3 entries the calls
		// return entries 1, 2, 2, 2 and so on.
		TrackModel.Part nextPartDesc = parts[currentPart++];
		if (currentPart >= parts.length) currentPart = parts.length - 1;
        nextPart.partType = nextPartDesc.partType;
        nextPart.partLength = nextPartDesc.partLength;
	}

	@Override
	public TrackModel initialize(Random rand) {
        // Any generator passed in is reseeded below, so its earlier state has no effect.
        r = rand != null? rand : new Random();
		currentPart = 1;
		lastZoneSeg = 0;
		if (constructsList != null) constructsListLeft = new ArrayList<ContructPlacement>(constructsList);
		if (hasSeed) r.setSeed(seed);
		else r.setSeed(System.currentTimeMillis());
        if (allowShields || allowBonuses) {
            // The first bonus row comes 50 segments in plus one random gap; the obstacle start
            // below uses 25.
            nextSpotSeg  = 50 + bonusesGenFreq.nextVal(r);
        }
		if (allowedZones != null) {
            nextZoneSeg = 50 + zonesGenFreq.nextVal(r);
        }
		nextObstacleSeg = 25 + obstacleGenFreq.nextVal(r);
		// A random-track stage (parts null) hands back a RandomTrack built from the caller's
		// generator instead of this object.
		return parts == null? new RandomTrack(rand) : this;
	}

	@Override
	public void generate(ItemsManager oman, long time, TunnelMesh mesh, int segments, int part2ndStart) {
		// Bonuses and zones are placed before obstacles; all of them use the same generator r, so
		// this order fixes which random values each one gets.
		if (allowShields || allowBonuses) generateBonuses(oman, segments);
		// Predefined zones take priority; random zone generation runs only when no fixed list was
		// given.
		if (zones != null) { 
			// predefined zones
			for (int i = lastZoneSeg; i < segments + 50; i++) {
				// Checks every zone against each scanned segment, so two zones on one segment both
				// produce marks.
				for (Zone z: zones) {
					if (z.segment == i) {
						if (z.zoneType != 0) oman.addZoneMark(z.zoneType, i);
					}
				}
			}
			// The next call continues from the end of this window, even when segments has not
			// grown by 50.
			lastZoneSeg = segments + 50;
		} else if (allowedZones != null) {
			// random zones
			generateZones(oman, segments);
		}
		// A nonzero current mesh part counts as being inside, which addRandomConstruct receives as
		// insideVisible.
		boolean inside = mesh.getCurrentPart() != 0;
		// Places obstacles only while the next obstacle segment lies inside the window; a segment
		// past the window waits for a later call.
		while (nextObstacleSeg >= segments && nextObstacleSeg < (segments + 50)) {
			// An obstacle counts as visible in the first part only when it comes before the
			// segment where the second part starts.
			boolean firstPartVisible = (nextObstacleSeg < part2ndStart)? true : false;
			boolean insideVisible = firstPartVisible && inside;
			int lock = 0;
			boolean generated = false;
			if (constructsListLeft != null) {
				// Takes every front placement whose minSegment is strictly below the obstacle
				// segment and puts them all on that same segment; the lock of the last one sets
				// the gap. With [A@100, B@50] and segment 120 both are placed; at segment 80, A
				// blocks B because only the front entry is tested.
				while (!constructsListLeft.isEmpty() && nextObstacleSeg > constructsListLeft.get(0).minSegment) {
					ContructPlacement cp = constructsListLeft.remove(0);
					lock = oman.addConstructAt(r, cp.construct, nextObstacleSeg);
					generated = true;
				}
			}
			// Falls back to a random construct only when no scripted construct was placed at this
			// slot.
			if (!generated) lock = oman.addRandomConstruct(r, time, nextObstacleSeg, obstacleGenLevel,
			                                               firstPartVisible, insideVisible,
			                                               allowBeams, allowRollers, allowBouncers, allowSpikes);
			// Example: lock 2 and a drawn gap of 10 move the next obstacle 30 segments ahead.
			nextObstacleSeg += (lock + 1) * obstacleGenFreq.nextVal(r);
		}
	}
	
	private void generateBonuses(ItemsManager oman, int segments) {
        // Stops 3 segments short of the window end; the other limit is the same 50-segment window
        // that obstacles use.
        while (nextSpotSeg >= segments && nextSpotSeg < (segments + 50 - 3)) {
            // One row in eight on average is skipped, but nextSpotSeg still advances below, so the
            // spacing stays the same.
            if (r.nextInt(8) != 0) { // skip generation some times
                int spots = bonusesGenCount.nextVal(r);
                int pos = r.nextInt(16);
                // Spreads the spots evenly around the 16 positions: with 3 spots starting at 14
                // the spacing is 5, giving positions 14, 3 and 8.
                int spotBase = spots > 0? 16 / spots : 0;
                int rpos = pos;
                for (int i = 0; i < spots; i++) {
                    pos = rpos % 16;
                    int type = 0; // shield
                    // With bonuses enabled, half the spots draw from ten cases, so types 1, 2 and
                    // 3 each come up with chance 1/20 and the rest stay type 0.
                    if (allowBonuses && r.nextBoolean()) {
                        switch (r.nextInt(10)) {
                        case 0: type = 1; break;
                        case 1: type = 2; break;
                        case 2: type = 3; break;
                        default: type = 0;
                        }
                    }
                    if (type == 0) {
                        // With shields disabled, type-0 spots stay empty, so a bonuses-only stage
                        // fills only about 3 of every 20 spots.
                        if (allowShields) oman.addShield(nextSpotSeg, pos);
                    } else {
                        oman.addBonus(type, nextSpotSeg, pos);
                    }
                    rpos += spotBase;
                }
            }
            nextSpotSeg += bonusesGenFreq.nextVal(r);
        }
	}
    
	private void generateZones(ItemsManager oman, int segments) {
        // Ends one segment before the window end; marks that land past it are placed by a later
        // call.
        while (nextZoneSeg >= segments && nextZoneSeg < (segments + 50 - 1)) {
            int zone = allowedZones[r.nextInt(allowedZones.length)];
            oman.addZoneMark(zone, nextZoneSeg);
            // Adds a fixed spacing of 3000 divided by the speed value given to the superclass,
            // plus one; the compound assignment truncates to int. Example: gap 10 with speed 100
            // gives 10 + 30 + 1 = 41 segments.
            nextZoneSeg += zonesGenFreq.nextVal(r) + (3000.0f / timePerSegment) + 1.0f;
        }
	}
    
	// parsing
	public static class ParseException extends Exception {
		/**
		 * Fixed serial id for this Exception subclass.
		 */
		private static final long serialVersionUID = -2325354853838512770L;
		
		public ParseException(String detail) {
			super(detail);
		}
		
		public ParseException(String detail, Throwable inner) {
			super(detail, inner);
		}
	}
	
	/**
	 * Bounds for random draws; the constructor rejects a range whose end is below its start.
	 */
	private static class Range {
		public int from;
		public int to;
		
		public Range(int from, int to) {
			this.from = from;
			this.to = to;
			if (to - from < 0) throw new IllegalArgumentException("Invalid range " + from + " - " + to);
		}
		
		/**
		 * Returns a value from `from` up to `to` minus one, so 5-10 yields 5 to 9; equal bounds
		 * always return that bound.
		 */
		public int nextVal(Random r) {
			if (to == from) return to; // constant range
			int delta = to - from;
			return r.nextInt(delta) + from;
		}
	}
	
	/**
	 * Private, so instances come only from parse, which fills the remaining fields directly.
	 */
	private StagesModeRaceConfig(int timePerSegment, int trackLength) {
		super(timePerSegment, trackLength);
	}
	
	/**
	 * Properties may come in any order, with some limits: obstacles needs track declared earlier,
	 * and constructs can only name constructs already defined by define lines. Required properties
	 * are speed, track and obstacles.
	 */
	public static StagesModeRaceConfig parse(InputStream in) throws IOException, ParseException {
		// Declared outside the try so the NumberFormatException handler can report the line that
		// failed.
		int     lineNo = 0;
		try {
			BufferedReader   br = new BufferedReader(new InputStreamReader(in));
			String           line;
			int              timePerSegment = -1;
			int              trackLength = -1;
			boolean          hasSeed = false;
			long             seed = 0;
			TrackModel.Part[]       parts = null;
			Zone[]           zones = null;
			int[]            allowedZones = null;
			Range            zonesGenFreq = null;
			boolean          allowShields = false;
			boolean          allowBonuses = false;
			Range            bonusesGenFreq = null;
			Range            bonusesGenCount = null;
			boolean          allowBeams = false;
			boolean          allowRollers = false;
			boolean          allowBouncers = false;
			boolean          allowSpikes = false;
			Range            obstacleGenFreq = null;
			int              obstacleGenLevel = -1;
			HashMap<String, ItemsManager.Construct> constructsDefinitions = new HashMap<String, ItemsManager.Construct>();
			ArrayList<ContructPlacement> constructsList = null;
			
			while (true) {
				line = br.readLine();
				if (line == null) break;
				lineNo++;
				// Text after '#' is dropped before the blank-line test, so comment-only lines are
				// skipped.
				line = removeComment(line);
				if (line.trim().length() == 0) continue;
				// Splits only at the first colon, so values such as "random:300" keep their own
				// colon.
				int     pos = line.indexOf(':');
				if (pos < 0) throw new ParseException("Lack of property declaration at line "  + lineNo);
				String  name = line.substring(0, pos).trim();
				String  value = line.substring(pos+1).trim();
				if ("speed".equalsIgnoreCase(name)) {
					if (timePerSegment > 0) throw new ParseException("duplicated speed property at line " + lineNo);
					timePerSegment = Integer.parseInt(value);
				} else if ("track".equalsIgnoreCase(name)) {
					if (trackLength > 0) throw new ParseException("duplicated track property at line " + lineNo);
					// The random form gives only a run length and leaves parts null, which later
					// makes initialize return a RandomTrack.
					if (value.toLowerCase().startsWith("random")) {
						pos = value.indexOf(':');
						if (pos < 0) throw new ParseException("no run length provided for random track at line " + lineNo);
						trackLength = Integer.parseInt(value.substring(pos+1));
					} else {
						parts = parseParts(value);
						trackLength = totalLength(parts);
					}
				} else if ("zones".equalsIgnoreCase(name)) {
					if ((zones != null || allowedZones != null) && trackLength > 0) throw new ParseException("duplicated zones property at line " + lineNo);
					if (value.toLowerCase().startsWith("random")) {
						// Expected form: "random, zone names or all, from-to frequency".
						StringTokenizer st = new StringTokenizer(value, ",");
						if (!"random".equalsIgnoreCase(st.nextToken().trim())) throw new ParseException("random has to be a separate token " +
								                                                                        "in zones description at line " + lineNo);
						String       freq = null;
						ArrayList<Integer> list = new ArrayList<Integer>();
						while (st.hasMoreTokens()) {
							freq = st.nextToken().trim();
							// The first token that is not a zone name ends the list and becomes
							// the frequency; freq is reset after each accepted name, so a line
							// that ends with a name fails below.
							if (!addZoneToList(freq, list)) {
								break;
							}
							freq = null;
						}
						if (freq == null) throw new ParseException("random zones has no generator frequ at line " + lineNo);
						zonesGenFreq = parseRange(freq);
						if (list.isEmpty()) throw new ParseException("random zones has no allowed zones list at line " + lineNo);
						allowedZones = new int[list.size()];
						for (int i = 0; i < allowedZones.length; i++) {
							allowedZones[i] = list.get(i);
						}
					} else {
						zones = parseZones(value);
					}
				} else if ("bonuses".equalsIgnoreCase(name)) {
					if (allowShields || allowBonuses) throw new ParseException("duplicated bonuses property at line " + lineNo);
					// Expected form: "items, from-to frequency, from-to count", where the items
					// are all, shields or bonuses.
					StringTokenizer st = new StringTokenizer(value, ",");
					String          freq = null;
					while (st.hasMoreTokens()) {
						freq = st.nextToken().trim();
						if ("all".equalsIgnoreCase(freq)) {
							if (allowBonuses || allowShields) throw new ParseException("duplicated item in bonuses generator desc at line " + lineNo);
							allowShields = true;
							allowBonuses = true;
						} else if ("shields".equalsIgnoreCase(freq)) {
							if (allowShields) throw new ParseException("duplicated item in bonuses generator desc at line " + lineNo);
							allowShields = true;
						} else if ("bonuses".equalsIgnoreCase(freq)) {
							if (allowBonuses) throw new ParseException("duplicated item in bonuses generator desc at line " + lineNo);
							allowBonuses = true;
						} else break; // breaking word
					}
					if (!allowBonuses && !allowShields) throw new ParseException("at least one item should be enabled at bounses generator desc at line " + lineNo);
					if (freq == null) throw new ParseException("syntax error in bonuses generator desc at line " + lineNo);
					bonusesGenFreq = parseRange(freq);
					bonusesGenCount = parseRange(st.nextToken());
				} else if ("obstacles".equalsIgnoreCase(name)) {
					if (obstacleGenLevel > 0) throw new ParseException("duplicated obstacles property at line " + lineNo);
					boolean         allowCubes = false;
					// Expected form: "items, from-to frequency, level"; cubes must be among the
					// items, either named or through all.
					StringTokenizer st = new StringTokenizer(value, ",");
					String          freq = null;
					while (st.hasMoreTokens()) {
						freq = st.nextToken().trim();
						if ("all".equalsIgnoreCase(freq)) {
							if (allowBeams || allowRollers || allowBouncers || allowSpikes || allowCubes) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowCubes = true;
							allowBeams = true;
							allowRollers = true;
							allowBouncers = true;
							allowSpikes = true;
						} else if ("beams".equalsIgnoreCase(freq)) {
							if (allowBeams) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowBeams = true;
						} else if ("rollers".equalsIgnoreCase(freq)) {
							if (allowRollers) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowRollers = true;
						} else if ("bouncers".equalsIgnoreCase(freq)) {
							if (allowBouncers) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowBouncers = true;
						} else if ("spikes".equalsIgnoreCase(freq)) {
							if (allowSpikes) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowSpikes = true;
						} else if ("cubes".equalsIgnoreCase(freq)) {
							if (allowCubes) throw new ParseException("duplicated item in obstacle generator desc at line " + lineNo);
							allowCubes = true;
						} else {
							// The first word that is not an item is taken as the frequency range.
							Log.d(TAG_PARSING, "Breaking obstacles parsing on token " + freq);
							break; // breaking word
						}
					}
					if (!allowCubes) throw new ParseException("cubes has to be enabled in obstacles generator desc at line " + lineNo);
					if (freq == null) throw new ParseException("syntax error in obstacle generator desc at line " + lineNo);
					obstacleGenFreq = parseRange(freq);
					obstacleGenLevel = Integer.parseInt(st.nextToken().trim());
					// The track line must come before the obstacles line.
					if (trackLength <= 0) throw new ParseException("syntax error in obstacle generator desc at line " + lineNo);
				} else if ("seed".equalsIgnoreCase(name)) {
					if (hasSeed) throw new ParseException("duplicated seed property at line " + lineNo);
					hasSeed = true;
					seed = Long.parseLong(value);
				} else if ("define".equalsIgnoreCase(name)) {
					parseConstructDefinition(value, constructsDefinitions);
				} else if ("constructs".equalsIgnoreCase(name)) {
					if (constructsList != null) throw new ParseException("duplicated constructs property at line " + lineNo);
					// Definitions are looked up now, so define lines must come before this one.
					constructsList = parseConstructsList(value, constructsDefinitions);
				} else throw new ParseException("unknow property " + name + " at line " + lineNo);
			}
			if (timePerSegment < 0 || trackLength < 0) {
				throw new ParseException("speed or track not specified");
			}
			// A missing obstacles line leaves the level at -1, which is rejected here.
			if (obstacleGenLevel < 0) throw new ParseException("obstacle generator not configured");
			
			StagesModeRaceConfig lc = new StagesModeRaceConfig(timePerSegment, trackLength);
			lc.hasSeed = hasSeed;
			lc.seed = seed;
			lc.parts = parts;
			lc.allowShields = allowShields;
			lc.allowBonuses = allowBonuses;
			lc.bonusesGenFreq = bonusesGenFreq;
			lc.bonusesGenCount = bonusesGenCount;
            lc.zones = zones;
            lc.allowedZones = allowedZones;
            lc.zonesGenFreq = zonesGenFreq;
			lc.allowBeams = allowBeams;
			lc.allowRollers = allowRollers;
			lc.allowBouncers = allowBouncers;
			lc.allowSpikes = allowSpikes;
			lc.obstacleGenFreq = obstacleGenFreq;
			lc.obstacleGenLevel = obstacleGenLevel;
			lc.constructsList = constructsList;
			return lc;
		} catch (NumberFormatException nfe) {
			// Also catches the missing-separator error thrown by parseRange, so bad ranges are
			// reported with their line.
			throw new ParseException("Number parsing failed at line " + lineNo, nfe);
		}
	}
	
	/**
	 * Skips entry 0, whose length is always 0, so the result equals the sum of the lengths given
	 * in the file.
	 */
	private static int totalLength(TrackModel.Part[] parts) {
		int len = 0;
		int count = parts.length;
		for (int i = 1; i < count; i++) len += parts[i].partLength;
		return len;
	}
    
	private static String removeComment(String line) {
		// Everything from the first '#' onward is dropped, wherever it appears.
		int pos = line.indexOf('#');
		return pos >= 0? line.substring(0, pos) : line;
	}
	
	/**
	 * Splits at the first '-', so a negative lower bound cannot be written: "-5-3" leaves an empty
	 * first number and fails.
	 */
	private static Range parseRange(String desc) {
		int pos = desc.indexOf('-');
		if (pos < 0) throw new NumberFormatException("No range separator char in string " + desc);
		int from = Integer.parseInt(desc.substring(0, pos).trim());
		int to = Integer.parseInt(desc.substring(pos + 1).trim());
		return new Range(from, to);
	}
	
	/**
	 * Each entry takes the type of its own token and the length of the previous token. A final
	 * entry then repeats the last type with the last length: "in:100,out:200" gives (in,0),
	 * (out,100), (out,200).
	 */
	private static TrackModel.Part[] parseParts(String desc) throws ParseException {
		StringTokenizer st = new StringTokenizer(desc, ",");
		ArrayList<TrackModel.Part> list = new ArrayList<TrackModel.Part>();
		int             length = 0, type = 0;
		while (st.hasMoreTokens()) {
			String[] parts = st.nextToken().split(":");
			// The part types map to codes 0, 2 and 1, which are stored in partType as they are.
			if ("in".equalsIgnoreCase(parts[0].trim())) type = 0;
			else if ("out".equalsIgnoreCase(parts[0].trim())) type = 2;
			else if ("flat".equalsIgnoreCase(parts[0].trim())) type = 1;
			else throw new ParseException("Invalid part type " + parts[0]);
			TrackModel.Part part = new TrackModel.Part();
			part.partType = type;
			part.partLength = length;
			length = Integer.parseInt(parts[1]);
			list.add(part);
		}
		TrackModel.Part part = new TrackModel.Part();
		part.partType = type;
		part.partLength = length;
		list.add(part);
		TrackModel.Part[] parts = new TrackModel.Part[list.size()];
		return list.toArray(parts);
	}
	
	private static int parseZoneType(String desc) {
		// Returns -1 for an unknown name; the caller decides whether that is an error or the end
		// of a list.
		return "blackout".equalsIgnoreCase(desc)? 1: 
           "gravity".equalsIgnoreCase(desc)? 2:
	       "nebula".equalsIgnoreCase(desc)? 4:
	       "hueshift".equalsIgnoreCase(desc)? 3:
	       "plasma".equalsIgnoreCase(desc)? 5: -1;
	}
	
	/**
	 * Parses "name@segment" entries, where the name is any zone name or "any" (code 0).
	 */
	private static Zone[] parseZones(String desc) throws ParseException {
		StringTokenizer st = new StringTokenizer(desc, ",");
		ArrayList<Zone> list = new ArrayList<Zone>();
		while (st.hasMoreTokens()) {
			String[] parts = st.nextToken().split("@");
			int    zoneType = 0;
			if ("any".equalsIgnoreCase(parts[0].trim())) zoneType = 0;
			else {
				zoneType = parseZoneType(parts[0].trim());
				if (zoneType < 0) throw new ParseException("invalid zone name in zone list " + parts[0]);
			}
			Zone zone = new Zone();
			zone.zoneType = zoneType;
			zone.segment = Integer.parseInt(parts[1].trim());
			if (zone.segment <= 0) throw new ParseException("invalid zone segment " + parts[1] + " in zone list");
			list.add(zone);
		}
		Zone[] zones = new Zone[list.size()];
		return list.toArray(zones);
	}
	
	/**
	 * Returns false for an unknown word so the caller can treat it as the frequency token. "all"
	 * is allowed only as the first entry, and a name that follows it is rejected as a duplicate.
	 */
	private static boolean addZoneToList(String desc, ArrayList<Integer> list) throws ParseException {
		if ("all".equalsIgnoreCase(desc)) {
			if (!list.isEmpty()) throw new ParseException("duplicate zone name in generator desc");
			list.add(1);
			list.add(2);
			list.add(4);
			list.add(3);
			list.add(5);
		} else {
			int zoneType = parseZoneType(desc);
			if (zoneType < 0) return false;
			if (list.indexOf(zoneType) >= 0) throw new ParseException("duplicate zone name in generator desc");
			list.add(zoneType);
		}
		return true;
	}
	
	/**
	 * Expected form: "name, lock, singleColor, 16 map cells per segment, then optionally colormap
	 * followed by the same number of colour cells". Boolean.parseBoolean reads any text other than
	 * "true" as false.
	 */
	private static void parseConstructDefinition(String in, HashMap<String, ItemsManager.Construct> constructsDefinitions) throws ParseException {
		StringTokenizer st = new StringTokenizer(in, ",");
		String name = st.nextToken().trim();
		int lock = Integer.parseInt(st.nextToken().trim());
		boolean singleColor = Boolean.parseBoolean(st.nextToken().trim());
		ArrayList<Integer> map = new ArrayList<Integer>();
		ArrayList<Integer> colorsMap = new ArrayList<Integer>();
		if (constructsDefinitions.containsKey(name)) throw new ParseException("construct " + name + " already defined");
		// read construct map
		boolean readColors = false;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			if ("colormap".equalsIgnoreCase(token)) {
				readColors = true;
				break;
			}
			map.add(Integer.parseInt(token));
		}
		// allocate and parse
		int segments = map.size() / 16;
		if ((map.size() % 16) != 0)  throw new ParseException("invalid construct map! number of cells = " + map.size());
		if (segments <= 0)  throw new ParseException("invalid construct map! number of cells = " + map.size());
		ItemsManager.Construct c = new ItemsManager.Construct(segments);
		if (readColors) {
			c.colorsMap = new int[segments][16];
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				colorsMap.add(Integer.parseInt(token));
			}
			// The colour map must match the cell map exactly, cell for cell.
			if (colorsMap.size() != map.size()) throw new ParseException("colors map do not match map size " + colorsMap.size() + " != " + map.size());
		}
		// copy to structs
		c.generatorLock = lock;
		c.singleColor = singleColor;
		int ndx = 0;
		for (int i = 0; i < c.segmentsLen; i++) {
			for (int j = 0; j < 16; j++) {
				// Cells fill segment by segment, 16 per segment, in the order they were written.
				c.map[i][j] = map.get(ndx);
				if (c.colorsMap != null) c.colorsMap[i][j] = colorsMap.get(ndx);
				ndx++;
			}
		}
		constructsDefinitions.put(name, c);
	}
	
	/**
	 * A scripted construct, placed at the first obstacle slot strictly after minSegment.
	 */
	private static class ContructPlacement {
		public ItemsManager.Construct construct;
		public int                    minSegment;
	}
	
	/**
	 * Parses "name@segment" entries into placements; unknown names and segments of zero or below
	 * are rejected.
	 */
	private static ArrayList<ContructPlacement> parseConstructsList(String in, HashMap<String, ItemsManager.Construct> constructsDefinitions) throws ParseException {
		StringTokenizer st = new StringTokenizer(in, ",");
		ArrayList<ContructPlacement> list = new ArrayList<ContructPlacement>();
		while (st.hasMoreTokens()) {
			String[] parts = st.nextToken().split("@");
			ItemsManager.Construct c = constructsDefinitions.get(parts[0].trim());
			if (c == null) throw new ParseException("invalid construct name " + parts[0] + " in constructs list");
			ContructPlacement cp = new ContructPlacement();
			cp.construct = c;
			cp.minSegment = Integer.parseInt(parts[1].trim());
			if (cp.minSegment <= 0) throw new ParseException("invalid construct segment " + parts[1] + " in constructs list");
			list.add(cp);
		}
		return list;
	}
	
}
