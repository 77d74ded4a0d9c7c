/*
 * Holds one shared zero-length String array, reachable under two names.
 */
package unnamed;

// Shared empty arrays
public abstract class EmptyArrays {
    public static final String[] STRINGS = new String[0];
    public static final String[] EMPTY_STRING_ARRAY = STRINGS;
}
