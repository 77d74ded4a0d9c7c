/*
 * Two API version constants, VERSION_1 then VERSION_2 in ordinal order.
 */
package unnamed;

public enum ApiVersion {
    VERSION_1,

    VERSION_2
}
