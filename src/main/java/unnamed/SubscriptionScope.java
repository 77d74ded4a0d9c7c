/*
 * Creates a scope tied to the given owner by passing it to BaseScope, and adds nothing of its own.
 */
package unnamed;

public final class SubscriptionScope extends BaseScope {
   public SubscriptionScope(ScopeOwner owner) {
      super(owner);
   }
}
