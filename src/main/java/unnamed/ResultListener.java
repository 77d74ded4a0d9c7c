/*
 * Callback that receives one ResultData through each call to onResult.
 */
package unnamed;

public interface ResultListener {
    void onResult(ResultData result);
}
