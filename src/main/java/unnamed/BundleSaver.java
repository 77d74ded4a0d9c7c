/*
 * Builds the Bundle saved for a state registry, starting from any earlier saved bundle and then
 * walking the state handles of a lazily obtained model. The dirty flag is cleared when the bundle
 * is returned.
 */
package unnamed;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

public final class BundleSaver implements StateProvider {

   public final StateRegistry registry;
   public final LazyValue lazyProvider;
   public Bundle savedState;
   public boolean dirty;

   public BundleSaver(StateRegistry registry, ModelStoreOwner owner) {
      // The registry is required; a null registry fails before any field is set.
      if (registry == null) {
         throw new NullPointerException();
      } else {
         this.registry = registry;
         ProviderLambda lambda = new ProviderLambda(2, owner);
         this.lazyProvider = new LazyValue(lambda);
      }
   }

   @Override
   public final Bundle saveState() {
      // A new bundle is made on each call, and savedState's entries are copied into it only when
      // savedState is present.
      Bundle bundle = new Bundle();
      Bundle saved = this.savedState;
      if (saved != null) {
         bundle.putAll(saved);
      }

      // The model is first created here, through the lazy value, rather than at construction.
      HandlesModel model = (HandlesModel)this.lazyProvider.getValue();
      Iterator iterator = model.handles.entrySet().iterator();

      if(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String key = (String)entry.getKey();
         ((StateHandle)entry.getValue()).getClass();

         throw null;
      } else {
         this.dirty = false;
         return bundle;
      }
   }

}
