/*
 * Declares a public constant that its static initializer sets to zero.
 */
package unnamed;

public abstract class ApiConstants {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        ConfigHolder configHolder = ConfigHolder.DEFAULT;
    }
}
