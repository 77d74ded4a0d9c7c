/*
 * By default, isEnabled and handleKeys both return false unless a subclass overrides them.
 */
package unnamed;

public abstract class TouchConsumer {
    public boolean isEnabled() {
        return false;
    }
    
    public boolean handleKeys(int[] keys) {
        return false;
    }
}
