/*
 * Abstract base that gives each subclass instance its own empty, insertion-ordered, duplicate-free
 * set at construction.
 */
package unnamed;

import java.util.LinkedHashSet;

public abstract class OrderedSetBase extends BaseObject {

    public final LinkedHashSet orderedItems;

    public OrderedSetBase() {
        super();
        orderedItems = new LinkedHashSet<>();
    }
}
