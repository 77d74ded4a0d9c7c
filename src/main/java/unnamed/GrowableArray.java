/*
 * Holds items in an atomic array. A set past the end replaces the array with a larger copy, and
 * readers use whichever array is current.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Array of items that is replaced by a larger copy when a slot past its end is set.
 */
public final class GrowableArray {
	private volatile AtomicReferenceArray<Object> array;

	public GrowableArray(int capacity) {
		this.array = new AtomicReferenceArray<>(capacity);
	}

	public final int size() {
		return this.array.length();
	}

	public final Object get(int index) {
		AtomicReferenceArray<Object> current = this.array;
		// An index past the end reads as null instead of throwing.
		return index < current.length() ? current.get(index) : null;
	}

	public final void set(int index, ArrayItem item) {
		AtomicReferenceArray<Object> oldArray = this.array;
		int oldSize = oldArray.length();
		if (index < oldSize) {
			oldArray.set(index, item);
			return;
		}

		// The new length is the larger of double the old length and index + 1. Length 4 with index
		// 5 gives 8, index 10 gives 11, and length 0 gives index + 1.
		int doubledSize = oldSize * 2;
		AtomicReferenceArray<Object> newArray =
				new AtomicReferenceArray<>(
						index + 1 < doubledSize
								? doubledSize
								: index + 1);
		for (int i = 0; i < oldSize; ++i) {
			newArray.set(i, oldArray.get(i));
		}
		newArray.set(index, item);
		this.array = newArray;
	}
}
