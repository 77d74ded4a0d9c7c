/*
 * Read-only window over a range of another AbstractImmutableList. It keeps the start offset and
 * length, and does not copy elements, so each read goes to the backing list shifted by the offset.
 */
package unnamed;

import java.util.RandomAccess;

public final class SubListView extends AbstractImmutableList implements RandomAccess
{
    public final AbstractImmutableList list;
    public final int offset;
    public final int size;
    
    public SubListView(final AbstractImmutableList list, final int fromIndex, final int toIndex) {
        this.list = list;
        this.offset = fromIndex;
        // Bounds are validated against the backing list before the size is stored, so the range
        // must satisfy the rules of checkBounds.
        Strings.checkBounds(fromIndex, toIndex, list.getSize());
        this.size = toIndex - fromIndex;
    }

    @Override
    public final Object get(final int index) {
        final int size = this.size;
        Object get;
        if (index >= 0 && index < size) {
            // Indexes are shifted by the start offset; with offset 2 and size 3, get(1) reads
            // list.get(3).
            get = this.list.get(this.offset + index);
        }
        else {
            // An index outside 0 to size minus 1 is reported through Logger2.fail; if that call
            // returns, null is the result.
            Logger2.fail(StringUtils.format("index: ", index, ", size: ", size));
            get = null;
        }
        final Object result = get;
        return result;
    }

    @Override
    public final int getSize() {
        return this.size;
    }
}
