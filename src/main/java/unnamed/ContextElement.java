/*
 * A singleton context element that is its own key. fold applies the operation to the initial value
 * and this element. plus returns this element unchanged when combined with the empty context and
 * otherwise folds the other context onto it. Lookup and key removal delegate to AppLogger2.
 */
package unnamed;

public final class ContextElement implements KeyedItem, Reporter {
    public static final ContextElement INSTANCE = new ContextElement();
    
    @Override
    public final Reporter getKey() {
        return this;
    }
    
    @Override
    public final Object fold(Object initial, ContextOperation operation) {
        return operation.apply(initial, this);
    }
    
    @Override
    public final ElementContext plus(ElementContext context) {
        if (context == EmptyElementContext.INSTANCE)
            return this;
        return (ElementContext) context.fold(this, new ContextCombiner(1));
    }
    
    @Override
    public final KeyedItem get(Reporter key) {
        return AppLogger2.getElement(this, key);
    }
    
    @Override
    public final ElementContext minusKey(Reporter key) {
        return AppLogger2.minusElementKey(this, key);
    }
}
