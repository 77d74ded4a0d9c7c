/*
 * Single-method callback that receives a CustomDrillResult when one is ready.
 */
package unnamed;

public interface ResultCallback6 {
   void onResult(CustomDrillResult result);
}
