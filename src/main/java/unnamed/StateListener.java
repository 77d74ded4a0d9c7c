/*
 * Listener told when something is ready and when its map data changes.
 */
package unnamed;

import java.util.Map;

public interface StateListener
{
    void onReady();

    void onDataChanged(Map map);
}
