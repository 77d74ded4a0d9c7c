/*
 * Keeps a set in two parallel arrays: hashes holds each element's hash code (0 for null) and
 * values the element at the same index, with count marking the used prefix. Lookups go through
 * MathUtils.indexOf, whose result is either the element's index or the complement of where it
 * belongs, so add inserts at that spot by shifting the tail right and removeAt closes the gap by
 * shifting left. The arrays grow when full and shrink when under a third full. add, addAll and
 * removeAt compare count with a snapshot and throw ConcurrentModificationException if it changed
 * meanwhile.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

public final class HashArraySet implements Collection, Set, CollectionMarker {
    public int[] hashes;
    public Object[] values;
    /**
     * Number of live entries; slots from count up to the array length are unused.
     */
    public int count;
    /**
     * A capacity of 0 or less keeps the shared empty arrays, and the first add then allocates 4
     * slots.
     */
    public HashArraySet(int initialCapacity) {
        this.hashes = MiscUtils.EMPTY_INT_ARRAY;
        this.values = MiscUtils.EMPTY_OBJECT_ARRAY;
        if (initialCapacity > 0) {
            this.hashes = new int[initialCapacity];
            this.values = new Object[initialCapacity];
        }
    }

    /**
     * Removes and returns the element at index n, which must be below count; a set of one element
     * is emptied through clear.
     */
    public final Object removeAt(int n) {
        int n3 = this.count;
        Object[] array = this.values;
        Object object2 = array[n];
        if (n3 <= 1) {
            this.clear();
            return object2;
        }
        int n4 = n3 - 1;
        int[] arrn = this.hashes;
        // Shrink the backing arrays once they are less than a third full.
        if (arrn.length > 8 && n3 < arrn.length / 3) {
            int n5;
            // The new capacity is count times 1.5 above 8, else 8: with 30 slots and 9 elements (9
            // < 10), the arrays shrink to 9 + 4 = 13 slots.
            this.hashes = new int[n5 = n3 > 8 ? n3 + (n3 >> 1) : 8];
            this.values = new Object[n5];
            // Copies the entries before n, then those after n shifted down by one, so the removed
            // slot is left out.
            if (n > 0) {
                ArrayUtils.copyInts(0, 0, n, arrn, this.hashes);
                ArrayUtils.copyObjectsFill(0, n, 6, array, this.values);
            }
            if (n < n4) {
                ArrayUtils.copyInts(n, n + 1, n3, arrn, this.hashes);
                ArrayUtils.copyObjects(n, n + 1, n3, array, this.values);
            }
        } else {
            // In place, the tail after n moves down one, and the vacated last slot is cleared so
            // the array drops its reference.
            if (n < n4) {
                int[] arrn2 = this.hashes;
                ArrayUtils.copyInts(n, n + 1, n3, arrn2, arrn2);
                array = this.values;
                ArrayUtils.copyObjects(n, n + 1, n3, array, array);
            }
            this.values[n4] = null;
        }
        if (n3 != this.count) {
            throw new ConcurrentModificationException();
        }
        this.count = n4;
        return object2;
    }

    @Override
    public final boolean add(Object object) {
        int n;
        int n2 = this.count;
        int n3 = 0;
        if (object == null) {
            n = MathUtils.indexOf(this, null, 0);
            n3 = 0;
        } else {
            n3 = object.hashCode();
            n = MathUtils.indexOf(this, object, n3);
        }
        if (n >= 0) {
            return false;
        }
        int[] arrn = this.hashes;
        // A negative index encodes the insertion point as its complement.
        int n4 = ~n;
        // Full arrays grow to 4 when count is under 4, to 8 when it is 4 to 7, and by half from 8
        // on, so 8 becomes 12.
        if (n2 >= arrn.length) {
            int n5 = 8;
            if (n2 >= 8) {
                n5 = n2 + (n2 >> 1);
            } else if (n2 < 4) {
                n5 = 4;
            }
            Object[] arrobject = this.values;
            this.hashes = new int[n5];
            this.values = new Object[n5];
            if (n2 != this.count) {
                throw new ConcurrentModificationException();
            }
            if (this.hashes.length != 0) {
                ArrayUtils.copyInts(0, 0, arrn.length, arrn, this.hashes);
                ArrayUtils.copyObjectsFill(0, arrobject.length, 6, arrobject, this.values);
            }
        }
        // Opens a slot at n4 by shifting entries n4 through count-1 up one; appending at n4 ==
        // count needs no shift.
        if (n4 < n2) {
            int[] arrn2 = this.hashes;
            ArrayUtils.copyInts(n4 + 1, n4, n2, arrn2, arrn2);
            Object[] arrobject = this.values;
            ArrayUtils.copyObjects(n4 + 1, n4, n2, arrobject, arrobject);
        }
        if (n2 != this.count) throw new ConcurrentModificationException();
        int[] arrn3 = this.hashes;
        if (n4 >= arrn3.length) throw new ConcurrentModificationException();
        arrn3[n4] = n3;
        this.values[n4] = object;
        this.count++;
        return true;
    }

    @Override
    public final boolean addAll(Collection collection) {
        collection.getClass();
        int n = this.count;
        int n3 = collection.size() + n;
        int n4 = this.count;
        int[] arrn = this.hashes;
        if (arrn.length < n3) {
            Object[] arrobject = this.values;
            this.hashes = new int[n3];
            this.values = new Object[n3];
            if (n4 > 0) {
                ArrayUtils.copyInts(0, 0, n4, arrn, this.hashes);
                ArrayUtils.copyObjectsFill(0, this.count, 6, arrobject, this.values);
            }
        }
        if (this.count != n4) throw new ConcurrentModificationException();
        boolean changed = false;
        for (Object element : collection) {
            changed |= this.add(element);
        }
        return changed;
    }

    @Override
    public final void clear() {
        // Swaps in the shared empty arrays instead of nulling slots; an empty set is left as it
        // is.
        int n = this.count;
        if (n != 0) {
            this.hashes = MiscUtils.EMPTY_INT_ARRAY;
            this.values = MiscUtils.EMPTY_OBJECT_ARRAY;
            this.count = 0;
        }
        if (this.count != 0) throw new ConcurrentModificationException();
    }

    @Override
    public final boolean contains(Object object) {
        int n = object == null ? MathUtils.indexOf(this, null, 0) : MathUtils.indexOf(this, object, object.hashCode());
        if (n >= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        collection.getClass();
        for (Object element : collection) {
            if (this.contains(element)) continue;
            return false;
        }
        return true;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof Set) {
            if (this.count != ((Set)object).size()) {
                return false;
            }
            try {
                int n = this.count;
                int n2 = 0;
                while (n2 < n) {
                    Object object2;
                    if (!((Set)object).contains(object2 = this.values[n2])) {
                        return false;
                    }
                    ++n2;
                }
                return true;
            }
            catch (ClassCastException classCastException) {
                return false;
            }
            catch (NullPointerException nullPointerException) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int n = this.count;
        int n2 = 0;
        int n3 = 0;
        while (n2 < n) {
            n3 += this.hashes[n2];
            ++n2;
        }
        return n3;
    }

    @Override
    public final boolean isEmpty() {
        if (this.count <= 0) {
            return true;
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        return new WeakListIterator(this);
    }

    @Override
    public final boolean remove(Object obj) {
        int n = obj == null ? MathUtils.indexOf(this, null, 0) : MathUtils.indexOf(this, obj, obj.hashCode());
        if (n >= 0) {
            this.removeAt(n);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        collection.getClass();
        boolean changed = false;
        for (Object element : collection) {
            changed |= this.remove(element);
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        boolean bl;
        collection.getClass();
        int n = this.count - 1;
        boolean bl2 = false;
        while (-1 < n) {
            if (!collection.contains(this.values[n])) {
                this.removeAt(n);
                bl = true;
            } else {
                bl = false;
            }
            bl2 |= bl;
            --n;
        }
        return bl2;
    }

    @Override
    public final int size() {
        return this.count;
    }

    @Override
    public final Object[] toArray(Object[] object) {
        object.getClass();
        int n = this.count;
        if (object.length < n) {
            object = (Object[])Array.newInstance(object.getClass().getComponentType(), n);
        } else if (object.length > n) {
            object[n] = null;
        }
        ArrayUtils.copyObjects(0, 0, this.count, this.values, object);
        return object;
    }

    @Override
    public final String toString() {
        if (this.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder(this.count * 14);
        sb.append('{');
        int n = this.count;
        for (int i = 0; i < n; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            Object object = this.values[i];
            // A set that contains itself prints as (this Set) instead of recursing into its own
            // toString.
            if (object != this) {
                sb.append(object);
            } else {
                sb.append("(this Set)");
            }
        }
        sb.append('}');
        return sb.toString();
    }
    @Override
    public final Object[] toArray() {
        Object[] source = this.values;
        int n = this.count;
        RangeChecks.checkEndIndex(n, source.length);
        Object[] objectArray = Arrays.copyOfRange(source, 0, n);
        return objectArray;
    }
}
