/*
 * Callback that receives one ObservableFlow result through onResult.
 */
package unnamed;

public interface ResultCallback {
    void onResult(ObservableFlow result);
}
