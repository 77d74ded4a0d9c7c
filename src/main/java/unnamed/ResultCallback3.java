/*
 * Callback interface with one method taking the ResultEvent being delivered.
 */
package unnamed;

public interface ResultCallback3
{
    void onResult(ResultEvent event);
}
