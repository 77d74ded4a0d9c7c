/*
 * Models a configurable music drill as an integer type from 1 to 11, a table of named Integer or
 * Integer[] properties, and an optional custom name and description. The string constructor parses
 * the pipe-delimited text that serialize writes, and setLastSaved/getLastSaved keep one such
 * string per type in app preferences. Other methods read properties through getInteger and
 * getIntegerArray with fallbacks, and those values drive scoring in calculateScore, time limits, a
 * plain-text summary in describe and an HTML summary built from localized templates in
 * getDescriptionHtml. compare grades how far two drills differ.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.data.CustomProgram;
import com.zalberio.musictheory.Chord;
import com.zalberio.musictheory.Interval;
import com.zalberio.musictheory.Note;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The type selects which property keys matter: types 1 to 3 read numbers and qualities, 4 to 6
 * chords, 7 to 9 scales, 10 a single scale with note settings, and 11 key mode and chord settings,
 * as the branches of describe and getDescriptionHtml show.
 */
public final class CustomDrill {
    /**
     * Set through setType, which accepts only 1 to 11; a drill from the no-argument constructor,
     * or from a string whose type failed to parse, keeps 0.
     */
    public int type;
    /**
     * Values are Integer, Integer[] or, for drillConfig only, String. Hashtable rejects null keys
     * and values, so every stored value is non-null, which compare relies on when it calls equals.
     */
    public final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    /**
     * Raw user text, written out as customName by serialize; getName returns it sanitized, or null
     * when empty.
     */
    public String name;
    public String description;

    /**
     * Returns 0 when the drills match, 1 when they differ only in name or description (the fields
     * or properties under those keys), and 2 as soon as any other property differs or exists on
     * one side only. drillConfig is ignored on both sides.
     */
    public static int compare( CustomDrill drill, CustomDrill other ) {
        boolean otherHasDifferentProperty, isImportant;
        Object valueA, valueB;
        Iterator<String> iterator;

        int result = 0;

        // First pass: every key of drill is checked against other.
        iterator = drill.properties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key.equals( "drillConfig" )) {
                // drillConfig is not compared
                continue;
            }

            isImportant = true;
            // A difference under these keys only lowers the result to 1 instead of ending the
            // comparison.
            if (key.equals( "name" ) || key.equals( "description" )) {
                isImportant = false;
            }

            otherHasDifferentProperty = false;
            if (!other.properties.containsKey( key )) {
                otherHasDifferentProperty = true;
            } else {
                valueA = drill.properties.get( key );
                valueB = other.properties.get( key );
                // A one-element array and a plain Integer are the same setting, because the string
                // constructor stores a value without commas as Integer; unwrapping first makes {5}
                // equal to 5.
                if (valueA instanceof Integer[] && ((Integer[]) valueA).length == 1) {
                    valueA = ((Integer[]) valueA)[0];
                }
                if (valueB instanceof Integer[] && ((Integer[]) valueB).length == 1) {
                    valueB = ((Integer[]) valueB)[0];
                }
                // If both values are arrays deepEquals decides; if only one is, the cast throws
                // and the difference stays true.
                if (valueA instanceof Integer[] || valueB instanceof Integer[]) {
                    // try to compare the 2 arrays, if one of the 2 isn't an array, this will throw a ClassCastException
                    otherHasDifferentProperty = true;
                    try {
                        otherHasDifferentProperty = !Arrays.deepEquals( (Integer[]) valueA, (Integer[]) valueB );
                    } catch (ClassCastException e) {
                    }
                } else {
                    // Neither value is an array here, so Integer or String values are compared
                    // with equals.
                    otherHasDifferentProperty = !valueA.equals( valueB );
                }
            }

            if (otherHasDifferentProperty) {
                if (isImportant) {
                    // An important difference ends the comparison at once.
                    return 2;
                } else {
                    result = 1;
                }
            }

        }
        // Second pass only looks for keys that drill lacks; keys present on both sides were
        // already compared above.
        iterator = other.properties.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();

            if (key.equals( "drillConfig" )) {
                // drillConfig is not compared
                continue;
            }

            if (!drill.properties.containsKey( key )) {
                if (key.equals( "name" ) || key.equals( "description" )) {
                    result = 1;
                } else {
                    return 2;
                }
            }
        }

        // The name and description fields are compared last, with null treated as empty, so a null
        // name equals an empty one. It only runs while result is still 0, since it could not raise
        // 1 any further.
        if (result == 0) {
            String nameA = (drill.name == null ? "" : drill.name);
            String nameB = (other.name == null ? "" : other.name);
            String descriptionA = (drill.description == null ? "" : drill.description);
            String descriptionB = (other.description == null ? "" : other.description);
            if (!nameA.equals( nameB ) || !descriptionA.equals( descriptionB )) {
                return 1;
            }
        }

        return result;
    }

    /**
     * Fixed count per drill type: types 4, 7, 8, 10 and 11 have their own values, and every other
     * type, unknown ones included, gets 32.
     */
    public static int getUnitsPerType( int type ) {
        if (type == 4) {
            return 16;
        } else if (type == 8) {
            return 24;
        } else if (type == 7) {
            return 12;
        } else if (type == 11) {
            return 36;
        } else if (type == 10) {
            return 12;
        } else {
            return 32;
        }
    }

    /**
     * Reads the preference lastCustomDrill_<type>, e.g. lastCustomDrill_5; an empty stored string,
     * which is also the default when unset, comes back as null.
     */
    public static String getLastSaved( int type ) {
        String prefValue = App.getStringPref( "lastCustomDrill_" + type, "" );
        return prefValue.isEmpty() ? null : prefValue;
    }

    /**
     * Writes the same per-type key that getLastSaved reads.
     */
    public static void setLastSaved( int type, String value ) {
        App.setStringPref( "lastCustomDrill_" + type, value );
    }

    /**
     * Fills r.score and r.stars from the counts and average response time in r, using drill
     * properties with fallbacks; a null r does nothing. Stars are set only when cp exists and
     * enables them. r.timeBonus is read as it stands and is overwritten only by the time penalty
     * or the early-finish bonus, so otherwise the caller's value is added to the score.
     */
    public void calculateScore( DrillScoreResult r, CustomProgram cp ) {
        if (r != null) {
            int pointsPerAnswer = getInteger( "pointsPerAnswer", -1 );
            if (pointsPerAnswer == -1) {
                // Without a configured value, 4800 points are spread over the questions and
                // rounded to a multiple of 10: 20 questions give round(4800 / 200) * 10 = 240, and
                // 7 questions give round(68.57) * 10 = 690.
                pointsPerAnswer = Math.round( 4800.0f / (r.numberOfQuestions * 10) ) * 10;
            }

            int bonusPointsPerMSec = getInteger( "bonusPointsPerMs", 1 );

            int timeLimitInMSecs = getTimeLimit();

            int wrongAnswers = r.numberOfQuestions - r.numberOfCorrectQuestions;

            // Negative when the average response took longer than the limit; zero counts as
            // neither late nor early.
            int timeInMSecsLeft = timeLimitInMSecs - r.averageResponseTime;

            // Only correct answers score; wrong ones cost nothing directly.
            r.score = r.numberOfCorrectQuestions * pointsPerAnswer;

            if (cp != null && cp.areStarsEnabled()) {

                int max4StarsWrongAnswers = getInteger( "maxWrongAnswers_4stars", 2 );
                int max3StarsWrongAnswers = getInteger( "maxWrongAnswers_3stars", 4 );
                int max2StarsWrongAnswers = getInteger( "maxWrongAnswers_2stars", 8 );

                // With the defaults 2, 4 and 8: 0 wrong gives 5 stars, 1–2 give 4, 3–4 give 3, 5–8
                // give 2, and 9 or more give 1. The thresholds must ascend for every band to be
                // reachable.
                if (wrongAnswers <= 0) {
                    r.stars = 5;
                } else if (wrongAnswers <= max4StarsWrongAnswers) {
                    r.stars = 4;
                } else if (wrongAnswers <= max3StarsWrongAnswers) {
                    r.stars = 3;
                } else if (wrongAnswers <= max2StarsWrongAnswers) {
                    r.stars = 2;
                } else {
                    r.stars = 1;
                }

                int requiredStars = cp.getRequiredStars();
                // When forcedTimeLimit is 1 (its default) and the average response ran over time,
                // a result that would meet the required stars is held one star below them. The
                // score is then capped at the points for one more wrong answer than that star
                // level allows.
                if (requiredStars > 1 && getInteger( "forcedTimeLimit", 1 ) == 1 && timeInMSecsLeft < 0) {
                    if (r.stars >= requiredStars) {
                        r.stars = requiredStars - 1;

                        // For requiredStars 5 this stays 0, so the cap becomes all questions but
                        // one.
                        int requiredStarsMaxUnscoredQuestions = 0;
                        if (requiredStars == 2) {
                            requiredStarsMaxUnscoredQuestions = max2StarsWrongAnswers;
                        } else if (requiredStars == 3) {
                            requiredStarsMaxUnscoredQuestions = max3StarsWrongAnswers;
                        } else if (requiredStars == 4) {
                            requiredStarsMaxUnscoredQuestions = max4StarsWrongAnswers;
                        }

                        // E.g. 20 questions at 240 points with requiredStars 3: (20 - 4 - 1) * 240
                        // = 3600. With 18 correct the score is 4320, so timeBonus becomes -720 and
                        // the final score 3600.
                        int maxPointsBelowRequiredStars = (r.numberOfQuestions - requiredStarsMaxUnscoredQuestions - 1) * pointsPerAnswer;

                        if (r.score > maxPointsBelowRequiredStars) {
                            r.timeBonus = maxPointsBelowRequiredStars - r.score;
                        }

                        // Keeps score + timeBonus from going below zero; e.g. 3 questions with
                        // requiredStars 3 give a cap of (3 - 4 - 1) * pointsPerAnswer, which is
                        // negative.
                        if ((r.score + r.timeBonus) < 0) {
                            r.timeBonus = -r.score;
                        }
                    }
                }
            }

            // Bonus points for finishing before
            // the time limit
            if (timeInMSecsLeft > 0 && r.numberOfQuestions == r.numberOfCorrectQuestions) {
                // Only a perfect run that finishes early earns this: a 6000 ms limit and a 4000 ms
                // average give 2000 * 1 = 2000 points at the default rate. It never meets the
                // penalty, which needs time left below zero.
                r.timeBonus = timeInMSecsLeft * bonusPointsPerMSec;
            }

            r.score += r.timeBonus;

        }
    }

    /**
     * type stays 0 and the table empty until setType and the put methods are called.
     */
    public CustomDrill() {}

    public CustomDrill( int type ) {
        setType( type );
    }

    /**
     * Parses the format serialize writes: the type, then key=value pairs separated by '|'. E.g.
     * 5|chords=1,3|mode=2 gives type 5, chords {1, 3} and mode 2. A null string leaves an empty
     * drill. On the first bad type or pair it reports through Logger2.fatal and returns, keeping
     * whatever was parsed before that point.
     */
    public CustomDrill( String serializedData ) {
        if (serializedData != null) {

            int type;

            String[] properties = serializedData.split( "\\|" );
            if (properties.length == 0) {
                Logger2.fatal( "Not a valid custom drill string: " + serializedData );
            }

            try {
                // A non-numeric type stops parsing before any property is read.
                type = Integer.parseInt( properties[0] );
            } catch (NumberFormatException e) {
                Logger2.fatal( "Not a valid type. Custom drill string: " + serializedData );
                return;
            }
            setType( type );

            String[] pair;
            for (int i = 1; i < properties.length; i++) {
                // The limit of 2 splits on the first '=' only, so a custom name or description may
                // itself contain '='.
                pair = properties[i].split( "\\=", 2 );

                if (pair.length != 2) {
                    Logger2.fatal( "Not a valid property string: " + properties[i] + ". CustomDrill string was: " + serializedData );
                    return;
                }

                String pairKey = pair[0];
                String pairValue = pair[1];

                // Keys are matched ignoring case here, and the name and description go to the
                // fields, not to the table.
                if (pairKey.equalsIgnoreCase( "customName" )) {
                    name = pairValue;
                } else if (pairKey.equalsIgnoreCase( "customDescription" )) {
                    description = pairValue;
                } else if (pairKey.equalsIgnoreCase( "drillConfig" )) {
                    // drillConfig is kept as the raw String, so its text is never split on commas
                    // or parsed as numbers.
                    this.properties.put( "drillConfig", pairValue );
                } else if (!pairValue.contains( "," )) {
                    int value;
                    try {
                        value = Integer.parseInt( pairValue );
                    } catch (NumberFormatException e) {
                        Logger2.fatal( "Not a valid property value: " + pairValue + ". CustomDrill string was: " + serializedData );
                        return;
                    }
                    putInteger( pairKey, value );
                } else {
                    // Each comma-separated part must parse as an int; an empty part, as in 1,,3,
                    // fails and stops the whole parse.
                    String[] pairValues = pairValue.split( "\\," );
                    Integer[] array = new Integer[pairValues.length];
                    for (int j = 0; j < pairValues.length; j++) {
                        try {
                            array[j] = Integer.parseInt( pairValues[j] );
                        } catch (NumberFormatException e) {
                            Logger2.fatal( "Not a valid property array value: " + pairValue + ". CustomDrill string was: " + serializedData );
                            return;
                        }
                    }
                    putIntegerArray( pairKey, array );
                }
            }
        }
    }

    /**
     * An out-of-range type is reported and ignored, leaving the previous type in place.
     */
    public void setType( int type ) {
        if (type >= 1 && type <= 11) {
            this.type = type;
        } else {
            Logger2.fatal( "Not a valid type" );
        }
    }

    public int getType() {
        return type;
    }

    public void putInteger( String k, Integer v ) {
        properties.put( k, v );
    }

    public void putIntegerArray( String k, Integer[] v ) {
        properties.put( k, v );
    }

    /**
     * The stored value is cast to Integer, so a key holding an array throws ClassCastException; an
     * absent key returns the fallback.
     */
    public Integer getInteger( String k, Integer fallbackValue ) {
        if (properties.containsKey( k )) {
            return (Integer) properties.get( k );
        }
        return fallbackValue;
    }

    /**
     * Returns null for an absent key, a new one-element array for a plain Integer, and otherwise
     * the stored array itself, so writes to the result change the drill. A String value such as
     * drillConfig would fail the cast.
     */
    public Integer[] getIntegerArray( String k ) {
        if (properties.containsKey( k )) {
            Object v = properties.get( k );
            if (v instanceof Integer) {
                return new Integer[] { (Integer) v };
            }
            return (Integer[]) v;
        }
        return null;
    }

    public void removeProperty( String k ) {
        properties.remove( k );
    }

    public String getTypeName() {
        // Passes the name drill_type_<type>, e.g. drill_type_4, to
        // MultiTypeHolder.getStringByName.
        return MultiTypeHolder.getStringByName( "drill_type_" + this.type );
    }

    public String getDescription() {
        // Empty and null both give null, so callers test one case; otherwise the sanitized text is
        // returned while the field keeps the raw text.
        if (description == null || description.isEmpty()) {
            return null;
        } else {
            return TextSanitizer.INSTANCE.sanitize( this.description );
        }
    }

    public String getName() {
        if (name == null || name.isEmpty()) {
            return null;
        } else {
            return TextSanitizer.INSTANCE.sanitize( this.name );
        }
    }

    /**
     * Milliseconds, used by getTimeLimit when no timeLimit property is set. Type 10 scales with
     * the note count, so the default 5 notes give 20000; the other listed types have fixed values
     * and all the rest get 6000.
     */
    public int getDefaultTimeLimit() {
        if (type == 1) {
            return 8000;
        } else if (type == 4) {
            return 12000;
        } else if (type == 6) {
            return 8000;
        } else if (type == 7) {
            return 18000;
        } else if (type == 9) {
            return 12000;
        } else if (type == 10) {
            return getInteger( "numberOfNotes", 5 ) * 4000;
        }
        return 6000;
    }

    /**
     * Builds a short plain-text summary for the drill's type and returns null for an unknown type.
     * NBSP is only passed through to Note.getName.
     */
    public String describe( int NBSP, Context context ) {
        int i;

        Resources resources = context.getResources();

        if (type == 1 || type == 2 || type == 3) {
            Integer[] numbersArray = getIntegerArray( "numbers" );
            Integer[] qualitiesArray = getIntegerArray( "qualities" );

            ArrayList<Interval> intervals = new ArrayList<Interval>();
            if (numbersArray != null) {
                for (i = 0; i < numbersArray.length; i++) {
                    // numbers and qualities are parallel arrays read at the same index, so
                    // qualities needs at least as many entries as numbers.
                    intervals.add( new Interval( numbersArray[i], qualitiesArray[i] ) );
                }
            }

            if (type == 1) {
                String desc = "";
                for (i = 0; i < intervals.size(); i++) {
                    if (i != 0) {
                        desc += ", ";
                    }
                    // Each item reads as the short name followed by the full name in parentheses.
                    desc += MiscHelpers.getShortIntervalName( intervals.get( i ), resources );
                    desc += " (" + MiscHelpers.getIntervalName( intervals.get( i ), resources ) + ")";
                }

                if (desc.isEmpty()) {
                    return ".";
                }
                // Only the first character is upper-cased; an empty list yields just '.'.
                return desc.substring( 0, 1 ).toUpperCase() + desc.substring( 1 ) + ".";
            } else if (type == 2) {
                String desc = "";
                for (i = 0; i < intervals.size(); i++) {
                    if (i != 0) {
                        desc += ", ";
                    }
                    desc += MiscHelpers.getIntervalName( intervals.get( i ), resources );
                }

                desc += " (";

                // Modes 1 and 2 pick one label at index mode - 1; mode 3 lists both of the first
                // two labels.
                int mode = getInteger( "mode", 1 );
                if (mode != 3) {
                    desc += resources.getStringArray( R.array.custom_drill_modes )[(mode - 1)];
                } else {
                    desc += resources.getStringArray( R.array.custom_drill_modes )[0];
                    desc += ", ";
                    desc += resources.getStringArray( R.array.custom_drill_modes )[1];
                }

                // Direction only applies when mode is not 2 and is shown only for values 1 and 2.
                // E.g. mode 3 with direction 2 gives 'names (modes[0], modes[1], directions[1]).'
                if (mode != 2) {
                    int direction = getInteger( "direction", 1 );
                    if (direction == 1) {
                        desc += ", " + resources.getStringArray( R.array.custom_drill_directions )[0];
                    } else if (direction == 2) {
                        desc += ", " + resources.getStringArray( R.array.custom_drill_directions )[1];
                    }
                }

                desc += ").";
                return desc;
            } else {
                String desc = "";
                for (i = 0; i < intervals.size(); i++) {
                    if (i != 0) {
                        desc += ", ";
                    }
                    desc += MiscHelpers.getIntervalName( intervals.get( i ), resources );
                }

                desc += ".";
                return desc;
            }
        } else if (type == 4 ||
                type == 5 ||
                type == 6) {
            Integer[] chordsArray = getIntegerArray( "chords" );
            String desc = "";
            if (chordsArray != null) {
                for (i = 0; i < chordsArray.length; i++) {
                    if (i != 0) {
                        desc += ", ";
                    }
                    desc += Chord.getName( chordsArray[i], "{", "}", true );
                }
            }

            // Only whether this array is non-empty matters here; getDescriptionHtml lists its
            // entries.
            Integer[] excludedInversionsArray = getIntegerArray( "inversions" );
            if (type == 5) {
                desc += " (";

                int mode = getInteger( "mode", 1 );
                if (mode != 3) {
                    desc += resources.getStringArray( R.array.custom_drill_modes )[(mode - 1)];
                } else {
                    desc += resources.getStringArray( R.array.custom_drill_modes )[0];
                    desc += ", ";
                    desc += resources.getStringArray( R.array.custom_drill_modes )[1];
                }


                int chordPositions = getInteger( "chordPositions", 1 );
                // Only the second chord-position label is ever mentioned; value 1 adds nothing.
                if (chordPositions == 2) {
                    desc += ", " + resources.getStringArray( R.array.custom_drill_chord_positions )[1];
                }

                if (excludedInversionsArray != null && excludedInversionsArray.length > 0) {
                    desc += ", " + resources.getString( R.string.including_inversions );
                }

                desc += ")";
            } else if (excludedInversionsArray != null && excludedInversionsArray.length > 0) {
                desc += " (";
                desc += resources.getString( R.string.including_inversions );
                desc += ")";
            }

            desc += ".";
            return desc;
        } else if (type == 7 ||
                type == 8 ||
                type == 9) {
            Integer[] scalesArray = getIntegerArray( "scales" );
            String desc = "";
            if (scalesArray != null) {
                for (i = 0; i < scalesArray.length; i++) {
                    if (i != 0) {
                        desc += ", ";
                    }
                    desc += MiscHelpers.getScaleName( resources, scalesArray[i] );
                }
            }

            if (desc.isEmpty()) {
                return ".";
            }
            return desc.substring( 0, 1 ).toUpperCase() + desc.substring( 1 ) + ".";
        } else if (type == 10) {
            // Same keys and defaults as the type-10 branch of getDescriptionHtml: scale 0, 5
            // notes, moves 1, no fixed root.
            int scale = getInteger( "scale", 0 );

            int numberOfNotes = getInteger( "numberOfNotes", 5 );

            int moves = getInteger( "moves", 1 );

            int fixedRoot = getInteger( "fixedRoot", 0 );

            String scaleLabel = MiscHelpers.getScaleName( resources, scale );

            // The tonic name is prefixed only when both fixedRoot and tonic are positive; a fixed
            // root with tonic 0 shows the bare scale name here.
            if (fixedRoot > 0) {
                int tonic = getInteger( "tonic", 0 );
                if (tonic > 0) {
                    scaleLabel = Note.getName( Note.getNoteFromId( tonic ),
                                    Note.getAlterationFromId( tonic ),
                                    3,
                                    NBSP,
                                    false,
                                    "[",
                                    "]" ) + " " + scaleLabel;
                }
            }

            // moves 1 picks the first label and every other value the second.
            String desc = scaleLabel + ", " + numberOfNotes + " " + resources.getString( R.string.notes ) + " (" +
                    (moves == 1 ? resources.getStringArray( R.array.custom_drill_moves )[0]
                            : resources.getStringArray( R.array.custom_drill_moves )[1]) + ")";

            return desc.substring( 0, 1 ).toUpperCase() + desc.substring( 1 ) + ".";
        } else if (type == 11) {
            int keyMode = getInteger( "keyMode", 0 );

            int chordDensity = getInteger( "chordDensity", 1 );

            int withInversions = getInteger( "withInversions", 0 );

            // keyMode 0 and chordDensity 1 select the first labels; any other value selects the
            // second.
            String desc = (keyMode == 0 ? resources.getStringArray( R.array.custom_drill_key_modes )[0]
                    : resources.getStringArray( R.array.custom_drill_key_modes )[1]) + ", " +
                    (chordDensity == 1 ? resources.getStringArray( R.array.custom_drill_chord_densities )[0]
                            : resources.getStringArray( R.array.custom_drill_chord_densities )[1]);

            if (withInversions > 0) {
                desc += ", " + resources.getString( R.string.with_inversions );
            }

            return desc.substring( 0, 1 ).toUpperCase() + desc.substring( 1 ) + ".";
            // unknown type
        } else {
            return null;
        }
    }

    /**
     * Fills the localized template custom_drill_<type>_desc through String.format, wrapping each
     * value in colorCode and a closing font tag. Values that are not set are passed as the marker
     * DELETE, and the template's '|'-delimited segments that contain it are removed afterwards, so
     * each optional value needs its own segment in the template.
     */
    public String getDescriptionHtml( int NBSP, Context context, String colorCode ) {
        Resources resources = context.getResources();
        String template = MultiTypeHolder.getStringByName( "custom_drill_" + type + "_desc" );
        // questions 0 or absent means no count is shown, so that segment is dropped.
        int label = getInteger( "questions", 0 );
        String defaultValue = "DELETE";
        // Types are grouped by upper bound: up to 3 intervals, up to 6 chords, up to 9 scales,
        // then 10 and 11 on their own.
        if (type <= 3) {
            Integer[] numbersArray = getIntegerArray( "numbers" );
            Integer[] qualitiesArray = getIntegerArray( "qualities" );
            String intervals = "";
            int i;
            if (numbersArray != null) {
                for (i = 0; i < numbersArray.length; i++) {
                    Interval interval = new Interval( numbersArray[i], qualitiesArray[i] );
                    intervals += (i == 0 ? "" : ", ");
                    intervals += MiscHelpers.getIntervalName( interval, resources );
                }
            }

            if (type == 1) {
                int direction = getInteger( "direction", 1 );

                // Arguments are positional, so their order must match the format specifiers of the
                // type-1 template; direction indexes its array at direction - 1.
                template = String.format( template,
                        colorCode + intervals + "</font>",
                        colorCode + resources.getStringArray( R.array.custom_drill_directions )[(direction - 1)] + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            } else if (type == 2) {
                int direction = getInteger( "direction", 1 );

                int mode = getInteger( "mode", 1 );

                int speed = getInteger( "speed", 435 );

                int compoundIntervals = getInteger( "compound", 0 );

                int fixedRoot = getInteger( "fixedRoot", 0 );

                int startingOctave = getInteger( "octave1", 3 );

                int endingOctave = getInteger( "octave2", 4 );

                // Speed is shown as round(60000 / speed): the default 435 gives 137.93, shown as
                // 138. Direction and speed are dropped for mode 2, and the fixed-root array is
                // indexed by fixedRoot itself, with 0 meaning not set.
                template = String.format( template,
                        colorCode + intervals + "</font>",
                        colorCode + resources.getStringArray( R.array.custom_drill_modes )[(mode - 1)] + "</font>",
                        (mode != 2 ? colorCode + resources.getStringArray( R.array.custom_drill_directions )[(direction - 1)] + "</font>" : defaultValue),
                        (mode != 2 ? colorCode + Math.round( 60000.0f / (float) speed ) + "</font>" : defaultValue),
                        (fixedRoot != 0 ? colorCode + resources.getStringArray( R.array.custom_drill_fixed_root )[fixedRoot] + "</font>" : defaultValue),
                        colorCode + resources.getStringArray( R.array.custom_drill_compounds )[compoundIntervals] + "</font>",
                        colorCode + startingOctave + "</font>",
                        colorCode + endingOctave + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            } else {
                template = String.format( template,
                        colorCode + intervals + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            }
        } else if (type <= 6) {
            Integer[] chordsArray = getIntegerArray( "chords" );
            String chords = "";
            int i;
            if (chordsArray != null) {
                for (i = 0; i < chordsArray.length; i++) {
                    chords += (i == 0 ? "" : ", ");
                    chords += Chord.getName( chordsArray[i], "{", "}", true );
                }
            }

            // inversions holds chord ids and excludedInversions plain numbers; an absent array
            // drops its segment, while a present empty one fills it with an empty string.
            Integer[] excludedInversionsArray = getIntegerArray( "inversions" );
            String excludedInversions = "";
            if (excludedInversionsArray != null) {
                for (i = 0; i < excludedInversionsArray.length; i++) {
                    excludedInversions += (i == 0 ? "" : ", ");
                    excludedInversions += Chord.getName( excludedInversionsArray[i], "{", "}", true );
                }
            }

            Integer[] excludedInversionsByFigureArray = getIntegerArray( "excludedInversions" );
            String excludedInversionsByFigure = "";
            if (excludedInversionsByFigureArray != null) {
                for (i = 0; i < excludedInversionsByFigureArray.length; i++) {
                    excludedInversionsByFigure += (i == 0 ? "" : ", ");
                    excludedInversionsByFigure += excludedInversionsByFigureArray[i];
                }
            }

            if (type == 5) {
                int chordPositions = getInteger( "chordPositions", 1 );

                int direction = getInteger( "direction", 1 );

                int mode = getInteger( "mode", 1 );

                int speed = getInteger( "speed", 435 );

                int fixedRoot = getInteger( "fixedRoot", 0 );

                int startingOctave = getInteger( "octave1", 3 );

                int endingOctave = getInteger( "octave2", 4 );

                template = String.format( template,
                        colorCode + chords + "</font>",
                        (excludedInversionsArray != null ? colorCode + excludedInversions + "</font>" : defaultValue),
                        (excludedInversionsByFigureArray != null ? colorCode + excludedInversionsByFigure + "</font>" : defaultValue),
                        colorCode + resources.getStringArray( R.array.custom_drill_chord_positions )[(chordPositions - 1)] + "</font>",
                        colorCode + resources.getStringArray( R.array.custom_drill_modes )[(mode - 1)] + "</font>",
                        (mode != 2 ? colorCode + resources.getStringArray( R.array.custom_drill_directions )[(direction - 1)] + "</font>" : defaultValue),
                        (mode != 2 ? colorCode + Math.round( 60000.0f / (float) speed ) + "</font>" : defaultValue),
                        (fixedRoot != 0 ? colorCode + resources.getStringArray( R.array.custom_drill_fixed_root )[fixedRoot] + "</font>" : defaultValue),
                        colorCode + startingOctave + "</font>",
                        colorCode + endingOctave + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            } else {
                template = String.format( template,
                        colorCode + chords + "</font>",
                        (excludedInversionsArray != null ? colorCode + excludedInversions + "</font>" : defaultValue),
                        (excludedInversionsByFigureArray != null ? colorCode + excludedInversionsByFigure + "</font>" : defaultValue),
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            }
        } else if (type <= 9) {
            Integer[] scalesArray = getIntegerArray( "scales" );
            String scales = "";
            int i;
            if (scalesArray != null) {
                for (i = 0; i < scalesArray.length; i++) {
                    scales += (i == 0 ? "" : ", ");
                    scales += MiscHelpers.getScaleName( resources, scalesArray[i] );
                }
            }

            // Only type 8 has playback settings, and its ending octave defaults to 3, not 4.
            if (type != 8) {
                template = String.format( template,
                        colorCode + scales + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            } else {
                int direction = getInteger( "direction", 1 );

                int speed = getInteger( "speed", 435 );

                int fixedRoot = getInteger( "fixedRoot", 0 );

                int startingOctave = getInteger( "octave1", 3 );

                int endingOctave = getInteger( "octave2", 3 );

                template = String.format( template,
                        colorCode + scales + "</font>",
                        colorCode + resources.getStringArray( R.array.custom_drill_scale_directions )[(direction - 1)] + "</font>",
                        colorCode + Math.round( 60000.0f / (float) speed ) + "</font>",
                        (fixedRoot != 0 ? colorCode + resources.getStringArray( R.array.custom_drill_fixed_root )[fixedRoot] + "</font>" : defaultValue),
                        colorCode + startingOctave + "</font>",
                        colorCode + endingOctave + "</font>",
                        (label != 0 ? colorCode + label + "</font>" : defaultValue) );
            }
        } else if (type == 10) {
            int scale = getInteger( "scale", 0 );

            int numberOfNotes = getInteger( "numberOfNotes", 5 );

            int speed = getInteger( "speed", 435 );

            int moves = getInteger( "moves", 1 );

            int fixedRoot = getInteger( "fixedRoot", 0 );

            int tonic = getInteger( "tonic", 0 );

            int startingOctave = getInteger( "octave1", 3 );

            int endingOctave = getInteger( "octave2", 4 );

            // lowestNote indexes its array at lowestNote - 1 and highestNote at highestNote - 6,
            // so the defaults 3 and 8 both select index 2.
            int lowestNote = getInteger( "lowestNote", 3 );

            int highestNote = getInteger( "highestNote", 8 );

            String scaleLabel = MiscHelpers.getScaleName( resources, scale );

            String rootLabel = "";
            // With a fixed root but tonic 0 the label names a random tonic; without a fixed root
            // the segment is removed.
            if (fixedRoot > 0) {
                if (tonic > 0) {
                    rootLabel = Note.getName( Note.getNoteFromId( tonic ),
                                Note.getAlterationFromId( tonic ),
                                3,
                                NBSP,
                                false,
                                "[",
                                "]" );
                } else {
                    rootLabel = resources.getString( R.string.custom_drill_random_tonic );
                }
            }

            template = String.format( template,
                    colorCode + scaleLabel + "</font>",
                    colorCode + numberOfNotes + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_moves )[(moves - 1)] + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_lowest_notes )[(lowestNote - 1)] + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_highest_notes )[(highestNote - 6)] + "</font>",
                    colorCode + Math.round( 60000.0f / (float) speed ) + "</font>",
                    (fixedRoot > 0 ? colorCode + rootLabel + "</font>" : defaultValue),
                    colorCode + startingOctave + "</font>",
                    colorCode + endingOctave + "</font>",
                    (label != 0 ? colorCode + label + "</font>" : defaultValue) );
        } else if (type == 11) {
            // Local names differ from the keys: the value under key mode indexes the modes array
            // and the value under key direction indexes the directions array, and both the
            // direction and speed segments drop when the mode value is 2. keyMode indexes its
            // array directly from 0.
            int mode = getInteger( "keyMode", 0 );

            int numberOfChords = getInteger( "numberOfChords", 6 );

            int pedalStyle = getInteger( "chordDensity", 1 );

            int voicing = getInteger( "chordPositions", 2 );

            int direction = getInteger( "mode", 2 );

            int cadence = getInteger( "direction", 1 );

            int speed = getInteger( "speed", 435 );

            int withInversions = getInteger( "withInversions", 0 );

            template = String.format( template,
                    colorCode + resources.getStringArray( R.array.custom_drill_key_modes )[mode] + "</font>",
                    colorCode + numberOfChords + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_chord_densities )[(pedalStyle - 1)] + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_chord_positions )[(voicing - 1)] + "</font>",
                    colorCode + resources.getStringArray( R.array.custom_drill_modes )[(direction - 1)] + "</font>",
                    (direction != 2 ? colorCode + resources.getStringArray( R.array.custom_drill_directions )[(cadence - 1)] + "</font>" : defaultValue),
                    (direction != 2 ? colorCode + Math.round( 60000.0f / (float) speed ) + "</font>" : defaultValue),
                    (withInversions != 0 ? colorCode + resources.getStringArray( R.array.custom_drill_with_inversions )[withInversions] + "</font>" : defaultValue),
                    (label != 0 ? colorCode + label + "</font>" : defaultValue) );
        }

        // strip the template segments whose value was not set
        String regex;
        int sizeBefore;
        // Each pass removes the first '|...DELETE...|' segment and keeps one '|'; e.g. 'A|, b
        // DELETE|, c.' becomes 'A|, c.'. The loop stops when a pass changes nothing, and every
        // match shortens the string, so it ends.
        do {
            sizeBefore = template.length();

            regex = "\\" + "|" + "[^|]*" + defaultValue + "[^|]*" + "\\" + "|";
            template = template.replaceFirst( regex, "|" );
        } while (sizeBefore != template.length());

        // The last segment has no closing '|' but ends in '.', so it is removed together with the
        // whitespace before its '|': 'A, b | c DELETE.' becomes 'A, b.'.
        template = template.replaceFirst( "\\" + "s" + "\\" + "|" + "[^|]*" + defaultValue + "[^|]*" + "\\" + ".", "." );

        return template;
    }

    /**
     * Writes the type first, then |key=value for each property in the Hashtable's enumeration
     * order, which is not fixed, so equal drills can produce different strings. Arrays are
     * comma-joined, so a one-element array is written like a plain Integer and read back as one.
     * E.g. type 2 with numbers {3, 5} and mode 1 gives 2|numbers=3,5|mode=1 or
     * 2|mode=1|numbers=3,5.
     */
    public String serialize() {
        String serializedData = type + "";

        Enumeration<String> keys = properties.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            serializedData += "|" + key + "=";
            Object value = properties.get( key );
            if (value instanceof Integer || value instanceof String) {
                serializedData += value;
            } else {
                Integer[] array = ((Integer[]) value);
                for (int i = 0; i < array.length; i++) {
                    serializedData += (i != 0 ? "," : "") + array[i];
                }
            }
        }

        // Name and description go last and only when non-empty; the string constructor reads them
        // back into the fields.
        if (name != null && !name.isEmpty()) {
            serializedData += "|customName=" + name;
        }
        if (description != null && !description.isEmpty()) {
            serializedData += "|customDescription=" + description;
        }

        return serializedData;
    }

    /**
     * Same keys and defaults as the star thresholds in calculateScore; any requiredStars other
     * than 2, 3 or 4 gives 0.
     */
    public int getMaxWrongAnswers( int requiredStars ) {
        int result = 0;

        if (requiredStars == 4) {
            result = getInteger( "maxWrongAnswers_4stars", 2 );
        } else if (requiredStars == 3) {
            result = getInteger( "maxWrongAnswers_3stars", 4 );
        } else if (requiredStars == 2) {
            result = getInteger( "maxWrongAnswers_2stars", 8 );
        }

        return result;
    }

    public int getTimeLimit() {
        // A stored -1, like an absent key, falls back to the per-type default.
        int timeLimitInMSecs = getInteger( "timeLimit", -1 );
        if (timeLimitInMSecs == -1) {
            timeLimitInMSecs = getDefaultTimeLimit();
        }
        return timeLimitInMSecs;
    }
}
