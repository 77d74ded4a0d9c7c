package com.zalberio.musictheory;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Every call with the same pair returns one shared, mutable Interval. Changing it through its
 * setters changes it for all later callers.
 */
public class IntervalCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Hashtable<Integer, Interval> intervalsCache = new Hashtable<>();

    // Returns the interval retrieved from this cache
    // after creating it, if necessary
    public Interval getInterval(int number, int quality) {
        // 100 because we never use intervals with number > 17 (EIGHTEENTH)
        int intervalIndex = quality * 100 + number;
        // A MAJOR THIRD is keyed 2 * 100 + 2 = 202. A new pair goes through the Interval
        // constructor's checks before it is stored.
        Interval i = intervalsCache.get(intervalIndex);
        if (i == null) {
            i = new Interval(number, quality);
            intervalsCache.put(intervalIndex, i);
        }
        return i;
    }

}
