/*
 * Declares a keyed collection of Feature items with ready, closed and active states, a
 * GlobalStatsDb listener, a ResultCallback5 handler, and binding of a value set to a target.
 */
package unnamed;

import java.util.Set;

public interface Controller {
   boolean isReady();

   void addListener(GlobalStatsDb listener);

   Set getKeys();

   void removeKey(String key);

   int getSize();

   boolean isClosed();

   Feature[] getItems();

   void clear();

   void setHandler(ResultCallback5 handler);

   String getName();

   boolean isActive();

   void bindTo(BindTarget target, Set values);
}
