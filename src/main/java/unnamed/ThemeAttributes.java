/*
 * Holds one shared table of four theme attribute resource ids.
 */
package unnamed;

public abstract class ThemeAttributes {
   public static final int[] themeAttrs = new int[]{2130969078, 2130969079, 2130969080, 2130969081};
}
