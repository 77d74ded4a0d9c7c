/*
 * View of a range of a parent ArrayBackedList that shares the parent's internal array. Indices are
 * shifted by offset into the parent, and start and end indices are the parent's start plus offset.
 */
package unnamed;

public final class SubList
extends ArrayBackedList {
    public final transient int length;
    public final transient int offset;
    public final ArrayBackedList parent;

    public SubList(ArrayBackedList parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final int getEndIndex() {
        return this.parent.getStartIndex() + this.offset + this.length;
    }

    @Override
    public final int getStartIndex() {
        return this.parent.getStartIndex() + this.offset;
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final Object[] getInternalArray() {
        return this.parent.getInternalArray();
    }

    @Override
    public final Object get(int index) {
        // Checks the index against this view's length, then reads the parent at index plus offset;
        // with offset 3, get(1) reads parent index 4.
        IndexChecks.checkElementIndex(index, this.length);
        return this.parent.get(index + this.offset);
    }

    @Override
    public final ArrayBackedList subList(int fromIndex, int toIndex) {
        IndexChecks.checkRange(fromIndex, toIndex, this.length);
        // Takes nested ranges straight from the parent with the offset added, so views never chain
        // more than one level deep.
        return this.parent.subList(fromIndex + this.offset, toIndex + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
