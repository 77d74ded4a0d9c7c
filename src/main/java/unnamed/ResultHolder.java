/*
 * Immutable pair of a ResultData and an int status code; a null ResultData makes the constructor
 * throw NullPointerException.
 */
package unnamed;

public final class ResultHolder {

    public final ResultData apiKey;
    public final int statusCode;

    public ResultHolder(ResultData apiKey, int statusCode) {
        java.util.Objects.requireNonNull(apiKey);
        this.apiKey = apiKey;
        this.statusCode = statusCode;
    }
}
