/*
 * Single-callback interface; TaskCounter implements it to count cancelled tasks.
 */
package unnamed;

public interface CancelListener {
    void onCancel2();
}
