/*
 * Models a musical scale chosen by an int type code from 0 to 30 and turns it into notes. The
 * constructor or setType picks the code, and getIntervals lazily builds and caches that type's
 * interval list from the shared IntervalCache. getNotes adds each cached interval to a root note
 * to spell the scale. The two isACorrect methods compare two spelled note lists position by
 * position, letting certain types and positions match by enharmonic equivalence instead of exact
 * spelling.
 */
package com.zalberio.musictheory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.LoggerUtils;

@SuppressWarnings("WeakerAccess")
public class Scale implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Source of every Interval the scale uses; it is supplied by the caller and never replaced, so
	 * scales built on the same cache draw their intervals from it.
	 */
	private final IntervalCache intervalCache;

	// Types of scales
	public final static int MAJOR=0;
	public final static int NATURAL_MINOR=1;
	public final static int HARMONIC_MINOR=2;
	public final static int MELODIC_MINOR=3;
	public final static int MAJOR_PENTATONIC=4;
	public final static int MINOR_PENTATONIC=5;
	public final static int BLUES=6;
	public final static int WHOLE_TONE=7;
	public final static int DIMINISHED=8;

	public final static int IONIAN=9;
	public final static int DORIAN=10;
	public final static int PHRYGIAN=11;
	public final static int LYDIAN=12;
	public final static int MIXOLYDIAN=13;
	public final static int AEOLIAN=14;
	public final static int LOCRIAN=15;

	public final static int DORIAN_FLAT_2=16;
	public final static int LYDIAN_AUGMENTED=17;
	public final static int LYDIAN_DOMINANT=18;
	public final static int MIXOLYDIAN_FLAT_6=19;
	public final static int HALF_DIMINISHED=20;
	public final static int ALTERED_DOMINANT=21;
	public final static int LOCRIAN_NATURAL_6=22;
	public final static int IONIAN_SHARP_5=23;
	public final static int UKRAINIAN_DORIAN=24;
	public final static int PHRYGIAN_DOMINANT=25;
	public final static int LYDIAN_SHARP_2=26;
	public final static int ALTERED_DIMINISHED=27;
	
	public final static int DOMINANT_DIMINISHED=28;
	public final static int DOUBLE_HARMONIC=29;
	public final static int HUNGARIAN_MINOR=30;
	
	
	/**
	 * Always one of the codes 0 to 30: the constructor rejects anything else and setType ignores
	 * it.
	 */
	private int type;
	/**
	 * Lazily filled cache of this type's intervals. It stays null until the first getIntervals
	 * call, and it is emptied whenever the type changes.
	 */
	private ArrayList<Interval> intervals;


	public Scale(int type, IntervalCache intervalCache) {
		// An out-of-range code is logged and then `throw null` raises a NullPointerException, so
		// no Scale exists with a bad type. setType, by contrast, keeps the old type and does not
		// throw.
		if(type<0 || type>30) {
			LoggerUtils.invalidArgument();
			throw null;
		}
		this.type = type;
		this.intervalCache = intervalCache;
	}


	public Scale(IntervalCache intervalCache) {
		this(MAJOR, intervalCache);
	}


	/**
	 * The list is built only when null or empty, so later calls return the same cached object
	 * without touching the cache again. The caller gets the live list, not a copy, so any changes
	 * a caller makes show up in later getNotes calls. If a caller empties it, the next call
	 * rebuilds it.
	 */
	public ArrayList<Interval> getIntervals() {
		if(intervals==null) {
			intervals = new ArrayList<>();
		}
		if(intervals.isEmpty()) {
			// Each case adds its intervals with the first argument rising from 1 to 6. Aliases
			// share one case, such as MAJOR with IONIAN and NATURAL_MINOR with AEOLIAN. Every code
			// from 0 to 30 has a case, so the empty default is only reached if type is somehow out
			// of range, which leaves the list empty.
			switch(type) {
				case MAJOR:
				case IONIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case NATURAL_MINOR:
				case AEOLIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case HARMONIC_MINOR:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case MELODIC_MINOR:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				// The pentatonic cases add four intervals and BLUES adds five, so their scales
				// spell five and six notes, against seven for most other types.
				case MAJOR_PENTATONIC:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					break;
				case MINOR_PENTATONIC:
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case BLUES:
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case WHOLE_TONE:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				// Seven intervals here: the first argument 5 appears twice, so this scale spells
				// eight notes. DOMINANT_DIMINISHED repeats 2 the same way.
				case DIMINISHED:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
					
				case DORIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case PHRYGIAN:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case LYDIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case MIXOLYDIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case LOCRIAN:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
					
				case DORIAN_FLAT_2:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case LYDIAN_AUGMENTED:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 4));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case LYDIAN_DOMINANT:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case MIXOLYDIAN_FLAT_6:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case HALF_DIMINISHED:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case ALTERED_DOMINANT:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 3));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case LOCRIAN_NATURAL_6:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case IONIAN_SHARP_5:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 4));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case UKRAINIAN_DORIAN:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case PHRYGIAN_DOMINANT:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case LYDIAN_SHARP_2:
					intervals.add(intervalCache.getInterval(1, 4));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case ALTERED_DIMINISHED:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 3));
					intervals.add(intervalCache.getInterval(4, 3));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 3));
					break;
					
				case DOMINANT_DIMINISHED:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 2));
					intervals.add(intervalCache.getInterval(6, 1));
					break;
				case DOUBLE_HARMONIC:
					intervals.add(intervalCache.getInterval(1, 1));
					intervals.add(intervalCache.getInterval(2, 2));
					intervals.add(intervalCache.getInterval(3, 0));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				case HUNGARIAN_MINOR:
					intervals.add(intervalCache.getInterval(1, 2));
					intervals.add(intervalCache.getInterval(2, 1));
					intervals.add(intervalCache.getInterval(3, 4));
					intervals.add(intervalCache.getInterval(4, 0));
					intervals.add(intervalCache.getInterval(5, 1));
					intervals.add(intervalCache.getInterval(6, 2));
					break;
				default:
			}
		}
		return intervals;
	}


	public int getType() {
		return type;
	}



	/**
	 * Overwrites the caller's list rather than appending to it. Each interval is added to the root
	 * itself, not to the previous note, so the order of the result follows the interval list.
	 * Example: MAJOR has six intervals, giving 1 + 6 = 7 notes, or 8 with addNoteAnOctaveUp set.
	 */
	public void getNotes(Note from, ArrayList<Note> list, boolean addNoteAnOctaveUp) {
		// Needed before touching the intervals field directly: on a fresh or just retyped scale
		// that field is null or empty, and iterating it would throw or yield only the root.
		getIntervals();
		Interval interval;
		Iterator<Interval> iterator;

		list.clear();
		// The root is always at index 0, so index i in the result holds the note from interval i -
		// 1.
		list.add(from);
		iterator = intervals.iterator();
		while(iterator.hasNext()) {
			interval = iterator.next();
			list.add(interval.addTo(from));
		}
		if(addNoteAnOctaveUp) {
			// Appended last, after all interval notes, so it is always the final entry when
			// requested.
			list.add(Interval.addInterval(from, 7, 0));
		}
	}



	public void getNotes(Note from, ArrayList<Note> list) {
		getNotes(from, list, false);
	}


	/**
	 * Both lists must have an element at index, or ArrayList.get throws IndexOutOfBoundsException.
	 * An exact spelling match via equals with false is tried first. Only if that fails are the
	 * type-specific enharmonic exceptions checked, and each returns true only on equivalence, so
	 * every other mismatch ends in false.
	 */
	public boolean isACorrectEnharmonicNoteAtIndex(ArrayList<Note> notesA, ArrayList<Note> notesB, int index) {
		getIntervals();

		if(notesA.get(index).equals(notesB.get(index), false)) {
			return true;
		}

		// Blues scale: the note at index 3 may be spelled enharmonically
		if(type==BLUES) {
			// List index 3 is the root plus three, so for BLUES it is the note built from
			// getInterval(3, 4), the fourth entry added in getIntervals.
			switch(index) {
				case 3:
					if(notesA.get(index).isEnharmonicallyEquivalentTo(notesB.get(index))) {
						return true;
					}
					break;
				default:
					break;
			}
		}

		// Altered Dominant scale: the notes at indexes 2 to 5 may be spelled enharmonically
		if(type==ALTERED_DOMINANT) {
			// For ALTERED_DOMINANT, indexes 2 to 5 are the notes from getInterval(2, 1), (3, 3),
			// (4, 3) and (5, 1). Index 1 and index 6 still need exact spelling.
			switch(index) {
				case 2:
				case 3:
				case 4:
				case 5:
					if(notesA.get(index).isEnharmonicallyEquivalentTo(notesB.get(index))) {
						return true;
					}
					break;
				default:
					break;
			}
		}

		// Symmetrical scales: any enharmonic spelling is accepted
		switch(type) {
			// For these three types any position, including the root at index 0, may differ in
			// spelling as long as the pitches are enharmonically equivalent.
			case WHOLE_TONE:
			case DIMINISHED:
			case DOMINANT_DIMINISHED:
				if(notesA.get(index).isEnharmonicallyEquivalentTo(notesB.get(index))) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}


	/**
	 * Order matters: notes are compared only at the same index, so the same notes in another order
	 * fail. Lists of different sizes fail at once, and two empty lists pass because the loop never
	 * runs.
	 */
	public boolean isACorrectEnharmonicSet(ArrayList<Note> notesA, ArrayList<Note> notesB) {
		getIntervals();

		if(notesA.size()!=notesB.size()) return false;
		for(int i=0; i<notesA.size(); i++) {
			// Stops at the first position that fails, so later indexes are never checked.
			if(!isACorrectEnharmonicNoteAtIndex(notesA, notesB, i)) return false;
		}

		return true;
	}


	/**
	 * An invalid code is only logged: the old type and its cached intervals stay as they were, and
	 * no exception is raised.
	 */
	public void setType(int type) {
		if(type>=0 && type<=30) {
			this.type = type;
			// Intervals are built lazily, so the list may not exist yet
			if(intervals!=null) {
				// Clearing rather than nulling the list is enough, since getIntervals rebuilds
				// whenever it is empty. Without this, the old type's intervals would keep being
				// returned after the type change.
				intervals.clear();
			}
			return;
		}
		LoggerUtils.invalidArgument();
	}


}
