/*
 * Holds one shared empty int array for reuse.
 */
package unnamed;

public abstract class IntArrays {
    public static final int[] EMPTY = new int[0];
}
