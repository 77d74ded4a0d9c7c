/*
 * A named boolean setting: resolve returns overrideValue when it is set and otherwise
 * defaultValue, so setting the override back to null restores the default.
 */
package unnamed;

public final class ToggleOverride {
    public final boolean defaultValue;
    public final String name;
    
    public Boolean overrideValue;
    public long timestamp;
    
    public ToggleOverride(String name, boolean defaultValue) {
        this.defaultValue = defaultValue;
        this.name = name;
    }
    
    public final boolean resolve() {
        Boolean bool = overrideValue;
        return bool != null ? bool.booleanValue() : defaultValue;
    }
}
