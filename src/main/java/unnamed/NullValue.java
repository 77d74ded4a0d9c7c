/*
 * JSON null value: it converts to false, 0.0 and the text "null", has no iterator, and throws
 * IllegalStateException when any function is called on it. Every NullValue equals every other and
 * hashes to 1, which matches equals.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

public final class NullValue implements JsonElement {

    @Override
    public final Boolean toBoolean() {
        return false;
    }

    @Override
    public final Iterator iterator() {
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        return o == this || o instanceof NullValue;
    }

    @Override
    public final String asString() {
        return "null";
    }

    @Override
    public final Double toNumber() {
        return 0.0;
    }

    @Override
    public final JsonElement call(String str, ConnectionHolder connectionHolder, ArrayList arrayList) {
        throw new IllegalStateException("null has no function ".concat(str));
    }

    @Override
    public final int hashCode() {
        return 1;
    }

    @Override
    public final JsonElement getUndefined() {
        return JsonElement.UNDEFINED;
    }
}
