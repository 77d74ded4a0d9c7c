/*
 * Converts an input into a TaskCompletionSource2; the conversion may fail with interruption,
 * execution or JSON errors.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public interface JsonFutureConverter {
    TaskCompletionSource2 convert(Object input) throws InterruptedException, ExecutionException, JSONException;
}
