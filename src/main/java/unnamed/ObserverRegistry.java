/*
 * Callback contract for starting, stopping, adding and removing ObserverCallback observers.
 */
package unnamed;

public interface ObserverRegistry {
   void onStart();

   void addObserver(ObserverCallback callback);

   void removeObserver(ObserverCallback callback);

   void onStop();
}
