/*
 * A serializable, mutable int holder whose text form is its current value.
 */
package unnamed;

import java.io.Serializable;

public final class Counter implements Serializable {
    public int value = 0;
    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
