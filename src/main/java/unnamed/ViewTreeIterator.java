/*
 * Iterator with two modes chosen by the constructor. Kind 0 passes each element of a sequence
 * through its transform. Kind 1 walks a view tree depth-first, returning each view before its
 * children and keeping the parent iterators in source as a stack. Because hasNext only asks the
 * current iterator, next has to leave that iterator unexhausted unless the whole traversal has
 * finished. remove is refused in both modes.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ViewTreeIterator implements Iterator, TreeIteratorBase {
    public final int kind;

    public final Object source;

    public Iterator iterator;

    public ViewTreeIterator(MapSequence sequence) {
        this.kind = 0;
        this.source = sequence;
        this.iterator = ((ItemSequence) sequence.source).iterator();
    }

    /**
     * The root iterator yields the top-level views; the stack starts empty.
     */
    public ViewTreeIterator(ChildIterator rootIterator) {
        this.kind = 1;
        this.source = new ArrayList<>();
        this.iterator = rootIterator;
    }

    @Override
    public boolean hasNext() {
        switch (this.kind) {
            case 0:
                return this.iterator.hasNext();
            default:
                return this.iterator.hasNext();
        }
    }

    @Override
    public Object next() {
        switch (this.kind) {
            case 0:
                return ((MapFunction) ((MapSequence) this.source).transform).invoke(this.iterator.next());
            default: {
                Object next = iterator.next();
                ArrayList stack = (ArrayList) this.source;
                View current = (View) next;
                ViewGroup group = (current instanceof ViewGroup) ? (ViewGroup) current : null;
                Iterator subList = null;
                if (group != null) {
                    subList = new ChildIterator(3, group);
                }

                // A group with children is descended into on the next call, so each view is
                // returned before its subtree.
                if (subList != null && subList.hasNext()) {
                    // Descend into the children, remembering where to resume
                    stack.add(this.iterator);
                    this.iterator = subList;
                } else {
                    // Pops finished levels until one has more views. Example: root [A(a1,a2), B]
                    // yields A, a1, a2, then pops back to root and yields B.
                    while (!this.iterator.hasNext() && !stack.isEmpty()) {
                        this.iterator = (Iterator) ListUtils.last(stack);
                        if (stack.isEmpty()) {
                            throw new NoSuchElementException("List is empty.");
                        }
                        // The top of the stack has just become the current iterator, so it is
                        // removed from the stack.
                        stack.remove(stack.size() - 1);
                    }
                }
                return next;
            }
        }
    }

    @Override
    public void remove() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
