/*
 * Single-method callback through which a GraphResponse is handed to onResult.
 */
package unnamed;

import com.facebook.GraphResponse;

public interface ResultCallback2 {

  void onResult(GraphResponse response);
}
