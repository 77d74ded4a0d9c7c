/*
 * Iterates the values of a ViewTreeIterator over source's collection, returning only those for
 * which source's predicate returns false. It reads one value ahead so hasNext can answer: advance
 * fills nextValue and sets state, and next hands that value out and resets state to -1 so the
 * following call searches again. Removal is rejected.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator implements Iterator, CollectionMarker {
    public final FilteredCollection source;
    public final Iterator sourceIterator;

    // -1: not computed yet, 0: exhausted, 1: nextValue is ready
    public int state;
    public Object nextValue;

    public FilteredIterator(FilteredCollection source) {
        this.source = source;
        Object collection = source.collection;
        this.sourceIterator = new ViewTreeIterator((FilteredCollection) collection);
        this.state = -1;
    }

    public final void advance() {
        while (true) {
            Iterator iterator = this.sourceIterator;
            if (!iterator.hasNext()) {
                break;
            }
            Object value = iterator.next();
            // A value is kept when the predicate yields false, so a predicate that is true for
            // null makes the iterator skip nulls.
            if (!((Boolean) ((UnaryFunction) source.predicate).invoke(value))) {
                this.nextValue = value;
                this.state = 1;
                return;
            }
        }
        // Once the source runs out, state stays 0, so every later hasNext is false and next
        // throws.
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            advance();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        Object obj = this.nextValue;
        // Dropping the reference keeps the iterator from holding on to a value it has already
        // returned.
        this.nextValue = null;
        this.state = -1;
        return obj;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
