/*
 * Models a chord as an integer type code and turns it into intervals above a root, then into
 * notes. getIntervals fills a cached list from the shared IntervalCache according to the type, and
 * getNotes adds each interval to the root. getPosition picks a voicing from one of the static
 * position tables by inversion and index, and decodes its codes through getPositionIntervals into
 * notes. getPositionFromModel chooses a voicing that resembles one already chosen for another
 * chord by applying successive filters. getName renders a type as a chord symbol, and setType
 * swaps the type and clears the interval cache so the next lookup rebuilds it.
 */
package com.zalberio.musictheory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import unnamed.GmsUtils;
import unnamed.StringUtils;
import unnamed.StringFormatter;

public class Chord implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type codes run without gaps from 0 to 43. The constructor and setType reject values outside
	 * that range, and getPositionsConstant depends on this numeric order because it groups types
	 * by comparing codes with < and <=.
	 */
	public static final int MAJOR = 0;
	public static final int MINOR = 1;
	public static final int AUGMENTED = 2;
	public static final int DIMINISHED = 3;
	public static final int MAJOR_SEVENTH = 4;
	public static final int DOMINANT_SEVENTH = 5;
	public static final int MINOR_SEVENTH = 6;
	public static final int MINOR_MAJOR_SEVENTH = 7;
	public static final int HALF_DIMINISHED_SEVENTH = 8;
	public static final int DIMINISHED_SEVENTH = 9;
	public static final int AUGMENTED_MAJOR_SEVENTH = 10;
	public static final int AUGMENTED_SEVENTH = 11;
	public static final int DOMINANT_SEVENTH_FLAT_FIVE = 12;
	public static final int SUSPENDED_SECOND = 13;
	public static final int ADDED_SECOND = 14;
	public static final int MINOR_ADDED_SECOND = 15;
	public static final int SUSPENDED_FOURTH = 16;
	public static final int ADDED_FOURTH = 17;
	public static final int MINOR_ADDED_FOURTH = 18;
	public static final int SIXTH = 19;
	public static final int MINOR_SIXTH = 20;
	public static final int SIX_NINE = 21;
	public static final int MINOR_SIX_NINE = 22;
	public static final int MAJOR_NINTH = 23;
	public static final int MINOR_NINTH = 24;
	public static final int DOMINANT_NINTH = 25;
	public static final int DOMINANT_FLAT_NINTH = 26;
	public static final int DOMINANT_SHARP_NINTH = 27;
	public static final int MAJOR_ELEVENTH = 28;
	public static final int DOMINANT_ELEVENTH = 29;
	public static final int MINOR_ELEVENTH = 30;
	public static final int MAJOR_SHARP_ELEVENTH = 31;
	public static final int DOMINANT_SHARP_ELEVENTH = 32;
	public static final int MAJOR_THIRTEENTH = 33;
	public static final int MINOR_THIRTEENTH = 34;
	public static final int DOMINANT_THIRTEENTH = 35;
	public static final int MINOR_SEVENTH_FLAT_THIRTEENTH = 36;
	public static final int DOMINANT_FLAT_THIRTEENTH = 37;
	public static final int MINOR_SEVENTH_FLAT_NINTH_FLAT_THIRTEENTH = 38;
	public static final int DOMINANT_FLAT_NINTH_FLAT_THIRTEENTH = 39;
	public static final int SUSPENDED_SECOND_DOMINANT_SEVENTH = 40;
	public static final int SUSPENDED_SECOND_MAJOR_SEVENTH = 41;
	public static final int SUSPENDED_FOURTH_DOMINANT_SEVENTH = 42;
	public static final int SUSPENDED_FOURTH_MAJOR_SEVENTH = 43;

	/**
	 * Indexed as [inversion][position][code]. There are three rows here: root position, first
	 * inversion and second inversion. Each code follows the scheme documented above
	 * getPositionIntervals. Code 0 is the chord's first interval, not the root, because getNotes
	 * always supplies the root itself.
	 */
	private static final int[][][] THREE_NOTE_CHORD_POSITIONS = {
			{{0,1}, {0,1,7}, {0,1,7,70}, {0,1,70}, {1,70}, {1,7,70}, {1,7,70,71}, {7,70,71}, {1,7,70,8}, {1,70,8}, {1,70,71,8}, {7,70,71,8}, {70,71,8}, {1,7,70,8,80}},
			{{0,1,7}, {0,1,7,70}, {0,1,7,70,71}, {0,7,70,71}, {0,7,70,71,8}, {0,7,71,8,80}},
			{{1,7,70}, {1,7,70,71}, {1,7,70,71,8}, {1,70,71,8}, {1,7,70,71,8,80}, {1,7,70,8,80}}
	};

	/**
	 * Four rows, one per inversion of a four-note chord. In every row after the first, each
	 * position starts with the same code, which is the bass of that inversion.
	 * getPositionFromModel relies on this when it compares element 1 for inverted voicings.
	 */
	private static final int[][][] FOUR_NOTE_CHORD_POSITIONS = {
			{{0,1,2}, {0,1,2,7}, {0,1,2,7,70}, {1,2,7,70}, {1,2,70}, {2,7,70,71}, {1,70,72}, {1,7,70,72}, {7,70,71,72}, {1,7,70,72,80}},
			{{0,1,2,7}, {0,1,2,7,70}, {0,2,7,70,71}, {0,2,7,70,71,72}, {0,7,70,71,72}, {0,7,70,71,72,8}, {0,70,71,72,8}, {0,7,71,72,8,80}, {0,7,71,72,80}},
			{{1,2,7,70}, {1,2,7,70,71}, {1,2,7,70,71,72}, {1,7,70,71,72}, {1,7,70,72}, {1,2,7,70,72}, {1,7,70,71,72,80}},
			{{2,7,70,71}, {2,7,70,71,72}, {2,7,70,71,72,8}, {2,70,71,72,8}, {2,70,71,8}, {2,71,8,80}, {2,70,71,72,8,80}}
	};

	/**
	 * There is only a root-position row, so any inversion above 0 with this table fails in
	 * getPosition or getPositionFromModel.
	 */
	private static final int[][][] ADDED_SECOND_CHORD_POSITIONS = {
			{{0,1,2}, {0,1,2,7}, {1,2,7,70}, {0,2,7,71}, {1,2,70}, {2,70,71}, {2,7,70,71}, {2,7,70,71,72}, {1,2,7,70,72}, {7,70,71,72}, {1,7,70,72}, {2,7,70,71,8}, {1,2,70,72}, {2,70,71,8}, {2,70,71,72,8}, {7,70,71,72,8}, {70,71,72,8}, {2,7,71,8,80}}
	};

	/**
	 * As with the added-second table, only inversion 0 exists.
	 */
	private static final int[][][] ADDED_FOURTH_CHORD_POSITIONS = {
			{{0,1,2}, {0,1,2,7}, {0,2,7,71}, {1,2,7,70}, {0,2,71}, {2,70,71}, {2,7,70,71}, {2,7,70,71,72}, {0,2,7,71,72}, {7,70,71,72}, {0,7,71,72}, {2,7,70,71,8}, {0,2,71,72}, {2,70,71,8}, {2,70,71,72,8}, {7,70,71,72,8}, {70,71,72,8}, {2,7,70,8,81}}
	};

	/**
	 * Used for types 21 to 27, all of which getIntervals gives four intervals, so chord codes here
	 * stay within 0 to 3.
	 */
	private static final int[][][] NINTH_CHORD_POSITIONS = {
			{{0,1,2,3}, {0,1,2,7,3}, {0,1,2,3,70}, {0,1,2,7,3,70}, {1,2,3,70}, {1,2,7,3,70}, {2,3,70,71}, {2,7,3,70,71}, {0,2,3,71}, {1,3,70,72}, {1,7,3,70,72}, {0,1,3,72}, {0,1,7,3,72}}
	};

	/**
	 * Codes such as 4 and 74 reach the fifth chord interval, which exists only for the 11th types
	 * (28 to 32) that map to this table.
	 */
	private static final int[][][] ELEVENTH_CHORD_POSITIONS = {
			{{0,1,2,3,4}, {0,2,3,4,71}, {0,1,3,4,72}, {1,3,70,71,72,74}, {7,3,70,71,72,74}, {7,70,71,72,73,74}}
	};

	/**
	 * Code 4 here reads the fifth chord interval, which for types 33 to 39 is the one built with
	 * number 12.
	 */
	private static final int[][][] THIRTEENTH_CHORD_POSITIONS = {
			{{0,1,2,3,4}, {0,2,3,71,4}, {1,2,3,70,4}, {1,2,3,70,71,4}, {1,2,70,4,73}}
	};

	/**
	 * Lazily built by getIntervals. It counts as unbuilt when null or empty, and setType empties
	 * it to force a rebuild.
	 */
	private ArrayList<Interval> intervals;
	/**
	 * The only source of Interval objects for this chord. It is consulted on every interval build
	 * and position decode, so it must not be null once any of those run.
	 */
	private final IntervalCache intervalCache;

	/**
	 * One of the type codes 0 to 43. It selects both the interval recipe and the position table.
	 */
	private int type;

	/**
	 * Defaults to MAJOR, so the type is always in range.
	 */
	public Chord(IntervalCache intervalCache) {
		this(Chord.MAJOR, intervalCache);
	}

	/**
	 * Out-of-range types are reported through GmsUtils.fail before the assignment.
	 */
	public Chord(int type, IntervalCache intervalCache) {
		if(type < 0 || type > Chord.SUSPENDED_FOURTH_MAJOR_SEVENTH) {
			GmsUtils.fail();
		}
		this.type = type;
		this.intervalCache = intervalCache;
	}

	/**
	 * Same symbol as the four-argument form with no icon or size and covered false. For example,
	 * MINOR_SEVENTH gives whatever StringFormatter.concat builds from "m", "", "7", "".
	 */
	public static String getName(int type) {
		return Chord.getName(type, "", "", false);
	}

	public String getName(String icon, String size, boolean covered) {
		return Chord.getName(this.type, icon, size, covered);
	}

	/**
	 * The covered flag only matters for the cases built by string concatenation or
	 * StringFormatter.append. When covered, those cases drop size and move the icon after the base
	 * figure or drop it entirely. Cases that go through StringFormatter.concat always pass both
	 * icon and size. Unknown types fall through to an empty string.
	 */
	public static String getName(int type, String icon, String size, boolean covered) {
		switch (type) {
			case Chord.MAJOR:
			return "M";
		case Chord.MINOR:
			return "m";
		case Chord.AUGMENTED:
			return "+";
		case Chord.DIMINISHED:
			return "\u00B0";
		case Chord.MAJOR_SEVENTH:
			return StringFormatter.concat("M", icon, "7", size);
		case Chord.DOMINANT_SEVENTH:
			// With covered false, icon "X" and size "s", this yields "X7s". With covered true it
			// yields just "7".
			return (covered ? "" : icon) + "7" + (covered ? "" : size);
		case Chord.MINOR_SEVENTH:
			return StringFormatter.concat("m", icon, "7", size);
		case Chord.MINOR_MAJOR_SEVENTH:
			return StringFormatter.concat("m", icon, "M7", size);
		case Chord.HALF_DIMINISHED_SEVENTH:
			return (covered ? "" : icon) + "\u00D8" + (covered ? "" : size);
		case Chord.DIMINISHED_SEVENTH:
			return "\u00B0" + (covered ? "" : icon) + "7" + (covered ? "" : size);
		case Chord.AUGMENTED_MAJOR_SEVENTH:
			return StringFormatter.concat("+", icon, "M7", size);
		case Chord.AUGMENTED_SEVENTH:
			return StringFormatter.concat("+", icon, "7", size);
		case Chord.DOMINANT_SEVENTH_FLAT_FIVE:
			// The builder starts with the icon (or nothing when covered) followed by the "7". The
			// icon is then passed again only when covered, so it lands after the 7 and before the
			// "b5" suffix. The same pattern recurs in every case that uses StringFormatter.append.
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "b5", size);
		case Chord.SUSPENDED_SECOND:
			return (covered ? "" : icon) + "sus2" + (covered ? "" : size);
		case Chord.ADDED_SECOND:
			return (covered ? "" : icon) + "add2" + (covered ? "" : size);
		case Chord.MINOR_ADDED_SECOND:
			return StringFormatter.concat("m", icon, "add2", size);
		case Chord.SUSPENDED_FOURTH:
			return (covered ? "" : icon) + "sus4" + (covered ? "" : size);
		case Chord.ADDED_FOURTH:
			return (covered ? "" : icon) + "add4" + (covered ? "" : size);
		case Chord.MINOR_ADDED_FOURTH:
			return StringFormatter.concat("m", icon, "add4", size);
		case Chord.SIXTH:
			return (covered ? "" : icon) + "6" + (covered ? "" : size);
		case Chord.MINOR_SIXTH:
			return StringFormatter.concat("m", icon, "6", size);
		case Chord.SIX_NINE:
			return (covered ? "" : icon) + "6/9" + (covered ? "" : size);
		case Chord.MINOR_SIX_NINE:
			return StringFormatter.concat("m", icon, "6/9", size);
		case Chord.MAJOR_NINTH:
			return StringFormatter.concat("M", icon, "9", size);
		case Chord.MINOR_NINTH:
			return StringFormatter.concat("m", icon, "9", size);
		case Chord.DOMINANT_NINTH:
			return (covered ? "" : icon) + "9" + (covered ? "" : size);
		case Chord.DOMINANT_FLAT_NINTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "b9", size);
		case Chord.DOMINANT_SHARP_NINTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "#9", size);
		case Chord.MAJOR_ELEVENTH:
			return StringFormatter.concat("M", icon, "11", size);
		case Chord.DOMINANT_ELEVENTH:
			return (covered ? "" : icon) + "11" + (covered ? "" : size);
		case Chord.MINOR_ELEVENTH:
			return StringFormatter.concat("m", icon, "11", size);
		case Chord.MAJOR_SHARP_ELEVENTH:
			return StringFormatter.concat("M", icon, "#11", size);
		case Chord.DOMINANT_SHARP_ELEVENTH:
			return (covered ? "" : icon) + "#11" + (covered ? "" : size);
		case Chord.MAJOR_THIRTEENTH:
			return StringFormatter.concat("M", icon, "13", size);
		case Chord.MINOR_THIRTEENTH:
			return StringFormatter.concat("m", icon, "13", size);
		case Chord.DOMINANT_THIRTEENTH:
			return (covered ? "" : icon) + "13" + (covered ? "" : size);
		case Chord.MINOR_SEVENTH_FLAT_THIRTEENTH:
			return StringFormatter.concat("m", icon, "7b13", size);
		case Chord.DOMINANT_FLAT_THIRTEENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "b13", size);
		case Chord.MINOR_SEVENTH_FLAT_NINTH_FLAT_THIRTEENTH:
			return StringFormatter.concat("m", icon, "7b9b13", size);
		case Chord.DOMINANT_FLAT_NINTH_FLAT_THIRTEENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "b9b13", size);
		case Chord.SUSPENDED_SECOND_DOMINANT_SEVENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "sus2", size);
		case Chord.SUSPENDED_SECOND_MAJOR_SEVENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("M7"), covered ? icon : "", "sus2", size);
		case Chord.SUSPENDED_FOURTH_DOMINANT_SEVENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("7"), covered ? icon : "", "sus4", size);
		case Chord.SUSPENDED_FOURTH_MAJOR_SEVENTH:
			return StringFormatter.append(new StringBuilder(covered ? "" : icon).append("M7"), covered ? icon : "", "sus4", size);
		}
		return "";
	}

	/**
	 * Every interval is added to the root itself rather than to the previous note, so the output
	 * has intervals.size() + 1 notes with the root first. Any earlier contents of notes are
	 * discarded.
	 */
	private static void getNotes(Note root, ArrayList<Interval> intervals, ArrayList<Note> notes) {
		notes.clear();
		notes.add(root);
		for(Interval interval : intervals) {
			notes.add(interval.addTo(root));
		}
	}

	/**
	 * Produces the plain stacked chord from getIntervals. For example, a type with three intervals
	 * yields four notes.
	 */
	public void getNotes(Note root, ArrayList<Note> notes) {
		ArrayList<Interval> intervals = getIntervals();
		Chord.getNotes(root, intervals, notes);
	}

	/**
	 * No bounds check is done here. An inversion or position outside the table's shape throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void getPositionIntervals(int inversion, int position, int[][][] constant, ArrayList<Interval> intervals) {
		getPositionIntervals(constant[inversion][position], intervals);
	}

	// Position codes: 0-6 chord interval, 7 octave, 8 two octaves,
	// 7x chord interval x an octave higher, 8x chord interval x two octaves higher
	private void getPositionIntervals(int[] constant, ArrayList<Interval> positionIntervals) {
		// Interval numbers step by 7 per octave, matching code 7, which is built as number 7 with
		// quality 0.
		int octaveHigher = 7;
		int twoOctavesHigher = 14;

		// The list is the chord's cached intervals, fetched once so every code in the position
		// indexes the same list.
		ArrayList<Interval> chordIntervals = getIntervals();
		positionIntervals.clear();
		for(int interval : constant) {
			// Codes 0 to 6 index the chord's interval list directly, so a code beyond its size
			// throws IndexOutOfBoundsException. For a MAJOR chord only 0 and 1 are valid.
			if (interval < 7) {
				positionIntervals.add(chordIntervals.get(interval));
			} else if(interval == 7) {
				positionIntervals.add(intervalCache.getInterval(7, 0));
			} else if (interval == 8) {
				positionIntervals.add(intervalCache.getInterval(14, 0));
			} else if(interval >= 70 && interval < 77) {
				Interval intervalHigher = chordIntervals.get(interval % 10);
				positionIntervals.add(intervalCache.getInterval(intervalHigher.getNumber() + octaveHigher, intervalHigher.getQuality()));
			} else if(interval >= 80 && interval < 87) {
				Interval interval2OctavesHigher = chordIntervals.get(interval % 10);
				positionIntervals.add(intervalCache.getInterval(interval2OctavesHigher.getNumber() + twoOctavesHigher, interval2OctavesHigher.getQuality()));
			}
		}
	}

	/**
	 * Builds the list only when it is missing or empty, so repeated calls return the same list
	 * object. That object is the field itself, so changes made by a caller persist until setType
	 * clears it.
	 */
	public ArrayList<Interval> getIntervals() {
		if(intervals == null || intervals.isEmpty()) {
			intervals = new ArrayList<Interval>();
			// Triad types add two intervals, seventh, sixth and added-note types add three, the
			// two six-nine and the ninth types add four, and the 11th and 13th types add five. A
			// type matching no case leaves the list empty, so it will be rebuilt on every call.
			switch(type) {
			case Chord.MAJOR:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.MINOR:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.AUGMENTED:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 4));
				break;
			case Chord.DIMINISHED:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 3));
				break;
			case Chord.MAJOR_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				break;
			case Chord.DOMINANT_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.MINOR_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.MINOR_MAJOR_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				break;
			case Chord.HALF_DIMINISHED_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 3));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.DIMINISHED_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 3));
				intervals.add(intervalCache.getInterval(6, 3));
				break;
			case Chord.AUGMENTED_MAJOR_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 4));
				intervals.add(intervalCache.getInterval(6, 2));
				break;
			case Chord.AUGMENTED_SEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 4));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.DOMINANT_SEVENTH_FLAT_FIVE:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 3));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.SUSPENDED_SECOND:
				intervals.add(intervalCache.getInterval(1, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.ADDED_SECOND:
				intervals.add(intervalCache.getInterval(1, 2));
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.MINOR_ADDED_SECOND:
				intervals.add(intervalCache.getInterval(1, 2));
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.SUSPENDED_FOURTH:
				intervals.add(intervalCache.getInterval(3, 0));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.ADDED_FOURTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(3, 0));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.MINOR_ADDED_FOURTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(3, 0));
				intervals.add(intervalCache.getInterval(4, 0));
				break;
			case Chord.SIXTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(5, 2));
				break;
			case Chord.MINOR_SIXTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(5, 2));
				break;
			case Chord.SIX_NINE:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(5, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				break;
			case Chord.MINOR_SIX_NINE:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(5, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				break;
			case Chord.MAJOR_NINTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				break;
			case Chord.MINOR_NINTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				break;
			case Chord.DOMINANT_NINTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				break;
			case Chord.DOMINANT_FLAT_NINTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 1));
				break;
			case Chord.DOMINANT_SHARP_NINTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 4));
				break;
			case Chord.MAJOR_ELEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(10, 0));
				break;
			case Chord.DOMINANT_ELEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(10, 0));
				break;
			case Chord.MINOR_ELEVENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(10, 0));
				break;
			case Chord.MAJOR_SHARP_ELEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(10, 4));
				break;
			case Chord.DOMINANT_SHARP_ELEVENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(10, 4));
				break;
			case Chord.MAJOR_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(12, 2));
				break;
			case Chord.MINOR_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(12, 2));
				break;
			case Chord.DOMINANT_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(12, 2));
				break;
			case Chord.MINOR_SEVENTH_FLAT_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(12, 1));
				break;
			case Chord.DOMINANT_FLAT_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 2));
				intervals.add(intervalCache.getInterval(12, 1));
				break;
			case Chord.MINOR_SEVENTH_FLAT_NINTH_FLAT_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 1));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 1));
				intervals.add(intervalCache.getInterval(12, 1));
				break;
			case Chord.DOMINANT_FLAT_NINTH_FLAT_THIRTEENTH:
				intervals.add(intervalCache.getInterval(2, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				intervals.add(intervalCache.getInterval(8, 1));
				intervals.add(intervalCache.getInterval(12, 1));
				break;
			case Chord.SUSPENDED_SECOND_DOMINANT_SEVENTH:
				intervals.add(intervalCache.getInterval(1, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.SUSPENDED_SECOND_MAJOR_SEVENTH:
				intervals.add(intervalCache.getInterval(1, 2));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				break;
			case Chord.SUSPENDED_FOURTH_DOMINANT_SEVENTH:
				intervals.add(intervalCache.getInterval(3, 0));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 1));
				break;
			case Chord.SUSPENDED_FOURTH_MAJOR_SEVENTH:
				intervals.add(intervalCache.getInterval(3, 0));
				intervals.add(intervalCache.getInterval(4, 0));
				intervals.add(intervalCache.getInterval(6, 2));
				break;
			}
		}
		return intervals;
	}

	/**
	 * Moves the lowest note to the top, once for each step of inversion, by removing it and
	 * appending a copy one octave higher. Zero or negative values leave the list unchanged, and a
	 * positive value on an empty list throws IndexOutOfBoundsException.
	 */
	public static void invert(ArrayList<Note> notes, int inversion) {
		if(inversion > 0) {
			for(int n = 0; n < inversion; n++) {
				Note note = notes.remove(0);
				// A new Note is built rather than changing the removed one, so Note objects that
				// callers still hold keep their octave.
				notes.add(new Note(note.getNote(), note.getAlteration(), note.getOctave() + 1));
			}
		}
	}

	/**
	 * Maps every type from 0 to 43 to a table by range, checked in order. Triads and the two sus
	 * types use the three-note table. Sevenths, sixths and 40 to 43 use the four-note table. The
	 * add types use their own tables, 21 to 27 use the ninth table, 28 to 32 the eleventh and 33
	 * to 39 the thirteenth.
	 */
	private static int[][][] getPositionsConstant(int type) {
		if(type < Chord.MAJOR_SEVENTH || type == Chord.SUSPENDED_FOURTH || type == Chord.SUSPENDED_SECOND) {
			return THREE_NOTE_CHORD_POSITIONS;
		} else if(type < Chord.SUSPENDED_SECOND || type == Chord.SIXTH || type == Chord.MINOR_SIXTH ||
				(type >= Chord.SUSPENDED_SECOND_DOMINANT_SEVENTH && type <= Chord.SUSPENDED_FOURTH_MAJOR_SEVENTH)) {
			// Because 13 and 16 were already taken above, this branch covers 4 to 12 plus 19, 20
			// and 40 to 43.
			return FOUR_NOTE_CHORD_POSITIONS;
		} else if(type == Chord.ADDED_SECOND || type == Chord.MINOR_ADDED_SECOND) {
			return ADDED_SECOND_CHORD_POSITIONS;
		} else if(type == Chord.ADDED_FOURTH || type == Chord.MINOR_ADDED_FOURTH) {
			return ADDED_FOURTH_CHORD_POSITIONS;
		} else if(type < Chord.MAJOR_ELEVENTH) {
			// Only 21 to 27 can reach this point, because every lower type matched an earlier
			// branch.
			return NINTH_CHORD_POSITIONS;
		} else if(type < Chord.MAJOR_THIRTEENTH) {
			return ELEVENTH_CHORD_POSITIONS;
		} else if(type <= Chord.DOMINANT_FLAT_NINTH_FLAT_THIRTEENTH) {
			return THIRTEENTH_CHORD_POSITIONS;
		}
		// Reached only for type codes outside 0 to 43.
		GmsUtils.fail();
		return null;
	}

	/**
	 * The position index selects an entry in the table row for the inversion. Pass -2 to pick any
	 * entry at random, or -1 to pick at random while excluding entry 0. The index actually used is
	 * returned so callers can feed it to getPositionFromModel as modelPosition.
	 */
	public int getPosition(Note root, int inversion, int position, ArrayList<Note> notes, Random mRandom) {
		int[][][] constant = Chord.getPositionsConstant(type);

		// A Random is created only when one is needed and none was supplied. A caller that passes
		// its own seeded Random gets repeatable picks.
		if(position < 0 && mRandom == null) {
			mRandom = new Random();
		}
		if(position == -2) {
			position = mRandom.nextInt(constant[inversion].length);
		} else if (position == -1) {
			// nextInt(length - 1) gives 0 to length - 2, and adding 1 shifts that to 1 to length -
			// 1.
			position = mRandom.nextInt(constant[inversion].length - 1) + 1;
		}

		ArrayList<Interval> positionIntervals = new ArrayList<Interval>();
		getPositionIntervals(inversion, position, constant, positionIntervals);
		// The list now holds the root followed by one note per position code.
		Chord.getNotes(root, positionIntervals, notes);
		// In inverted voicings the root is dropped, so the first coded note becomes the bass. For
		// example, three-note row 1 entry {0,1,7} on root R gives R plus its two chord intervals
		// and an octave, and once R is removed three notes remain.
		if(inversion > 0) {
			notes.remove(0);
		}
		return position;
	}

	/**
	 * If this chord and the model use the same table object and the same inversion, the model's
	 * index is reused as is. In that case -1 or -2 still randomize inside getPosition. Otherwise
	 * modelPosition must be a real index into the model's table, and a best match is searched for
	 * in this chord's row.
	 */
	public void getPositionFromModel(Note root, int inversion, Chord modelChord, int modelInversion, int modelPosition, ArrayList<Note> notes, Random mRandom) {
		int position = modelPosition;

		int[][][] constant = getPositionsConstant(type);
		int[][][] modelConstant = getPositionsConstant(modelChord.getType());
		// Tables are compared by reference, since each type group maps to one shared static array.
		// The same array means the same row layout, so an index carries the same meaning for both
		// chords.
		if(constant != modelConstant || inversion != modelInversion) {
			int[] modelPosition_ = modelConstant[modelInversion][modelPosition];
			ArrayList<Interval> modelIntervals = new ArrayList<Interval>();
			modelChord.getPositionIntervals(modelPosition_, modelIntervals);

			// Tables with a single row, such as the add and extended-chord ones, cannot serve an
			// inverted voicing. notes is left untouched on this path.
			if(constant.length <= inversion) {
				GmsUtils.fail();
				return;
			}
			int[][] positions = constant[inversion];
			// Each candidate holds its score for the current filter, or -1 once it has been
			// eliminated. Every filter produces non-negative values, so -1 never collides with a
			// real score.
			int[] score = new int[positions.length];
			int score_;

			ArrayList<Interval> positionIntervals_ = new ArrayList<Interval>();

			// Keep the positions whose top interval is closest to the model's
			int modelTop = ((Interval) StringUtils.getFromEnd(modelIntervals, 1)).getNumber();
			// 1000 acts as a sentinel above any realistic difference in interval numbers, so the
			// first candidate always lowers it.
			int bestFirstScore = 1000;
			for(int p = 0; p < positions.length; p++) {
				getPositionIntervals(positions[p], positionIntervals_);
				score_ = Math.abs(modelTop - ((Interval) StringUtils.getFromEnd(positionIntervals_, 1)).getNumber());
				score[p] = score_;
				if(bestFirstScore > score_) {
					bestFirstScore = score_;
				}
			}
			// At least one candidate always survives, namely the one that set the minimum. Ties
			// all survive into the next filter.
			int bestFirstCount = 0;
			for(int p = 0; p < score.length; p++) {
				if(score[p] > bestFirstScore) {
					score[p] = -1;
				} else {
					bestFirstCount++;
				}
			}
			// Then those whose lowest sounding interval is closest to the model's
			if(bestFirstCount > 1) {
				// For inverted voicings, element 0 is the shared bass of the whole row, so element
				// 1 is compared instead.
				int modelSecondInterval = modelIntervals.get(modelInversion == 0 ? 0 : 1).getNumber();
				int bestSecondScore = 1000;
				for(int p = 0; p < positions.length; p++) {
					if(score[p] != -1) {
						getPositionIntervals(positions[p], positionIntervals_);
						// positionIntervals_ is cleared and refilled by getPositionIntervals for
						// each candidate, so one list is reused for the whole search.
						score_ = Math.abs(modelSecondInterval - positionIntervals_.get(inversion == 0 ? 0 : 1).getNumber());
						score[p] = score_;
						if(bestSecondScore > score_) {
							bestSecondScore = score_;
						}
					}
				}
				bestFirstCount = 0;
				for(int p = 0; p < score.length; p++) {
					if(score[p] != -1) {
						if(score[p] > bestSecondScore) {
							score[p] = -1;
						} else {
							bestFirstCount++;
						}
					}
				}
			}
			// Then those sharing the most interval numbers with the model
			if(bestFirstCount > 1) {
				int bestIntesections = -1000;
				for(int p = 0; p < positions.length; p++) {
					if(score[p] != -1) {
						getPositionIntervals(positions[p], positionIntervals_);

						// Counts how many model intervals have an interval number present in the
						// candidate. The break means each model interval is counted at most once,
						// even if its number appears twice in the candidate.
						int h_ = 0;
						for(Interval modelInterval : modelIntervals) {
							for(Interval posInterval : positionIntervals_) {
								if(posInterval.getNumber() == modelInterval.getNumber()) {
									h_++;
									break;
								}
							}
						}
						// This filter keeps the highest count, not the lowest, which is why
						// elimination below uses < rather than >.
						score[p] = h_;
						if(bestIntesections < h_) {
							bestIntesections = h_;
						}
					}
				}
				bestFirstCount = 0;
				for(int p = 0; p < score.length; p++) {
					if(score[p] != -1) {
						if(score[p] < bestIntesections) {
							score[p] = -1;
						} else {
							bestFirstCount++;
						}
					}
				}
			}
			// Then those whose number of notes is closest to the model's
			if(bestFirstCount > 1) {
				int modelSize = modelPosition_.length;
				int bestScore = 1000;
				for(int p = 0; p < positions.length; p++) {
					if(score[p] != -1) {
						// Subtracting 1 for an inverted voicing on both sides amounts to comparing
						// note counts. Root position adds the root and inversion drops it, so the
						// extra note cancels. For example, a model of length 4 at inversion 0
						// against a length-4 candidate at inversion 1 scores |4 - 3| = 1.
						score_ = Math.abs(modelSize - (modelInversion == 0 ? 0 : 1) - (positions[p].length - (inversion == 0 ? 0 : 1)));
						score[p] = score_;
						if(bestScore > score_) {
							bestScore = score_;
						}
					}
				}
				for(int p = 0; p < score.length; p++) {
					if(score[p] != -1) {
						if(score[p] > bestScore) {
							score[p] = -1;
						}
					}
				}
			}
			// When several candidates are still tied after all filters, the lowest index wins.
			for(position = 0; position < score.length; position++) {
				if(score[position] != -1) {
					getPosition(root, inversion, position, notes, mRandom);
					return;
				}
			}
			// This fallback to position 0 is used only if no candidate survived the filters.
			position = 0;
		}
		getPosition(root, inversion, position, notes, mRandom);
	}

	public int getType() {
		return type;
	}

	/**
	 * Out-of-range values are rejected, and the current type and intervals are kept.
	 */
	public void setType(int type) {
		if(type < 0 || type > Chord.SUSPENDED_FOURTH_MAJOR_SEVENTH) {
			GmsUtils.fail();
			return;
		}
		this.type = type;
		// The list is emptied rather than replaced, so the next getIntervals call sees it as empty
		// and rebuilds it for the new type. Any caller still holding the old list sees it
		// refilled.
		if(intervals != null) {
			intervals.clear();
		}
	}

	/**
	 * Gives the bare symbol, with no icon or size, for example "m" for MINOR.
	 */
	@Override
	public String toString() {
		return getName(type);
	}

}
