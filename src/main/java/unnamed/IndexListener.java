/*
 * Wheel callback that is told the new index on change.
 */
package unnamed;

public interface IndexListener extends WheelCallback{
    void onIndexChanged(int index);
}
